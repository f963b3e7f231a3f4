/* Stand-in for the camera API (MMAPI VideoControl, JSR-234 AMMS controls), which MicroEmulator
 * 2.0.4 lacks. Only the members the app calls; Manager.createPlayer("capture://video") has no
 * camera behind it here, so no instance is ever handed out. */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);
    void setDisplayLocation(int x, int y);
    void setDisplaySize(int width, int height) throws MediaException;
    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;
    void setVisible(boolean visible);
}

/* Stand-in for the camera API (MMAPI VideoControl, JSR-234 AMMS controls), which MicroEmulator
 * 2.0.4 lacks. Only the members the app calls; Manager.createPlayer("capture://video") has no
 * camera behind it here, so no instance is ever handed out. */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface SnapshotControl extends Control {
    void setDirectory(String directory);
    String getDirectory();
    void setFilePrefix(String prefix);
    void setFileSuffix(String suffix);
    void start(int maxShots) throws SecurityException;
    void stop();
    void unfreeze(boolean save);
}

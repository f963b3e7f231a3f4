/* Stand-in for the camera API (MMAPI VideoControl, JSR-234 AMMS controls), which MicroEmulator
 * 2.0.4 lacks. Only the members the app calls; Manager.createPlayer("capture://video") has no
 * camera behind it here, so no instance is ever handed out. */
package javax.microedition.amms.control;

import javax.microedition.media.Control;

public interface FormatControl extends Control {
    void setFormat(String format);
    int setParameter(String parameter, int value);
    void setParameter(String parameter, String value);
    int getEstimatedImageSize();
}

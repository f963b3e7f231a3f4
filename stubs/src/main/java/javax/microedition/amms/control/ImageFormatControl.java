/* Stand-in for the camera API (MMAPI VideoControl, JSR-234 AMMS controls), which MicroEmulator
 * 2.0.4 lacks. Only the members the app calls; Manager.createPlayer("capture://video") has no
 * camera behind it here, so no instance is ever handed out. */
package javax.microedition.amms.control;

public interface ImageFormatControl extends FormatControl {
}

/* Stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator 2.0.4 lacks: the address
 * book. Only what the app calls. */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}

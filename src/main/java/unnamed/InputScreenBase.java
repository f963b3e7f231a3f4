/*
 * Abstract screen base that records it was laid out and leaves key handling to subclasses.
 */
package unnamed;

public abstract class InputScreenBase {

    public boolean laidOut = false;

    public final void onLayout(ScreenManager parent) {
        laidOut = true;
    }

    public abstract boolean handleKey(int keyCode);
}

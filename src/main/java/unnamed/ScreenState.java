/*
 * Abstract screen state that records when it is shown and leaves key handling to subclasses.
 */
package unnamed;

public abstract class ScreenState {

    public boolean shown = false;

    public ScreenState() {
    }

    public final void onShow(NavigationCanvas scr) {
        shown = true;
    }

    public abstract boolean handleKey(int i);

}

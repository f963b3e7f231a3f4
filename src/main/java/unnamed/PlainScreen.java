/*
 * An empty Screen: it paints nothing, ignores keys and, when attached to a non-null canvas, takes
 * the canvas's width and content height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A blank {@link Screen} that draws nothing.
 */
public final class PlainScreen extends Screen {
	
	public PlainScreen() {
		
	}

	public final void paintContent(Graphics graphics, int xOffset, int yOffset, int yVisibleOffset, int height) {
		// Nothing
	}

	public final void onAttach(PageCanvas parent) {
		if (parent != null) {
			setWidth(parent.getWidth());
			setHeight(parent.getContentHeight());
		}
	}

	public final void onKey(int keyCode) {}
	
}

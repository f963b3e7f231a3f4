/*
 * Abstract row for a ScrollMenu: subclasses report their height, paint at a position and width,
 * and respond to activate, while the shared flags track highlight, expansion and repaint state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Component {

	public ScrollMenu parent;
	public boolean highlighted;
	public boolean expanded;
	public boolean dirty;

	/**
	 * Defaults to zero extra height for any argument; subclasses may override.
	 */
	public int getExtraHeight(int x) {
		return 0;
	}
	
	public void setExpanded(boolean b) {
		expanded = b;
	}

	public Component() {
		this(null);
	}

	public Component(ScrollMenu parent) {
		highlighted = false;
		expanded = false;
		dirty = false;
		this.parent = parent;
	}

	public abstract int getHeight3();
	public abstract int paint(Graphics graphics, int x, int y, int width);
	public abstract void activate();

}

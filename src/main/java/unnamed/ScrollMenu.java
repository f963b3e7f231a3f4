package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a vertical list of Components inside its width.
 * Accepts input to highlight a specific child and scroll through the list of items.
 */

public class ScrollMenu extends Widget implements CommandListener {
	public Vector items = new Vector(2);

	private int scrollOffset = 0; // Number of pixels to offset the drawing of the menu elements.
	private int fontHeight = 0; // The height, in pixels, of the bold font.
	private int leftMargin = 0; // Left x position passed to the items when they draw themselves.
	private int drawY = 0; // The y position that the next child being drawn will be positioned at.
	private int selectedTop = 0; // The top of the selected item, in pixels.
	private int selectedBottom = 0; // The bottom of the selected item, in pixels.
	private int contentHeight = 0; // The total height of all items in the menu. Used for adjusting scroll offset.

	public int selectedIndex = 0; // The item in the menu that is currently selected.
	public int mode = 0; // Display mode, see DEFAULT_MODE.
	public int backgroundColor = 0xffffff;
	public int highlightColor = 0x00467f;
	public int scrollbarColor = 0x00467f;
	public int alertColor = 0xff0000;

	public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	public static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );

	public final Component getSelectedItem(){return (Component) items.elementAt(this.selectedIndex);}

	public final void paintIn(Graphics g, int x, int y, int w, int h) { // Draws onscreen
		this.drawY=4-this.scrollOffset;
		Component child = null;
		g.setColor(this.backgroundColor);
		g.fillRect(0, 0, w, h);
		for (int i = 0; i < items.size(); i++) {
			if ((child = (Component) items.elementAt(i))!=null) {                
				// Set some values on the child before asking it to draw itself.
				if (i == selectedIndex) {
					this.selectedTop = this.drawY; // Item is about to be drawn, so its top will be at this.drawY.
					child.highlighted = true;
				} else {
					child.highlighted = false;
				}
				// Tell the child to draw itself and then add the amount of vertical space required for its children and itself to this.drawY.
				this.drawY+=child.paint(g, this.leftMargin, this.drawY, w-2);
				// See if the currently-drawn menu item was the selected one to set the bottom properly.
				if (i==selectedIndex)
					this.selectedBottom=this.drawY; // Item was just drawn, so its bottom will be at this.drawY.

				// Leave a gap before the next menu item.
				if (i+1<items.size()) this.drawY+=this.fontHeight+4;
			}
		}
		this.contentHeight=this.drawY+this.scrollOffset+2;
		if (this.contentHeight+6>this.getHeight2()&&this.mode==DEFAULT_MODE)
			GraphicsUtil.drawScrollBar(g, this.scrollbarColor, this.scrollOffset, this.getHeight2(), this.contentHeight, this.getWidth2()-4, 1, this.getHeight2()-2);

	}

	/** Removes the item at the given index and adjusts scroll offsets to compensate for the loss of the removed item. */
	public final void removeItem(int index) {
                if (index < 0 || index >= this.getItemCount())
                        return;
		Component item = (Component) items.elementAt(index);
		items.removeElementAt(index);
		if (item == null) return;
		this.contentHeight -= item.getHeight3();
		// If the element removed was before the selected element, then deincrement the selected element and scroll the appropriate amount.
		if (index < this.selectedIndex) {
			this.selectedIndex--; // The "selected" element will now be in a different place, so subtract one from it.
			this.scrollOffset -= item.getHeight3(); // Remove the element's height from the scroll offset so the selected item doesn't increase.
			if (this.scrollOffset < 0) this.scrollOffset = 0;
		}
		if (this.selectedIndex >= this.getItemCount())
			this.selectedIndex = this.getItemCount()-1;
		if (this.selectedIndex < 0)
			this.selectedIndex = 0;
		this.repaintArea();
	}

	public final int getItemCount() {
		return items.size();
	}

	/** Adds the specified item to the scrollmenu. Sets the item's parent. */
	public final void addItem(Component item) {
		if (item == null) return;
		item.parent = this;
		items.addElement(item);
	}

	public final Component getItem(int index) {
		return (Component) items.elementAt(index);
	}

	public final void attach(NavigationCanvas parent) {
		if (parent != null) {
			this.width = ((Displayable)parent).getWidth();
			this.height = parent.repaintBar();
			this.leftMargin = 5;
			this.fontHeight = ScrollMenu.boldFont.getHeight();
		}
	}

	public void handleKey(int keyCode) {
		CommandCanvas canvas = ((CommandCanvas)super.screen);
		switch(canvas.getGameAction(keyCode)) { // If the key event was the up or down arrow, move up or down, respectively, one item in the menu.
		case Canvas.UP:
		{
			boolean representsRealMovement = false;
			if (this.scrollOffset < this.selectedTop) // If the scroll offset didn't already place the selectedTop above the top of the visible area of the menu,
				representsRealMovement=true; // mark the move as a change of the selected item.
			Component previousItem = this.getPreviousItem();
			if (previousItem != null && previousItem.expanded && this.selectedTop-previousItem.getHeight3()-this.fontHeight-4>0)
				representsRealMovement=true;
			else if (this.contentHeight > this.scrollOffset) {
				this.scrollOffset-=this.fontHeight-2;
			}
			if (representsRealMovement) selectedIndex--;
			if (selectedIndex < 0) selectedIndex = 0;
			if (this.scrollOffset <= 0) this.scrollOffset=0;
			this.repaintArea();
			break;
		}
		case Canvas.DOWN:
		{
			if (this.contentHeight > this.getHeight2()) {
				boolean representsRealMovement = false;
				if (this.scrollOffset > this.selectedBottom) // If the scroll offset didn't already place the selectedBottom below the bottom of the visible area of the menu,
					representsRealMovement=true;
				Component nextItem = this.getNextItem();
				if ((nextItem != null && nextItem.expanded && this.getHeight2() > this.selectedBottom+nextItem.getHeight3()+this.fontHeight+4)
						|| (this.scrollOffset + this.getHeight2() - this.fontHeight >= this.contentHeight+4 && this.selectedBottom <= this.scrollOffset + this.getHeight2()))
					representsRealMovement=true;
				else
					this.scrollOffset+=this.fontHeight+2;
				if (representsRealMovement)
					selectedIndex++;
			} else
				selectedIndex++;
			if (selectedIndex >= items.size())
				selectedIndex = items.size()-1;
			this.repaintArea();
			break;
		}
		case Canvas.FIRE:
		{
			if (this.selectedIndex<0||this.selectedIndex>=this.items.size()) return;
			Component item = (Component) items.elementAt(this.selectedIndex);
			if (item != null)
				item.activate();
		}
		}
	}

	/** Returns the next menu item after the currently selected one, or null if the set of menu items is empty or if there is no menu item after the selected one. */
	public final Component getNextItem() {
		if (this.items.size() > 0) {
			int i;
			if ( (i=this.selectedIndex+1) >= this.items.size())
				return null;
			return (Component) this.items.elementAt(i);
		}
		return null;
	}

	/** Returns the menu item before the currently selected one, or null if the set of menu items is empty or if there is no menu item before the selected one. */
	public final Component getPreviousItem() {
		if (this.items.size() > 0) {
			int i;
			if ( (i=this.selectedIndex-1) >= this.items.size() || i<0 )
				return null;
			return (Component) this.items.elementAt(i);
		}
		return null;
	}

	/** Resets the menu back to position 0 and repaints. */
	public final void reset() {
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.repaintArea();
	}

	/** Returns the subtitle of the selected item, or "" if there is none. */
	public String toString() {
		Object item = this.selectedIndex < this.items.size() ? this.getItem(this.selectedIndex) : null;
		if (item instanceof TextListItem) {
			if (((TextListItem) item).subtitle != null)
				return ((TextListItem) item).subtitle;
		}
		return "";
	}

	/** <code>commandAction</code> - Does nothing. */
	public void commandAction(final Command command, final Displayable d) {}

	// Display modes.
	public static int DEFAULT_MODE = 1;


}

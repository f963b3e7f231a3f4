package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dalritia.AppUtils;
import com.dalritia.DebugLog;

/**
 * A scrollable list of widgets drawn on a screen.
 */
public class VirtualList extends Screen implements CommandListener {

	/**
	 * CONFIG - globals
	 */
	public static int defaultScrollMode = 1;

	/**
	 * DATA - internal data and objects
	 */
	protected Vector items = new Vector(2);

	/**
	 * RUNTIME DATA
	 */
	protected int scrollOffset = 0;  /**Scroll position in pixels*/
	protected int lineHeight = 0;     /**Line height in pixels*/
	private int padding = 0;
	/**
	 * While rendering, the current y position
	 */
	protected int contentY = 0;
	/**
	 * While rendering, the y offset of the selected item position, relative to the scrolled position.
	 */
	protected int selectedTop = 0;
	/**
	 * While rendering, the y position below the selected item.
	 */
	protected int selectedBottom = 0;
	/**
	 * While rendering, the area of the virtual content area, used for scrollbar calculation, as well as item
	 * (de)selection.
	 */
	protected int contentHeight = 0;
	protected int selectedIndex = 0;
	protected int scrollMode = defaultScrollMode;

	/**
	 * STYLE - colours and stuff
	 */
	private int backgroundColor = 0xffffff;
	protected int selectionColor = 0x00467f;
	protected int scrollbarColor = 0x00467f;
	protected int errorColor = 0xff0000;

	/**Static fonts*/
	public static Font headerFont = AppUtils.titleFont;
	public static Font itemFont = AppUtils.bodyFont;

	/**
	 * Background image
	 */
	private Image background;

	public void paintContent(Graphics g, int x, int y, int width, int height) {
		// Content starts 4 px from the top, shifted up by the scroll.
		contentY = 4 - scrollOffset;
		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);
		//
		//DRAW BACKGROUND
		//
		if (background != null) {
			for (int x2 = 0; x2 < width; x2 += background.getWidth()) {
				// Tiles the background along the bottom edge only.
				g.drawImage(background, x2, height, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		//
		// DRAW LIST ITEMS
		//
		Widget item;
		for (int i = 0; i < items.size(); i++) {
			if ((item = ((Widget) items.elementAt(i)))
					!= null) {
				if (i == selectedIndex) {
					// selectedTop and selectedBottom are only set here, so scrolling uses the
					// positions from the last paint.
					selectedTop = contentY;
					item.visible = true;
				} else {
					item.visible = false;
				}
				// Pressed items take no vertical space.
				if (item.isPressed()) {
					// pressed items are not rendered
				} else {
					contentY += item.paint(g, padding, contentY, width - 2, height);
					if (i == selectedIndex) {
						selectedBottom = contentY;
					}
					if (i + 1 < items.size()) {
						// The item's height is added on top of what paint returned, except after
						// the last item.
						contentY += item.height;
					}
				}
			}
		}
		// Unscrolled content height plus 2 px, e.g. contentY 300 at offset 40 gives 342.
		contentHeight = contentY + scrollOffset + 2;
		//
		// DRAW SCROLLBAR
		//
		if (contentHeight > getHeight() &&
				scrollMode == defaultScrollMode) {
			GraphicsUtil.drawScrollBar(g, scrollbarColor, scrollOffset, getHeight(),
					contentHeight, (getWidth() - 4), 1, getHeight() - 2);
		}
	}

	public final void removeItem(int index) {
		if (index < 0 || index >= items.size()) {
			return;
		}
		Widget deleted = (Widget) items.elementAt(index);
		items.removeElementAt(index);
		if (deleted == null) {
			return;
		}
		contentHeight -= deleted.getPaintedHeight();
		// Removing an item above the selection shifts the selection's index down by one.
		if (index < selectedIndex) {
			selectedIndex--;
			//scroll up to preserve the selected item's location.
			scrollOffset -= deleted.getPaintedHeight();
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
		}
		if (selectedIndex >= items.size()) {
			selectedIndex = items.size() - 1;
		}
		// An empty list leaves -1 from the clamp above; this resets it to 0.
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		requestRepaint();
	}

	public final void clear() {
		items.removeAllElements();
		selectedIndex = 0;
		scrollOffset = 0;
		padding = 0;
		contentY = 0;
		selectedTop = 0;
		selectedBottom = 0;
		contentHeight = 0;
		selectedIndex = 0;
	}

	public final void setScrollMode(int mode) {
		scrollMode = mode;
	}

	public final int getItemCount() {
		return items.size();
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final void addItem(Widget item) {
		if (item == null){
			return;
		}
		item.setContainer(this);
		items.addElement(item);
	}

	public final Widget getItem(int index) {
		return (Widget) items.elementAt(index);
	}

	public void onAttach(PageCanvas gtm) {
		if (gtm != null) {
			setWidth(gtm.getWidth());
			setHeight(gtm.getContentHeight());
			// The padding is applied only once the list is attached to a navigator.
			padding = 5;
			lineHeight = headerFont.getHeight();
		}
	}

	public void onKey(int keyCode) {
		handleScrolling(keyCode);
	}

	/**
	 * Handle scrolling based on key action.
	 * @param keyCode
	 */
	protected final void handleScrolling(int keyCode) {
		DebugLog.debug("handleScrolling(): " + keyCode);
		// Updates the selected item without scrolling; an empty list has none.
		if (keyCode == 1002) {
			Widget selected;
			if (selectedIndex < items.size() && (selected = (Widget) items.elementAt(selectedIndex)) != null) {
				selected.update();
			}
			return;
		}

		switch (getDisplay().getGameAction(keyCode)) {
			case Canvas.FIRE: {
				if (selectedIndex >= 0 && selectedIndex < items.size()) {
					Widget selected;
					if ((selected = (Widget) items.elementAt(selectedIndex)) != null) {
						selected.activate();
					}
				}
				return;
			}
			case Canvas.LEFT:
			case Canvas.RIGHT: {
				Widget selected;
				if (selectedIndex < items.size() && (selected = (Widget) items.elementAt(selectedIndex)) != null) {
					selected.handleKey(getDisplay().getGameAction(keyCode));
				}
				// Sideways keys go to the item only; the list does not scroll.
				requestRepaint();
				return;
			}
			case Canvas.UP:
				/*
				 * scroll to show element Y - determine where top of element is
				 * find selectedItem/scroll position based on y value
				 */
				boolean upPassed = false;
				scroll_test_01:
				{
					if (scrollOffset < selectedTop) {
						upPassed = true;
					}

					Widget nextItem;
					if ((nextItem =
							(items.size() > 0
							&& (selectedIndex - 1) < items.size()
							&& (selectedIndex - 1 >= 0)
							? (Widget) items.elementAt(selectedIndex - 1)
							: null)) != null) {

						if (nextItem.enabled) {
							// If the previous item fits above the selection, the selection moves
							// instead of the view.
							if (selectedTop - nextItem.getPaintedHeight() - lineHeight - 4 > 0) {
								upPassed = true;
								break scroll_test_01;
							}
						}
					}
					if (contentHeight > scrollOffset) {
						// Otherwise the view scrolls up by lineHeight - 2. It is clamped at 0
						// below.
						scrollOffset -= (lineHeight - 2);
					}
				}

				if (upPassed) {
					//select previous option/line.
					selectPrevious();
				}
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
				if (scrollOffset <= 0) {
					scrollOffset = 0;
				}
				requestRepaint();
				return;
			case Canvas.DOWN:
				boolean downPassed = false;
				scroll_test_02:
				{
					// Content that fits the view never scrolls, so DOWN only moves the selection.
					if (contentHeight > getHeight()) {
						if (scrollOffset > selectedBottom) {
							downPassed = true;
						}
						Widget nextItem;
						if ((nextItem =
								(items.size() > 0
								&& (selectedIndex + 1) < items.size()
								? (Widget) items.elementAt(selectedIndex + 1)
								: null)) != null) {
							if (nextItem.enabled) {
								if (getHeight() > selectedBottom +
										nextItem.getPaintedHeight() + (lineHeight) + 4) {
									downPassed = true;
									break scroll_test_02;
								}
							}
						}
						if (scrollOffset + getHeight() < contentHeight
								|| selectedBottom > scrollOffset + getHeight()) {
							scrollOffset += lineHeight + 2;
							//Make sure the scroll offset is well-positioned
							if (scrollOffset + getHeight() > contentHeight) {
								// Keeps the view's bottom at the content's end, e.g. content 500,
								// view 300, offset 208 becomes 200.
								scrollOffset = contentHeight - getHeight();
							}
						} else {
							downPassed = true;
						}
					} else {
						downPassed = true;
					}
				}

				if (downPassed) {
					//find next available line
					selectNext();
				}
				if (selectedIndex >= items.size()) {
					selectedIndex = items.size() - 1;
				}
				requestRepaint();
				return;
			default:
				return;
		}
	}

	/**
	 * Skips disabled and pressed items. If none follow, the selection stays where it is.
	 */
	public final void selectNext() {
		int nextIndex = selectedIndex;
		// An empty list has nothing to select.
		if (nextIndex >= items.size()) {
			return;
		}
		Widget current = (Widget) items.elementAt(nextIndex);
		// a dirty item may consume the move itself
		if (current.dirty && !current.isPressed()) {
			if (current.handleKey(Canvas.DOWN)) {
				return;
			}
		}
		while (nextIndex < items.size() - 1) {
			nextIndex++;
			Widget next = (Widget) items.elementAt(nextIndex);
			DebugLog.debug("Next Item: " + next.toString()
					+ "/ is selectable?" + next.enabled);
			if (next.enabled && !next.isPressed()) {
				selectedIndex = nextIndex;
				break;
			}
		}
	}

	private void selectPrevious() {
		int nextIndex = selectedIndex;
		if (nextIndex >= items.size()) {
			return;
		}
		Widget current = (Widget) items.elementAt(nextIndex);
		// a dirty item may consume the move itself
		if (current.dirty && !current.isPressed()) {
			if (current.handleKey(Canvas.UP)) {
				return;
			}
		}
		while (nextIndex > 0) {
			nextIndex--;
			Widget next = (Widget) items.elementAt(nextIndex);
			if (next.enabled && !next.isPressed()) {
				selectedIndex = nextIndex;
				break;
			}
		}
	}

	public void reset() {
		selectedIndex = 0;
		scrollOffset = 0;
		requestRepaint();
	}

	public void commandAction(Command c, Displayable d) {
	}

	public String toString() {
		try {
			LabelledText current;
			// A non-LabelledText item or an invalid index ends in the catch, which returns the
			// title.
			if ((current = (LabelledText) getItem(selectedIndex)) != null) {
				return current.text == null ? "" : current.text;
			} else {
				return "";
			}
		} catch (Exception e) {
		}
		return getTitle();
	}


  /**
   * Sets screen background from an image buffer.
   * @param image
   */
  public final void setBackground(Image image) {
    background = image;
  }

}

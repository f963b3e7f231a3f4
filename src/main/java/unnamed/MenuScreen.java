package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import com.dalritia.AppUtils;
import com.dalritia.DebugLog;

/**
 * Displays a menu with one level of submenus. The root entries are built from the commands of
 * the model; an entry that has children opens a submenu beside the root menu.
 */
public final class MenuScreen extends MenuBase {
	/**
	 * Set by setModel; the number-key search in onKeyAction reads its items, so setModel must run
	 * before such keys arrive.
	 */
	private CommandSet model = null;
	private MenuEntry rootMenu = new MenuEntry(this, null);

	private boolean inSubmenu = false;   //if submenu is active
	private int selectedY = -1; //y location of selected item
	private int parentIndex = -1;  //the index of the selected item to return to when leaving the submenu
	private MenuEntry submenu = null;
	/**
	 * Left and top of the open submenu, fixed when it opens and clamped to the navigator's area.
	 */
	private int submenuX = 0;
	private int submenuY = 0;

	public MenuScreen() {

	}

	/**
	 * Renders this screen's content.
	 */
	public final void paintMenu(Graphics g, final int x, int y, final int width, final int height) {
		super.paintMenu(g, x, y, width, height);
	}

	/**
	 * Draws the children of menuParent as one boxed column. A negative y anchors the box to the
	 * bottom of the clip. For example, with a row height of 20 and three items the box is 68 high,
	 * so a 320-pixel clip puts its top at 254. A selectedItem of -1 draws no highlight.
	 */
	private void drawItemList(Graphics g, final MenuEntry menuParent, int x, int y, final int selectedItem) {
		if (menuParent == null) {
			return;
		}

		int cSubItems = menuParent.getChildCount();
		if (cSubItems <= 0) { //nothing to draw
			return;
		}


		int width = menuParent.width;
		int height = cSubItems * (super.getRowHeight()) + 8;

		if (y < 0) {
			y = g.getClipHeight() - height + 2;
		}
		this.paintMenu(g, x, y, width + 10, height);


		g.setFont(super.getFont());
		g.setColor(super.getTextColor());
		int indent = 3;

		//increment the location
		y += 2;
		for (int i = 0; i < cSubItems; i++) {

			Command command = menuParent.getChildCommand(i);
			if (i == selectedItem) {
				//draw the background
				g.setColor(super.getHighlightColor());
				g.fillRect(x + 2, y, width + 7, this.getRowHeight() + 1);
				// Only the root list records its highlighted row, because that y becomes the
				// submenu's top when it opens.
				if (!inSubmenu) {
					selectedY = y;
				}
			}
			g.setColor(super.getTextColor());
			boolean drawArrow = false;
			//draw the text for the item
			String itemText = command.getLabel();
			// A trailing '>' marks an entry with children. It is stripped from the text and drawn
			// as a triangle instead.
			if (itemText.endsWith(">")) {
				drawArrow = true;
				itemText = itemText.substring(0, itemText.length() - 1);
			}
			GraphicsUtil.drawLabel(g, itemText, indent + x, y, width + 10);


			//draw the arrow
			if (drawArrow) {
				// A row height of 20 gives a triangle 14 high and 12 wide, with its point at
				// indent + x + width + 4.
				int cHeight = super.getRowHeight() - 6;
				int cWidth = super.getRowHeight() - 8;
				int arrowX = indent + x + width + 4 - cWidth;
				int arrowY = y + 3;

				g.fillTriangle(arrowX, arrowY, arrowX, arrowY + cHeight, arrowX + cWidth, arrowY + cHeight / 2);
			}

			y += super.getRowHeight();
		}
	}

	/**
	 * Renders this screen's content.
	 */
	public final void paint(Graphics g, int x, int y, int width) {
		// The x, y and width arguments are not used; the root list is always drawn at x 4 and
		// anchored to the bottom. In submenu mode the root list loses its highlight, since the
		// selection index then belongs to the submenu.
		if (!inSubmenu) {
			drawItemList(g, rootMenu, 4, -1, selectedIndex);
			return;
		}
		drawItemList(g, rootMenu, 4, -1, -1);
		drawItemList(g, submenu, submenuX, submenuY, selectedIndex);
	}

	public final CommandSet getModel() {
		return model;
	}

	private void activateSelected() {
		if (!inSubmenu) {
			// An empty menu has nothing to activate.
			if (rootMenu.getChildCount() == 0) {
				return;
			}
			MenuEntry menuParent = (MenuEntry) rootMenu.children.elementAt(selectedIndex);
			int count = menuParent.getChildCount();
			if (count <= 0) {
				Command c = menuParent.command;
				// The overlay is closed before the command fires, so a listener that reopens a
				// menu is not overridden.
				this.navigator.overlayActive = false;
				if (c != null) {
					this.navigator.getActiveListener().commandAction(c, this.navigator);
				}
				return;
			}

			inSubmenu = true;
			parentIndex = selectedIndex;
			submenu = menuParent;
			selectedIndex = 0;

			//setup submenu draw coords
			submenuX = rootMenu.width + 10;
			submenuY = selectedY;
			int yOffset = 0;
			if (navigator.topBar != null) {
				yOffset = navigator.topBar.getHeight();
			}
			// The submenu opens to the right of the root box, then shifts left so its right edge
			// plus 15 fits. For example, a 240-wide navigator and a 100-wide submenu at x 180 move
			// it to 125. The bottom is pulled up likewise to stay 5 above the content height plus
			// the top bar offset.
			if (submenuX + submenu.getWidth() + 15 > navigator.getWidth()) {
				submenuX = navigator.getWidth() - submenu.getWidth() - 15;
			}
			if (submenuY + submenu.getHeight() + 5 > navigator.getContentHeight() + yOffset) {
				submenuY = navigator.getContentHeight() + yOffset - submenu.getHeight() - 5;
			}
		} else {
			MenuEntry item = (MenuEntry) submenu.children.elementAt(selectedIndex);
			Command c = item.command;
			this.navigator.overlayActive = false; //kill the popup
			if (c != null) {
				this.navigator.getActiveListener().commandAction(c, this.navigator);
			}
		}
	}

	public final void handleKey(int key, int action) {
		DebugLog.debug("Menu key action:" + key);
		//key 1004 activates the selection, key 1005 closes the menu
		if (key == 1004) {
			activateSelected();
		} else if (key == 1005) {
			this.navigator.overlayActive = false;
		} else {
			if (this.rootMenu == null) {
				return;
			}
			char keyChar = AppUtils.numKeyToChar(key);
			// numKeyToChar yields '_' for keys with no character; only those fall through to the
			// game-action navigation below.
			if (keyChar != '_') {
				//a number key fires the command whose label holds that character in parentheses
				Enumeration e = model.getItems().elements();
				while (e.hasMoreElements()) {
					Command item = (Command) e.nextElement();
					if (item != null) {
						String label = item.getLabel();
						// The first item in model order whose label contains, say, "(3)" fires.
						// With no match the menu stays open.
						int i = label.indexOf("(" + String.valueOf(keyChar) + ")");
						if (i >= 0) {
							this.navigator.overlayActive = false;
							this.navigator.getActiveListener().commandAction(item, this.navigator);

							break;
						}
					}
				}
			} else {
				switch (action) {

					case Canvas.UP:   //shift selection up
						if (inSubmenu) {
							selectedIndex--;
							if (selectedIndex < 0) {
								// Both lists wrap, so moving up from the first entry goes to the
								// last.
								selectedIndex = submenu.getChildCount() - 1;
							}

						} else {
							selectedIndex--;
							if (selectedIndex < 0) {
								selectedIndex = rootMenu.getChildCount() - 1;
							}
						}
						break;

					case Canvas.DOWN: //shift selection down
						if (inSubmenu) {
							selectedIndex++;
							// Down wraps by modulo: with four entries, index 3 becomes 4 % 4 = 0.
							selectedIndex %= submenu.getChildCount();

						} else if (rootMenu.getChildCount() > 0) {
							selectedIndex++;
							selectedIndex %= rootMenu.getChildCount();
						}

						break;

					case Canvas.FIRE: // launch the current selection
						activateSelected();
						break;

					case Canvas.LEFT: //returns from the submenu
						if (inSubmenu) {
							inSubmenu = false;
							// Restores the root entry the submenu was opened from.
							selectedIndex = parentIndex;
						}

						break;

					case Canvas.RIGHT: //opens the submenu
						// This only opens the submenu; unlike FIRE it never fires a leaf entry's
						// command. Placement follows the same clamping as activateSelected.
						if (!inSubmenu && rootMenu.getChildCount() > 0) {
							MenuEntry parent = (MenuEntry) rootMenu.children.elementAt(selectedIndex);
							int count = (parent != null ? parent.getChildCount() : -1);
							if (count > 0) {
								submenuX = rootMenu.width + 10;
								submenuY = selectedY;
								parentIndex = selectedIndex;
								inSubmenu = true;
								submenu = (MenuEntry) rootMenu.children.elementAt(selectedIndex);

								selectedIndex = 0;

								if (submenuX + submenu.getWidth() + 15 > navigator.getWidth()) {
									submenuX = navigator.getWidth() - submenu.getWidth() - 15;
								}

								int yOffset = 0;
								if (navigator.topBar != null) {
									yOffset = navigator.topBar.getHeight();
								}

								if (submenuY + submenu.getHeight() + 5 > navigator.getContentHeight() + yOffset) {
									submenuY = navigator.getContentHeight() + yOffset - submenu.getHeight() - 5;
								}
							}
						}
						break;
					default:
						// Any other game action closes the menu.
						this.navigator.overlayActive = false;
						break;
				}
			}
		}

		// Repaints after every key, including those that closed the menu.
		this.navigator.repaint();
	}

	/**
	 * Sets the menu's items.
	 *
	 * @param model the command set whose commands fill the menu
	 */
	public final void setMenu(CommandSet model) {
		// A null model is ignored and the current menu is kept.
		if (model == null) {
			return;
		}
		if (rootMenu == null) {
			this.model = model;
			rootMenu = new MenuEntry(this, null);
			this.model.clearDirty();
		} else {
			this.model = null;
			this.model = model;
			rootMenu = null;
			rootMenu = new MenuEntry(this, null);
			this.model.clearDirty();
		}
		Vector items = model.getItems();
		Enumeration e = items.elements();
		while (e.hasMoreElements()) {
			rootMenu.addCommand((Command) e.nextElement());
		}
		//set the menu height based on the number of rows in the menu (don't include the sub entries)
		this.menuHeight = (rootMenu.getChildCount()) * (this.getRowHeight() + 2);

		// Selection returns to the first root entry and submenu mode ends, so a submenu index
		// never carries over to the new items.
		this.selectedIndex = 0;
		parentIndex = -1;
		inSubmenu = false;
	}


	/**
	 * Width for a label. A leading "(n) " prefix or a trailing " (n)" suffix is dropped and 25 is
	 * added, so "Open (1)" measures "Open" plus 25. A trailing " >" is replaced by two arrow
	 * widths, 24 at a row height of 20. str must be non-empty, since charAt(0) is read first.
	 */
	public final int measureLabel(String str) {
		int pad = 25;
		if (str.charAt(0) == '(') {
			return pad + super.getFont().stringWidth(str.substring(4));
		} else if (str.trim().endsWith(")")) {
			return pad + super.getFont().stringWidth(str.substring(0, str.length() - 4));
		} else if (str.trim().endsWith(" >")) {
			return 2 * (this.getRowHeight() - 8) + super.getFont().stringWidth(str.substring(0, str.length() - 2));
		} else {
			return super.getFont().stringWidth(str);
		}
	}
}

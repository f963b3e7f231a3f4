package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** An in dialog menu screen that acts similar to the Options menu in MIDP. */
public class MenuBase  {
    
    /** Our owning screen. */
    public PageCanvas navigator;
    
    /** The height of the screen content we want. */
    public int menuHeight = 0;
    
    /** The current menu to display. */
    private CommandSet currentMenu = null;
    
    /** Default font. */
    private Font font = Font.getDefaultFont();
    
    /** The height of the line to draw. */
    private int lineHeight = font.getHeight();
    
    /** The border color. */
    private int borderColor = 0x000000;

    private int textColor = 0;

    /** The background color for highlights. */
    private int highlightColor = 0xaaaaaa;
        
    /** The background color for painting the whole menu. */
    private int backgroundColor = 0xffffff;
    
    /** The selected command index. */
    public int selectedIndex = 0;
    
    /** The number of commands. */
    public int itemCount = 0;

    /**
     * A null set clears the current menu but keeps the old item count, height and selection.
     * Otherwise each item takes lineHeight + 2, so three items at a 14 px line height need 48 px,
     * and the selection returns to the first item.
     */
    public void setMenu(CommandSet commandSet) {
        currentMenu = null;
        currentMenu = commandSet;
        
        if (currentMenu == null) {
            return;
        }

        itemCount = commandSet.getItems().size();
        menuHeight = itemCount * (lineHeight + 2);
        selectedIndex = 0;
    }

    public CommandSet getModel() {
        return currentMenu;
    }

    public final CommandSet getMenu() {
        return getModel();
    }
    
    /**
    * Set the font used to draw all of the menu items.
    * @param value the font
    */
    public final void setFont(Font value) {
        // Never set the font to null.
        if (value == null) {
            return;
        }
        
        // Refreshing through setMenu also moves the selection back to the first item.
        font = value;
        lineHeight = value.getHeight();
        
        // Refresh the menu so that it changes the content height
        setMenu(currentMenu);
    }

    public final Font getFont() {
        return font;
    }

    public final int getRowHeight() {
        return lineHeight;
    }

    public final int getTextColor() {
        return textColor;
    }

    public final void setTextColor(int color) {
        textColor = color;
    }

    public final int getHighlightColor() {
        return highlightColor;
    }

    public final void setHighlightColor(int color) {
        highlightColor = color;
    }

    public final void setBorderColor(int color) {
        borderColor = color;
    }

    public final void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /** Draws the menu's frame: its background and border. */
    public void paintMenu(Graphics g, int x, int y, int width, int height) {
        g.setColor(backgroundColor);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width, height);
    }

    public void paint(Graphics g, int x, int y, int width) {
        if (navigator == null) {
            return;
        }
        
        // The menu grows upward, so its bottom edge sits at the bottom of the content area.
        int menuY = navigator.getContentHeight() - menuHeight;

        paintMenu(g, x, menuY, width, menuHeight);

        g.setColor(0x111111);

        if (currentMenu != null) {
            Vector items = currentMenu.getItems();
            Command command = null;
            for (int i = 0; i < items.size(); i++) {
                if (i == selectedIndex) {
                    g.setColor(highlightColor);
                    // Text for row i starts at menuY + 4 + (lineHeight + 2) * i. The highlight
                    // starts 2 px above it and is lineHeight + 3 tall.
                    g.fillRect(x + 2, menuY + 4 + (lineHeight + 2) * i - 2, width - 4, lineHeight + 3);
                }
                g.setColor(textColor);
                command = (Command)items.elementAt(i);
                g.drawString(command.getLabel(), x + 4, menuY + 4 + (lineHeight + 2) * i,
                    Graphics.LEFT|Graphics.TOP);
            }
        }
    }



    public void handleKey(int keyCode, int action) {
        // Key code 1004 runs the selected command but leaves the menu open, unlike FIRE below.
        if (keyCode == 1004) {
            // Center Key
            Command command = (Command)currentMenu.getItems().elementAt(selectedIndex);
            navigator.getActiveListener().commandAction(command, navigator);
        } else {
            switch (action) {
                case Canvas.UP:
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                    break;
                case Canvas.DOWN:
                    // UP and DOWN wrap around. With an empty menu itemCount is 0 and this modulo
                    // throws ArithmeticException.
                    selectedIndex = (selectedIndex + 1) % itemCount;
                    break;
                case Canvas.FIRE:
                    navigator.overlayActive = false;
                    Command command = (Command)currentMenu.getItems().elementAt(selectedIndex);
                    navigator.getActiveListener().commandAction(command, navigator);
                    break;
                case Canvas.LEFT:
                    break;
                case Canvas.RIGHT:
                    break;
                // Any other game action closes the dialog without running a command.
                default:
                    navigator.overlayActive = false;
            }
        }
        navigator.refresh();
    }
}

package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dalritia.AppUtils;
import com.dalritia.DebugLog;

/**
 * Button bar.
 */
public final class ImageButtonBar extends Widget {
    /**
     * commands and images are parallel: addItem appends to both, so index i pairs a command with
     * its image.
     */
    private Vector commands; //commands of the buttons
    private Vector images; //images of the buttons
    private int itemHeight = 0;
    private int selectedIndex = 0;

    /** Default constructor. */
    public ImageButtonBar() {
        super();
        images = new Vector(2);
        commands = new Vector(2);
        setEnabled(true);
        setHeight(0);
        itemHeight = 20;
        markDirty(true);
    }

    /**
     * @return int the item height
     */
    public final int getPaintedHeight() {
        return itemHeight;
    }

    /** Add a command to the button bar. */
    public final void addItem(final Command command, final Image img) {
        commands.addElement(command);
        images.addElement(img);
    }

    /**
     * Draws this item with top-left corner at (x, y) in this ItemScreen.
     * @param g - the graphics object to draw onto
     * @param x - the horizontal coordinate of the item
     * @param y - the vertical coordinate of the item
     * @param width the maximum horizontal area to draw
     * @param height the maximum vertical area to draw
     */
    public final int paint(final Graphics g, final int x, int y, final int width, final int height) {
        int rowHeight = itemHeight;
        // Buttons sit in columns half the width apart, each 10 narrower than its column. For
        // example, a width of 240 gives 110-wide buttons at x + 2 and x + 122. Only two fit inside
        // width.
        int itemWidth = width / 2;
        int currentX = x + 2; //starting X coord
        int currentY = y; //starting Y coord
        g.setColor(0xFFFFFF);

        int fHeight = g.getFont().getHeight();
        int buttonHeight = rowHeight;

        g.setColor(0x467F);
        g.setFont(AppUtils.titleFont);
        g.setColor(0xFFFFFF);
        int buttonWidth = width / 2 - 10;
        int buttonY = currentY;
        Image img = null;
        Command item = null;

        //iterate over buttons
        for (int i = 0; i < commands.size(); i++) {
            int buttonX = currentX;
            img = (Image) images.elementAt(i);
            item = (Command) commands.elementAt(i);

            g.setColor(0x467F);
            // The highlight only shows while the bar is visible, and the filled shape is 2 wider
            // than the outline.
            if (this.isVisible() && i == selectedIndex) { //draw with background highlight
                g.setColor(0x16699);
                g.fillRoundRect(currentX, currentY + 2, buttonWidth + 2, buttonHeight - 4, 10, 10);
                g.setColor(0xFFFFFF);
            } else {  //simply draw the outline
                g.setColor(0x16699);
                // Two nested outlines form a border two pixels thick.
                g.drawRoundRect(currentX, currentY + 2, buttonWidth, buttonHeight - 4, 10, 10);
                g.drawRoundRect(currentX + 1, currentY + 3, buttonWidth - 2, buttonHeight - 6, 9, 9);

            }
            if (img != null) {
                g.drawImage(img, buttonX, buttonY + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                // Text starts 3 pixels before the image's right edge.
                buttonX += img.getWidth() - 3;
            }

            if (item != null) {
                String itemText = item.getLabel();

                // Vertical centering uses the height of the title font set above.
                g.drawString(itemText,
                             buttonX,
                             buttonY + rowHeight / 2 - g.getFont().getHeight() / 2,
                             Graphics.LEFT | Graphics.TOP);
            }
            currentX += itemWidth;
        }

        // Reports itemHeight whatever the number of buttons.
        return itemHeight;
    }

    /** Fires the command of the selected button. */
    public final void activate() {
        // The container must be a VirtualList, and selectedIndex must index an existing command.
        DebugLog.debug("Main Menu Link activated.");
        this.container.getDisplay().getActiveListener().
                commandAction((Command) commands.elementAt(this.selectedIndex),
                              this.container.getDisplay());
    }

    /**
     * Sets the item height.
     */
    public final void setItemHeight(int value) {
        itemHeight = value;
    }

    /**
     * Handles key events for this item.
     * @param keyCode the game action of the key pressed.
     * @return <code>boolean</code> : True if the selection moved in response to this key event; false otherwise.
     */
    public final boolean handleKey(int keyCode) {
        // Selection clamps at both ends instead of wrapping. It returns false at an end, or for
        // any other key, to show the key moved nothing.
        switch (keyCode) {
            case Canvas.LEFT:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;

                    return false;
                } else {
                    return true;
                }

        case Canvas.RIGHT:
            selectedIndex++;
            if (selectedIndex >= commands.size()) {
                selectedIndex = commands.size() - 1;

                return false;
            } else {
                return true;
            }

        }

        return false;
    }

}

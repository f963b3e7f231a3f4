/*
 * Pop-up question that lists commands in a frame just above the host screen's footer. attach sizes
 * and places it and routes the widget's OK and Back commands to this object, and addItem grows the
 * list and resizes the frame. handleKey moves a wrapping highlight, fires a numbered shortcut, or
 * fires the highlighted item. Firing hides the box first and then passes the chosen command and
 * the host screen to listener, if one is set.
 */
package unnamed;

import com.dalritia.DebugLog;

import com.dalritia.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class QuestionBox // Question dialog shown above the footer
extends Widget
implements CommandListener
{
    /**
     * Current array length; count, the number of used slots, stays at or below it.
     */
    public int capacity = 3;
    public int count = 0;
    public Command[] items = new Command[capacity];
    public CommandListener listener = null;
    public String title = "";

    private int selectedIndex = 0;

    public final void setLabel(String label)
    {
        if(title == null) {
            title = ""; return; }

        if(label == null)
            title = "";
        else
            title = label;
    }

    public final void addItem(Command item)
    {
        if(item == null)
            return;

        // A full array doubles: with capacity 3, the fourth item copies the three into a new array
        // of 6.
        if(count >= capacity) {
            // Increase capacity, copy to new array
            Command[] copy = new Command[capacity * 2];

            // Copy array to a resized one:
            for(int item_i = 0; item_i < capacity; item_i++)
                copy[item_i] = items[item_i];

            // Assign new array
            items = null;
            items = copy;
            capacity = capacity * 2;
        }

        items[count] = item;
        count++;

        // Do resize
        super.height = (count + 1) * (UiHelper.mediumFont.getHeight() + 2) + 3; // Add title padding
        // The height just set reserves a title row, e.g. two items at font height 14 give 3*16+3 =
        // 51; before a screen is attached, the box is resized but not moved.
        if(super.screen != null) super.y = super.screen.footerTop() - getHeight2() - 4; // Right above footer
    }

    public final void paintIn(Graphics graphics, int paintX, int paintY, int width, int height)
    {
        // Draw border over the current canvas z-order
        // using configured widget coordinates and size

        UiHelper.drawBottomBar(graphics, super.x, super.y, getWidth2(), getHeight2());

        graphics.setFont(UiHelper.boldFont);
        graphics.setColor(0x467F);

        // The title sits 4 pixels in and 3 down from the frame's top-left corner.
        graphics.drawString(title,
                            super.x + 4,
                            super.y + 3, graphics.TOP | graphics.LEFT);

        graphics.setFont(UiHelper.mediumFont);

        int lineHeight = UiHelper.mediumFont.getHeight() + 2;

        // Item rows start one line below the top, and each label is drawn at xOffset-8, which is 6
        // pixels in from the frame edge.
        int xOffset = super.x + 14;
        int yOffset = super.y + 2 + lineHeight;

        for(int itemIdx = 0; itemIdx < count; itemIdx++)
        {
            graphics.setColor(0xCCCCCC);

            // The highlight spans the frame less 4 pixels on each side and starts 2 pixels above
            // the row.
            if(itemIdx == selectedIndex)
            {
                int widthPadding = 8;
                int heightPadding = 2;

                graphics.fillRect(super.x + 4, yOffset - heightPadding,
                                            getWidth2() - widthPadding,
                                            lineHeight + heightPadding);
            }

            graphics.setColor(0x467F);

            GraphicsUtil.drawTextWithIcon(graphics,
                                          items[itemIdx].getLabel(),
                                          xOffset - 8, yOffset,                    
                                            getWidth2() - 8);

            yOffset += lineHeight;
        }
    }

    public final void attach(NavigationCanvas monitor)
    {
        if(monitor == null)
            return;

        // OK and Back are added to the widget and handled by commandAction here; the box spans the
        // monitor width less 9, sits 4 pixels from the left, and ends 4 pixels above the footer.
        super.addCommand(UiHelper.okCommand);
        super.addCommand(MainMIDlet.backCancelCommand);

        super.commandListener = this;

        // Common settings
        super.width = monitor.getWidth() - 9;
        
        super.x = 4;
        super.y = monitor.footerTop() - getHeight2() - 4;
    }

    private void fireSelected()
    {
        // The box hides even when no listener is set, so the choice then goes nowhere.
        super.hide();

        if(listener == null)
            return;

        // selectedIndex must point at a filled slot of items.
        listener.commandAction(items[selectedIndex], super.screen);
    }

    public final void keyPressed(int gameK)
    {
        
    }

    public final void handleKey(int gameK)
    {
        if(super.screen == null)
            return;

        // '_' means the key is not a number key.
        char shortcutKey = UiHelper.mapNumKey(gameK);

        if(shortcutKey != '_') { // Number key pressed: look for a matching shortcut
            DebugLog.logConsole("Question box action, looking for shortcuts:" + shortcutKey);

            // Determine which item has this shortcut key
            for(int itemIdx = 0; itemIdx < items.length; itemIdx++)
            {
                // The scan covers the whole array, so slots past count are reached and skipped as
                // null; the first label containing the shortcut wins.
                Command command = items[itemIdx];

                if(command == null)
                    continue;

                DebugLog.logConsole("element:" + command.getLabel());

                String label = command.getLabel();
                // Search for a substring like "(x)"
                if(command != null && label.indexOf(new StringBuffer().append("(").append(shortcutKey).append(")").toString()) >= 0) {
                    super.hide();
                    if(listener != null)
                        listener.commandAction(command, super.screen);
                    break;
                }
            }
        } else {
            final CommandCanvas canvas = (CommandCanvas)super.screen;
            // Arrow and fire keys are read as game actions through the host canvas, which must be
            // a CommandCanvas.
            int gameAction = canvas.getGameAction(gameK);

            switch(gameAction)
            {
            // Up wraps from the first item to the last.
            case Canvas.UP: selectedIndex--;
                            if(selectedIndex < 0)
                                selectedIndex = count - 1;
                break;
            case Canvas.FIRE:  fireSelected();
                break;
            // Down wraps with the modulo; e.g. from index 2 of 3 items, 3 % 3 gives 0.
            case Canvas.DOWN: selectedIndex = (selectedIndex + 1) % count;
                break;
            default:
                break;
            }   
        }

        // Every key, handled or not, repaints the box's area.
        super.repaintArea();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == UiHelper.okCommand) {
            // OK hides the box and then fires the highlighted item; fireSelected hides it again.
            super.hide();
            fireSelected();
            return;
        }

        // Back only hides the box; listener is not told.
        if(command == MainMIDlet.backCancelCommand)
            super.hide();
    }
}

/*
 * Lays out Items in a vertical column that scrolls by a pixel offset, tracks one selected item,
 * and turns key presses into scrolling, selection moves and activation. paintContent stacks the
 * items and, as a side effect, records the selected item's top and bottom and the total content
 * height. onKey reads those values from the last paint to decide whether to scroll or move the
 * selection, then refreshes. onAttach has to run before painting so that margin and lineHeight are
 * set.
 */
package unnamed;

import com.dalritia.DebugLog;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ItemList extends BaseScreen implements CommandListener
{
    public static int FOCUS_MODE = 1;

    public Vector items = new Vector(2);

    private int scrollOffset = 0;

    private int lineHeight = 0;
    private int margin = 0;
    private int cursorY = 0;

    // used to determine if current item is visible on screen (for keys)
    private int selectedTop = 0;
    private int selectedBottom = 0;

    private int contentHeight = 0;

    public int selectedIndex = 0;

    /**
     * The scroll bar appears only when this equals FOCUS_MODE, and it starts at 0.
     */
    public int focusMode = 0;

    public int backgroundColor = 0xFFFFFF,
               textColor = 0x00467F,
               borderColor = 0x00467F,
               errorColor = 0xFF0000;
    

    public static Font boldFont = Font.getFont((int)Font.FACE_SYSTEM, (int)Font.STYLE_BOLD, (int)Font.SIZE_MEDIUM);
    public static Font plainFont = Font.getFont((int)Font.FACE_SYSTEM, (int)Font.STYLE_PLAIN, (int)Font.SIZE_MEDIUM);
    

    public ItemList()
    {
        super();
    }

    public final Item getSelectedItem()
    {
        return (Item)items.elementAt(selectedIndex);
    }

    public final void paintContent(Graphics g, int left, int top, int width, int height)
    {
        Item item = null;
        cursorY = 4 - scrollOffset;

        // Clear current display
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);

        for (int i = 0; i < items.size(); i++)
        {
            item = null;

            item = (Item)items.elementAt(i);

            if (item != null)
            {
                if (i == selectedIndex)
                {
                    selectedTop = cursorY;
                    item.focused = true;
                }
                else
                {
                    item.focused = false;
                }

                // draw returns the item's height. Later items shift down by that amount plus a gap
                // of lineHeight + 4, with no gap after the last item.
                cursorY += item.draw(g, margin, cursorY, width - 2);

                if (i == selectedIndex)
                {
                    selectedBottom = cursorY;
                }

                if (i + 1 < items.size())
                {
                    cursorY += lineHeight + 4;
                }
            }
        }

        // Adding scrollOffset back makes contentHeight independent of scrolling: with items of 20
        // and 30 pixels, lineHeight 16 and offset 0, cursorY runs 4, 24, 44, 74, giving 76.
        contentHeight = cursorY + scrollOffset + 2;

        if (contentHeight + 6 > getHeight2() && focusMode == FOCUS_MODE)
        {
            ScrollBarPainter.drawScrollBar(g, borderColor, scrollOffset, contentHeight - getHeight2(), getWidth2() - 4, 1, getHeight2() - 2);
        }
    }

    public final void removeItem(int index)
    {
        if (index < 0 || index >= getItemCount())
        {
            return;
        }

        Item item = (Item)items.elementAt(index);
        items.removeElementAt(index);

        if (item == null)
        {
            return;
        }

        // Uses the height the item stored at its last draw. When the removed item sits above the
        // selection, the selection index drops by one and the view scrolls back by that height,
        // never below zero.
        contentHeight -= item.getHeight3();

        if (index < selectedIndex)
        {
            selectedIndex--;
            scrollOffset -= item.getHeight3();

            if (scrollOffset < 0)
            {
                scrollOffset = 0;
            }
        }

        // Clamping keeps selectedIndex inside the list, and an emptied list ends at index 0.
        if (selectedIndex >= getItemCount())
        {
            selectedIndex = getItemCount() - 1;
        }

        if (selectedIndex < 0)
        {
            selectedIndex = 0;
        }

        refresh();
    }

    public void commandAction(Command cmd, Displayable disp)
    {}

    public final int getItemCount()
    {
        return items.size();
    }

    public final void addItem(Item item)
    {
        if (item == null)
        {
            return;
        }

        // Lets the item call back into this list, as CheckBoxItem.reset does to refresh.
        item.style = this;

        items.addElement(item);
    }

    public final Item getItem(int index)
    {
        return (Item)items.elementAt(index);
    }

    public final void onAttach(ScreenManager d)
    {
        if (d != null)
        {
            width = ((Displayable)d).getWidth();
            height = ((Displayable)d).getHeight();
            margin = 5;
            // Item spacing depends on this bold font height, so the extra gap stays at 4 pixels
            // until a manager is attached.
            lineHeight = boldFont.getHeight();
        }
    }

    public void onKey(int keyCode)
    {
        int gameAction = ((Canvas)manager).getGameAction(keyCode);
        switch(gameAction)
        {
            case Canvas.FIRE:

                Item item = null;
                if (selectedIndex < 0 || selectedIndex >= items.size())
                {
                    break;
                }

                item = (Item)items.elementAt(selectedIndex);
                if (item == null)
                {
                    break;
                }

                // For a CheckBoxItem this toggles its checked state.
                item.reset();
                break;
            case Canvas.UP:
                if (contentHeight > scrollOffset)
                {
                    // Scrolls up by lineHeight - 2. The selection moves up one item once the
                    // offset drops below the selected item's top from the last paint, and both
                    // values are then clamped at 0.
                    scrollOffset -= lineHeight - 2;
                }

                if (scrollOffset < selectedTop)
                {
                    selectedIndex--;
                }

                if (selectedIndex < 0)
                {
                    selectedIndex = 0;
                }

                if (scrollOffset <= 0)
                {
                    scrollOffset = 0;
                }

                refresh();
                break;
            case Canvas.DOWN:

                DebugLog.log("\nSELECTED: " + selectedIndex + " <" + selectedBottom + "> - <" + (scrollOffset + getHeight2()) + ">\n");

                if (contentHeight > getHeight2())
                {
                    boolean incremented = false;
                    // Holds exactly when scrollOffset exceeds selectedBottom, since the screen
                    // height cancels on both sides.
                    if (scrollOffset + getHeight2() > selectedBottom + getHeight2())
                    {
                        incremented = true;
                    }

                    // Once the view is scrolled past the end and the selected item is visible, the
                    // selection advances instead of scrolling; otherwise the view scrolls down by
                    // lineHeight + 2.
                    if (scrollOffset + getHeight2() - lineHeight >= contentHeight + 4 && selectedBottom <= scrollOffset + getHeight2())
                    {
                        incremented = true;
                    }
                    else
                    {
                        scrollOffset += lineHeight + 2;
                    }

                    if (incremented)
                    {
                        selectedIndex++;
                    }
                }
                else
                {
                    // Content that fits on the screen never scrolls, so each DOWN simply selects
                    // the next item.
                    selectedIndex++;
                }

                if (selectedIndex >= items.size())
                {
                    // Keeps the index on the last item, or at 0 for an empty list.
                    selectedIndex = Math.max(items.size() - 1, 0);
                }

                refresh();
                break;
            default:
                break;
        }
    }

    public final void reset()
    {
        selectedIndex = 0;
        scrollOffset = 0;
        refresh();
    }

    public String toString()
    {
        TextItem x = null;
        // Returns the selected item's text, read as a TextItem. It returns an empty string when
        // the index is past the end or the text is null.
        if (selectedIndex < items.size() && (x = (TextItem)getItem(selectedIndex)) != null)
        {
            if (x.text != null)
            {
                return x.text;
            }

            return "";
        }

        return "";
    }
}

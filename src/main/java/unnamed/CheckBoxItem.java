/*
 * Draws a labelled check box: an optional bold title, a square sized to the medium font height,
 * and wrapped text to its right. When checked, the square shows checkImage or, without one, a
 * green fill. draw returns only the wrapped text height and stores the full height in itemHeight,
 * which getHeight3 hands to ItemList.removeItem. reset flips checked and refreshes the owning
 * screen that ItemList.addItem stored in style.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBoxItem extends Item
{
    public String title,
                  text;
    public boolean checked = false;
    public int itemHeight = 0;

    public Image checkImage = null;

    public final int getHeight3()
    {
        return itemHeight;
    }

    public CheckBoxItem()
    {
        super();

        title = null;
        checked = false;
    }

    public CheckBoxItem(String t, String txt)
    {
        this(t, txt, false);
    }

    private CheckBoxItem(String t, String txt, boolean c)
    {
        super();
        title = t;
        text = txt;
        checked = c;
    }

    public final int draw(Graphics g, int x, int y, int w)
    {
        int h = 0;
        int cy = y;
        // The box is inset 2 pixels: with x = 5 and a 16-pixel font it starts at 7, and the text
        // starts at 7 + 4 + 16 = 27.
        int cx = x + 2;

        // Draw Title
        g.setColor(0x00467F);
        g.setFont(UiUtils.boldFont);
        if (title != null)
        {
            g.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
            cy += UiUtils.boldFont.getHeight() + 2;
        }

        // Draw checkbutton outline
        g.setFont(UiUtils.mediumFont);

        int eh = g.getFont().getHeight();

        g.setColor(0xEEEEEE);
        g.fillRect(cx, cy, eh, eh);

        g.setColor(0xBbbbbb);
        g.drawRect(cx, cy, eh, eh);
        g.fillRect(cx + 2, cy + 2, eh - 3, eh - 3);

        if (checked)
        {
            if (checkImage != null)
            {
                g.drawImage(checkImage, cx + (eh / 2), cy + (eh / 2) - 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            else
            {
                g.setColor(0x22EE22);
                g.fillRect(cx + 2, cy + 2, eh - 3, eh - 3);
            }

        }

        g.setColor(0x00467F);
        if (text != null)
        {
            h += TextWrapper.wrappedTextHeight(g, text, cx + 4 + eh, cy, w - 15);
        }

        if (focused)
        {
            // red box for focused item
            g.setColor(0xff0000);
            g.drawRect(x, cy - 3, w - 11, h + 5);
        }

        // Adds one font row plus padding to the text height, e.g. 30 + 16 + 6 = 52, so removeItem
        // can subtract what this item occupied.
        itemHeight = h + g.getFont().getHeight() + 6;
        return h;
    }

    public final void reset()
    {
        checked = !checked;

        if (style != null)
        {
            ((BaseScreen)style).refresh();
        }
    }
}

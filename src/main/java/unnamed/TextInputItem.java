/*
 * Paints a progress panel inside the bottom frame: a bold title, a message, a progress bar and
 * then value, stacked in rows whose offsets grow with the bold font height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextInputItem extends ProgressScreen
{
    /**
     * Starts empty, so the last row draws an empty string until a value is set.
     */
    public String value = "";

    public TextInputItem()
    {
    }

    public final void paintContent(Graphics g, int left, int top, int width, int height)
    {
            // Render the entire progressScreen
    UiUtils.drawBottomFrame(g, left, top, width, height);
    g.setColor(0x00467F);
    g.setFont(UiUtils.boldFont);
    g.drawString(title, left + 5, top + 5, Graphics.TOP | Graphics.LEFT);
    g.setFont(UiUtils.mediumFont);
    g.drawString(message, left + 5, top + 10 + UiUtils.boldFont.getHeight(), Graphics.TOP | Graphics.LEFT);

    drawProgressBar(g, left + 5, top + 14 + (UiUtils.boldFont.getHeight() * 2), width - 10, UiUtils.boldFont.getHeight() + 2,
                    0xFFFFFF, 0x1111EE, 0x000000);
    g.setColor(0x00467F);
    g.drawString(value, left + 5, top + 18 + (UiUtils.boldFont.getHeight() * 3), Graphics.TOP | Graphics.LEFT);
}
}

/*
 * Paints one line of text centred at the top in white with the title font, and reports the height
 * used, which stays 0 until the first paint.
 */
package unnamed;

import com.dalritia.AppUtils;

import javax.microedition.lcdui.Graphics;

public final class LabelItem extends Widget {
    private int lineHeight = 0;
    private String text = "";

    public LabelItem() {
        this.setHeight(0);
    }

    public LabelItem(String text) {
        this();
        this.text = text;
    }

    public final int getPaintedHeight() {
        return this.lineHeight;
    }

    public final int paint(Graphics graphics, int clipX, int y, int clipW, int clipH) {
        graphics.setFont(AppUtils.titleFont);
        graphics.setColor(16777215);
        graphics.drawString(this.text, clipW / 2, 2 + y, 17);
        // The used height is the font height plus 2 pixels above and below; anchor 17 is
        // HCENTER|TOP.
        this.lineHeight = graphics.getFont().getHeight() + 4;
        return this.lineHeight;
    }

    public final void activate() {}
}

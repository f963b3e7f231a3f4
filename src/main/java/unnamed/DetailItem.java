package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Detail item showing a title, a subtitle, a progress bar and a caption.
**/
public final class DetailItem extends ProgressIndicator {
  public String caption = "";

  /**
   * Paint this detail item within the given bounds.
   * @param g Graphics context.
   * @param x Left-most corner of our bounds.
   * @param y Top-most corner of our bounds.
   * @param width Width of our available bounding rectangle.
   * @param height Height of our available bounding rectangle.
   */
  public final void paintIn(Graphics g, int x, int y, int width, int height) {
    // Rows are stacked by boldFont height h. With h = 16: the title is at y+5, the subtitle at
    // y+26, the bar at y+46 with height 18, and the caption at y+66.
    UiHelper.drawBottomBar(g, x, y, width, height);
    g.setColor(0x467f);
    g.setFont(UiHelper.boldFont);
    g.drawString(title, x + 5, y + 5, Graphics.TOP | Graphics.LEFT);
    g.setFont(UiHelper.mediumFont);
    g.drawString(subtitle, x + 5, y + 10 + UiHelper.boldFont.getHeight(), Graphics.TOP | Graphics.LEFT);

    // Paint the progress bar.
    super.drawBar(g, x + 5, y + 14 + UiHelper.boldFont.getHeight() * 2,
                  width - 10, UiHelper.boldFont.getHeight() + 2,
                  0xffffff, 0x1111ee, 0x000000);

    // Paint the caption.
    g.setColor(0x467f);
    g.drawString(caption, x + 5, y + 18 + UiHelper.boldFont.getHeight() * 3, Graphics.TOP | Graphics.LEFT);
  }

}

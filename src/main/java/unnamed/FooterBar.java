/*
 * Draws the bottom command bar of a PageCanvas, showing the active CommandSet's extra label
 * centred and its left and right labels at the edges. setDisplay must run before paint, because it
 * sizes the bar and sets footerY and footerLastLine, which paint relies on. paint frames the strip
 * with the shared GraphicsUtil bar_top image and its mirror, then draws the labels.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.dalritia.AppUtils;
import com.dalritia.DebugLog;

public final class FooterBar extends Screen
{
  private Font sideFont;
  private Font titleFont;
  private int backgroundColor;
  private int borderColor;
  private int textColor;
  private Image barImage;
  /**
   * Both stay -1 until setDisplay has a display; paint then uses them as the bar's top row and the
   * labels' baseline.
   */
  private int footerY;
  private int footerLastLine;

  public FooterBar()
  {
    this.sideFont = AppUtils.headingFont;
    this.titleFont = AppUtils.monoFont;
    // Packed 0xRRGGBB values, as Graphics.setColor takes them.
    this.backgroundColor = 16777215;
    this.borderColor = 11059420;
    this.textColor = 18047;
    this.barImage = null;

    this.footerY = -1;
    this.footerLastLine = -1;
  }

  public final void setDisplay(PageCanvas display) {
    super.setDisplay(display);
    // One font height plus 2 pixels; e.g. a 14-pixel font and a 320-pixel display give height 16,
    // footerY 304 and footerLastLine 319.
    setHeight(this.titleFont.getHeight() + 2);

    if (getDisplay() != null) {
      setWidth(getDisplay().getWidth());

      this.footerY = (getDisplay().getHeight() - getHeight());
      this.footerLastLine = (getDisplay().getHeight() - 1);
      DebugLog.log("footerPosition:" + this.footerY);
    }

    Image topImage = null;
    Image cornerImage = null;
    Image sideImage = null;

    // Half the width plus one, matching the half-bar-then-mirror layout paint uses.
    this.barImage = Image.createImage(getWidth() / 2 + 1, getHeight());

    Graphics barGraphics = this.barImage.getGraphics();
    try
    {
      topImage = Image.createImage("/bar_top.png");
    } catch (Exception e) { DebugLog.log("e1"); e.printStackTrace(); }
    try
    {
      cornerImage = Image.createImage("/bar_top_corner.png");
    } catch (Exception e) { DebugLog.log("e2"); }
    try
    {
      sideImage = Image.createImage("/bar_side.png");
    } catch (Exception e) { DebugLog.log("e3");
    }
    // Counts whole tiles after the corner; e.g. width 121, corner 10 and tile 8 give 13 tiles,
    // with the remainder covered by the right-anchored tile drawn below.
    int topTiles = (barGraphics.getClipWidth() - cornerImage.getWidth()) / topImage.getWidth();
    int sideTiles = (barGraphics.getClipHeight() - cornerImage.getHeight()) / sideImage.getHeight();

    barGraphics.setColor(this.backgroundColor);
    barGraphics.fillRect(0, 0, getWidth(), getHeight());

    int cornerWidth = cornerImage.getWidth();
    int cornerHeight = cornerImage.getHeight();

    for (int tile = 0; tile < topTiles; tile++) {
      barGraphics.drawImage(topImage, cornerWidth + tile * topImage.getWidth(), 0, 20);
    }

    // Anchor 24 is TOP|RIGHT, so this tile ends exactly at the right edge.
    barGraphics.drawRegion(topImage, 0, 0, topImage.getWidth(), topImage.getHeight(), Sprite.TRANS_NONE, barGraphics.getClipWidth(), 0, 24);

    // One extra tile covers any partial remainder below the last whole tile.
    for (int tile = 0; tile < sideTiles + 1; tile++) {
      barGraphics.drawImage(sideImage, 0, cornerHeight + tile * sideImage.getHeight(), 20);
    }

    // Drawn last so the corner sits over the first top and side tiles.
    barGraphics.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), Sprite.TRANS_NONE, 0, 0, 20);
  }

  public final void paint(Graphics graphics) {
    if (getDisplay() == null) {
      return;
    }
    // Clears the bar area so labels from earlier frames disappear.
    graphics.setColor(16777215);
    graphics.fillRect(0, this.footerY, getWidth(), getHeight());

    int top = this.footerY;
    int width = getWidth();
    int height = getHeight();
    int left = 0;
    int savedColor = graphics.getColor();

    if (GraphicsUtil.bar_top == null) {
      // Loads the shared bar images once, at the first paint.
      GraphicsUtil.loadBarImages(width);
    }
    // Left half drawn as is. The right half is mirrored and anchored TOP|RIGHT at
    // the right edge.
    graphics.drawRegion(GraphicsUtil.bar_top, 0, 0, GraphicsUtil.bar_top.getWidth(), GraphicsUtil.bar_top.getHeight(), Sprite.TRANS_NONE, 0, top, 20);

    graphics.drawRegion(GraphicsUtil.bar_top, 0, 0, GraphicsUtil.bar_top.getWidth(), GraphicsUtil.bar_top.getHeight(), Sprite.TRANS_MIRROR, left + width, top, 24);

    graphics.setColor(7307938);

    // Vertical edges start below the bar_top image and run to the bar's bottom.
    graphics.drawLine(left, top + GraphicsUtil.bar_top.getHeight(), left, top + height);
    graphics.drawLine(left + width - 1, top + GraphicsUtil.bar_top.getHeight(), left + width - 1, top + height);

    graphics.setColor(savedColor);

    // Flat fill with a top border line, used when no bar image was built.
    if (this.barImage == null) {
      graphics.setColor(this.backgroundColor);
      graphics.fillRect(0, this.footerY, getWidth(), getHeight());

      graphics.setColor(this.textColor);
      graphics.setFont(this.sideFont);

      graphics.setColor(this.borderColor);
      graphics.drawLine(0, this.footerY, getWidth(), this.footerY);
    }

    graphics.setColor(this.textColor);
    graphics.setFont(this.titleFont);

    CommandSet commandSet = getDisplay().getActiveMenu();
    if (commandSet != null) {
      if (commandSet.getExtraCommand() != null) {
        // Anchor 33 is BOTTOM|HCENTER; the left and right labels use 36 (BOTTOM|LEFT) and 40
        // (BOTTOM|RIGHT) with a 2-pixel margin, all on footerLastLine.
        graphics.drawString(commandSet.getExtraCommand().getLabel(), getWidth() / 2, this.footerLastLine, 33);
      }
      // The side labels use the heading font, while the centred label uses the mono title font.
      graphics.setFont(this.sideFont);

      if (commandSet.getLeftCommand() != null) {
        graphics.drawString(commandSet.getLeftCommand().getLabel(), 2, this.footerLastLine, 36);
      }

      if (commandSet.getRightCommand() != null)
        graphics.drawString(commandSet.getRightCommand().getLabel(), getWidth() - 2, this.footerLastLine, 40);
    }
  }

  // The bar paints itself over the whole canvas in paint, and takes no keys.
  public final void onAttach(PageCanvas display) { }

  public final void onKey(int keyCode) { }

  public final void paintContent(Graphics g, int x, int y, int w, int h) { }
}

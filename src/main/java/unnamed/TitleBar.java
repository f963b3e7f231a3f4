/*
 * Draws the soft-key bar: a cleared strip with a header frame, plus the labels of the current
 * menu's select, cancel and extra commands placed centre, left and right. setManager has to come
 * first, because buildBackground derives the bar's height from the bold font, its width from the
 * manager's display, and both y positions from manager.repaintFromSelection(). Until a manager is
 * set, paint does nothing. buildBackground also renders barImage, half the width plus one pixel,
 * by tiling three PNG resources along the top and left edges under a corner piece.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleBar extends SoftKeyBar
{
    public Font smallFont = Font.getFont((int)Font.FACE_SYSTEM, (int)Font.STYLE_PLAIN, (int)Font.SIZE_MEDIUM);
    public Font boldFont = Font.getFont((int)Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public int backgroundColor = 0xFFFFFF,
               lineColor = 0xA8C0DC,
               textColor = 0x00467F;

    public Image barImage = null;

    /**
     * Both stay -1 until buildBackground runs with a manager. selectY is the top of the strip and
     * softKeysY the bottom anchor of the labels.
     */
    private int selectY = -1,
                softKeysY = -1;

    public TitleBar()
    {
        super();
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public final void setManager(ScreenManager manager)
    {
        super.setManager(manager);
        buildBackground();
    }

    private void buildBackground()
    {
        height = boldFont.getHeight() + 2;

        if (manager != null)
        {
            width = ((Displayable)manager).getWidth();
            selectY = manager.repaintFromSelection() - getHeight2();
            softKeysY = manager.repaintFromSelection() - 1;
        }

        barImage = Image.createImage(getWidth2() / 2 + 1, getHeight2());
        Image bgTop = null,
              bgCorner = null,
              bgSide = null;

        Graphics g = barImage.getGraphics();

        try
        {
            bgTop = Image.createImage("/bar_top.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            bgCorner = Image.createImage("/bar_top_corner.png");
        }
        catch (Exception e)
        {
        }

        try
        {
            bgSide = Image.createImage("/bar_side.png");
        }
        catch (Exception e)
        {
        }

        // A new mutable image's clip covers all of it. With a 121-pixel image, a 10-pixel corner
        // and 8-pixel top tiles, this gives (121 - 10) / 8 = 13 tiles from x = 10 to 114.
        int numTopFrames = (g.getClipWidth() - bgCorner.getWidth()) / bgTop.getWidth();
        int numSideFrames = (g.getClipHeight() - bgCorner.getHeight()) / bgSide.getHeight();

        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth2(), getHeight2());

        int skip = 0;

        skip = bgCorner.getWidth();
        int rowH = bgCorner.getHeight();

        int i;
        // top border
        for (i = 0; i < numTopFrames; i++)
        {
            g.drawImage(bgTop, skip + i * bgTop.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        // remainder stub

        g.drawRegion(bgTop, 0, 0, bgTop.getWidth(), bgTop.getHeight(), 0, g.getClipWidth(),
                     0, Graphics.TOP | Graphics.RIGHT);
        // left border
        for (i = 0; i < numSideFrames + 1; i++)
        {
            // Side tiles start below the corner, and one extra tile covers the leftover height
            // that the integer division drops.
            g.drawImage(bgSide, 0, rowH + i * bgSide.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        // draw top left corner
        g.drawRegion(bgCorner, 0, 0, bgCorner.getWidth(), bgCorner.getHeight(), 0, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void paint(Graphics g)
    {
        if (manager == null)
        {
            return;
        }

        // First clear the top bar
        g.setColor(0xFFFFFF);
        g.fillRect(0, selectY, getWidth2(), getHeight2());

        UiUtils.drawHeaderFrame(g, 0, selectY, getWidth2(), getHeight2());

        // Without barImage, the strip is refilled with backgroundColor and gets a lineColor rule
        // along its top edge.
        if (barImage == null)
        {
            g.setColor(backgroundColor);
            g.fillRect(0, selectY, getWidth2(), getHeight2());
            g.setColor(textColor);
            g.setFont(smallFont);
            g.setColor(lineColor);
            g.drawLine(0, selectY, getWidth2(), selectY);
        }

        // Set font to bold for soft key titles
        g.setColor(textColor);
        g.setFont(boldFont);

        CommandList menu = null;
        if ((menu = manager.getCurrentMenu()) == null)
        {
            return;
        }

        if (menu.getSelectCommand() != null)
        {
            // Labels hang from softKeysY: select in bold at the centre, and cancel and extra in
            // smallFont 2 pixels in from each edge.
            g.drawString(menu.getSelectCommand().getLabel(), getWidth2() / 2, softKeysY, Graphics.HCENTER | Graphics.BOTTOM);
        }

        g.setFont(smallFont);

        if (menu.getCancelCommand() != null)
        {
            g.drawString(menu.getCancelCommand().getLabel(), 2, softKeysY, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (menu.getExtraCommand() != null)
        {
            g.drawString(menu.getExtraCommand().getLabel(), getWidth2() - 2, softKeysY, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}

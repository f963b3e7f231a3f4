/*
 * Shows a splash header made of a frame, a logo, a title image and a text label. The constructor
 * picks the title font and derives the height from it. onAttach, called with the ScreenManager,
 * may change the font, takes the width from the display, loads the images and renders a tiled bar
 * border into an off-screen buffer. paintContent then draws the shared UiUtils frame and places
 * the logo, title image and label relative to the logo's width, so onAttach must have loaded logo
 * and titleImage before the first paint. setTitle replaces the label shown on the next paint.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SplashScreen extends BaseScreen
{
    public Font titleFont = null;
    /**
     * Colours are 0xRRGGBB values; background fills the buffer and foreground is the text colour
     * set in paintContent.
     */
    public int background = 0xFFFFFF; // Bg Color
    public int foreground = 0x00467F; // Fg Color
    
    public Image logo = null;
    public Image titleImage = null;
    /**
     * Off-screen image half the screen width plus one pixel wide, filled by onAttach with the
     * tiled border.
     */
    public Image buffer = null;
    
    public String label;
    
    public SplashScreen(String label)
    {
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.label = label;
        // Height holds two text lines, each the font height plus 2 px of padding, plus 2 px more;
        // for example, a 16 px font gives 2*(16+2)+2 = 38.
        height = 2*(titleFont.getHeight() + 2)+2;
    }
    
    /**
     * The splash screen takes no key input, so key codes are ignored.
     */
    public final void onKey(int code) { }

    public final void onAttach(ScreenManager sm)
    {
        // Above 280 the medium bold font is set and the height is recomputed with the same
        // formula, so the frame still fits the text.
        if (sm.repaintFromSelection() > 280)
        {
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            height = 2*(titleFont.getHeight() + 2)+2;
        }
        // The screen width comes from the attached display and is read before the buffer below is
        // created.
        width = ((Displayable)manager).getWidth();

        buffer = Image.createImage(getWidth2()/2+1, getHeight2());

        Graphics g = buffer.getGraphics();

        try
        {
            // A failed image load is printed and leaves the field null; paintContent reads the
            // logo's width, so it needs this image.
            logo = Image.createImage("/scanrlogo.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            titleImage = Image.createImage("/scanrtext.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    
        Image barSide = null;
        Image barTop = null;
        Image barTopFlip = null;
        Image barTopCorner = null;
        Image barBottomCorner = null;

        try
        {
            barSide = Image.createImage("/bar_side.png");
        }
        catch (Exception ex2)
        {
            ex2.printStackTrace();
        }
        
        try
        {
            barTop = Image.createImage("/bar_top.png");
            // The bottom edge uses the top tile rotated 180 degrees, made once here instead of on
            // every draw.
            barTopFlip = Image.createImage(barTop, 0, 0, barTop.getWidth(), barTop.getHeight(), Sprite.TRANS_ROT180);
        }
        catch (Exception ex2)
        {
            ex2.printStackTrace();
        }
        
        try
        {
            // A missing top corner is dropped without a trace, unlike the other images, and still
            // stops the drawing below.
            barTopCorner = Image.createImage("/bar_top_corner.png");
        }
        catch (Exception ex2)
        {
        }
        
        try
        {
            barBottomCorner = Image.createImage("/bar_bottom_corner.png");
        }
        catch (Exception ex2)
        {
            ex2.printStackTrace();
        }
        
        // Without the top or side tile, or a corner, nothing is drawn into the buffer.
        if (barTop == null) return;
        if (barSide == null) return;
        if (barTopCorner == null || barBottomCorner == null) return;
    
        // These are counts of whole tiles that fit between the corners; for example, a 121 px
        // clip, a 10 px corner and an 8 px tile give (121-10)/8 = 13 top tiles.
        int ww = (g.getClipWidth() - barTopCorner.getWidth()) / barTop.getWidth();
        int hh = (g.getClipHeight() - barTopCorner.getHeight() - barBottomCorner.getHeight()) / barSide.getHeight();

        // Draw the titlebar...
        g.setColor(background);
        // The whole buffer is cleared to the background colour before tiling.
        g.fillRect(0, 0, getWidth2(), getHeight2());
        
        int x = barTopCorner.getWidth();
        int y = barTopCorner.getHeight();
        
        for (int r = 0; r < ww; r++)
        {
            g.drawImage(barTop, x+r*barTop.getWidth(), 0, 
                        Graphics.TOP | Graphics.LEFT);

            g.drawImage(barTopFlip, x+r*barTop.getWidth(), getHeight2(), 
                        Graphics.BOTTOM | Graphics.LEFT);
        }

        // One extra tile, right-aligned to the clip edge, covers the gap the integer division
        // leaves after the last whole tile; the next call does the same on the bottom edge,
        // rotated.
        g.drawRegion(barTop, 0, 0, barTop.getWidth(), barTop.getHeight(),
                     Sprite.TRANS_NONE, g.getClipWidth(), 
                     0, Graphics.TOP | Graphics.RIGHT);

        g.drawRegion(barTop, 0, 0, barTop.getWidth(), barTop.getHeight(),
                     Sprite.TRANS_ROT180, g.getClipWidth(), 
                     getHeight2(), Graphics.BOTTOM | Graphics.RIGHT);

        // Left side tiles start below the top corner; the region drawn after the loop pins one
        // more tile just above the bottom corner.
        for (int r = 0; r < hh; r++)
        {
            g.drawImage(barSide, 0, y+r*barSide.getHeight(), 
                        Graphics.TOP | Graphics.LEFT);
        }

        // Last side segment above the bottom corner
        g.drawRegion(barSide, 
                     0, 
                     0, 
                     barSide.getWidth(), 
                     barSide.getHeight(), 
                     Sprite.TRANS_NONE, 
                     0,
                     g.getClipHeight() - barBottomCorner.getHeight(), 
                     Graphics.BOTTOM | Graphics.LEFT);

        // Corners are drawn last so they cover the tile ends; the right-hand ones are mirrored and
        // anchored at the right edge.
        g.drawRegion(barTopCorner, 0, 0, 
                     barTopCorner.getWidth(), barTopCorner.getHeight(), 
                     Sprite.TRANS_NONE, 0,
                     0, Graphics.TOP | Graphics.LEFT);

        g.drawRegion(barTopCorner, 0, 0, 
                     barTopCorner.getWidth(), barTopCorner.getHeight(), 
                     Sprite.TRANS_MIRROR, 
                     getWidth2(), 0, Graphics.TOP | Graphics.RIGHT);

        g.drawRegion(barBottomCorner, 0, 0, 
                     barBottomCorner.getWidth(), barBottomCorner.getHeight(), 
                     Sprite.TRANS_NONE, 0,
                     g.getClipHeight(), Graphics.BOTTOM | Graphics.LEFT);

        g.drawRegion(barBottomCorner, 0, 0, 
                     barBottomCorner.getWidth(), barBottomCorner.getHeight(), 
                     Sprite.TRANS_MIRROR, 
                     getWidth2(), getHeight2(), 
                     Graphics.BOTTOM | Graphics.RIGHT);
    }  

    public final void setTitle(String title)
    {
        this.label = title;
    }
    
    public final void paintContent(Graphics g, int x, int y, int w, int h)
    {
        // The frame always starts at 0,0 and spans the screen's full size, so it covers everything
        // painted before.
        UiUtils.drawTopFrame(g, 0, 0, getWidth2(), getHeight2());

        g.setColor(foreground);
        g.setFont(titleFont);
        g.setColor(foreground);
        // The logo is centred at mid-height in a column 5 px from the left; the title image and
        // the label start to its right, 8 and 12 px past its width.
        g.drawImage(logo, logo.getWidth()/2+5, getHeight2()/2,
                    Graphics.VCENTER | Graphics.HCENTER);

        g.drawImage(titleImage, logo.getWidth() + 8, 3, 
                    Graphics.TOP | Graphics.LEFT);


        g.setColor(0x7AC142);
        g.drawString(label, logo.getWidth() + 12, 
                     getHeight2() - 1, 
                     Graphics.BOTTOM | Graphics.LEFT);


        g.setColor(0x6F82A2);
        // A one-pixel line runs along the top edge in the frame's side-line colour.
        g.drawLine(0, 0, getWidth2(), 0);
    }
}

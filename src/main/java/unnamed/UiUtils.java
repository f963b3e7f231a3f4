/*
 * Shared drawing helpers, fonts and commands used by the screens. drawTopFrame, drawBottomFrame
 * and drawHeaderFrame paint a white box with bar images along its edges. On first use each one
 * builds two cached half-width bar images through buildBars, then draws each half twice: once as
 * it is from the left edge and once mirrored from the right, so the halves meet in the middle.
 * split reduces a set of delimiter characters to one by replacing the rest with the first, and
 * splitByChar then cuts the string. loadBackground picks a background image by the small font's
 * height.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Provides methods and commands common to all canvases.
 */
public final class UiUtils
{
    /**
     * Left halves of the top and bottom bars; buildBars creates them once, and every frame then
     * shares them whatever width later calls pass.
     */
    private static Image topBarImage = null;
    private static Image bottomBarImage = null;

    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, 
                                           Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
                                           Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, 
                                           Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Commands are created once. In MIDP a lower priority value ranks higher, so back, cancel and
     * OK (0) come before exit (1), about (10) and log (13).
     */
    public static Command backCommand = new Command(Resources.get("C_BACK"), 
                                                    Command.BACK, 
                                                    0);
    public static Command exitCommand = new Command(Resources.get("C_EXIT"), 
                                                    Command.EXIT, 
                                                    1);
    public static Command logCommand = new Command("*"+Resources.get("C_LOG"), 
                               Command.ITEM, 
                               13);

    public static Command aboutCommand = new Command(Resources.get("C_ABOUT"), 
                                                     Command.ITEM, 
                                                     10);
    public static Command cancelCommand = new Command(Resources.get("C_CANCEL"), 
                                                      Command.BACK, 
                                                      0);
    public static Command okCommand = new Command(Resources.get("C_OK"), 
                                                  Command.ITEM, 
                                                  0);

    private UiUtils() { }

    public static Image loadBackground()
    {
        Image bgImg = null;
        try
        {
            // Fonts 16 px high or less get the wide background and taller ones get the big one; a
            // failed load is printed and null is returned.
            if (UiUtils.smallFont.getHeight() <= 16)
            {
                System.out.println("loading dalritia_bg_wide.png");
                bgImg = Image.createImage("/dalritia_bg_wide.png");
            }
            else
            {
                System.out.println("loading dalritia_big_bg.png");
                bgImg = Image.createImage("/dalritia_big_bg_wide.png");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return bgImg;
    }

    /**
     * Splits the string at each occurrence of delim.
     */
    private static String[] splitByChar(String string, char delim)
    {
        System.out.println("Tokenize");

        String[] tokens;

        // Delimiters are counted first so the array has exactly one slot more than there are
        // delimiters; an empty string gives one empty token.
        int num = 0;
        for (int i = 0; i < string.length(); i++)
        {
            if (string.charAt(i) == delim)
            {
                num++;
            }
        }
        tokens = new String[num+1];
        int index = 0;

        for (int i = 0; i < num; i++)
        {
            // Each token runs from index up to the next delimiter, so adjacent delimiters give
            // empty tokens; for example, "a,,b" splits into "a", "", "b".
            tokens[i] = string.substring(index, string.indexOf(delim, index));
            System.out.println("TOKEN: "+tokens[i]);
            index = string.indexOf(delim, index);
            index++;
        }
        // The last token is the text after the last delimiter, and it is empty when the string
        // ends with one.
        tokens[num] = string.substring(index);
        System.out.println("TOKEN2 :"+tokens[num]);

        return tokens;
    } //splitByChar(String, char)

    /**
     * Splits the string at any of the characters in sDel.
     */
    public static String[] split(String str, String sDel)
    {
        // Null input yields null, and an empty delimiter set yields the whole string as a single
        // token.
        if (sDel == null || str == null)
        {
            return null;
        }
        if (sDel.length() == 0)
        {
            String[] r;
            r = new String[1];
            r[0] = str;
            return r;
        }

        // The first delimiter is kept and every other one is replaced by it; for example,
        // split("a;b,c", ",;") turns the text into "a,b,c" and returns "a", "b", "c".
        char delim = ',';
        for (int i = 0; i < sDel.length(); i++)
        {
            if (i == 0)
            {
                delim = sDel.charAt(i);
            }
            else
            {
                str = str.replace(sDel.charAt(i), delim);
            }
        }
        
        return splitByChar(str, delim);
    } //split(String, String)
    /**
     * Renders the left half of each bar: the corner at the left, then top tiles, which are rotated
     * 180 degrees for the bottom bar. It needs all three images, since their sizes are used
     * directly.
     */
    private static void buildBars(int width)
    {
        Image barTop = null;
        Image barTopCorner = null;
        Image barBottomCorner = null;

        try
        {
            barTop = Image.createImage("/bar_top.png");
        }
        catch (Exception ex2)
        {
            ex2.printStackTrace();
        }
            
        try
        {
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

        // The extra pixel makes the two mirrored halves overlap so that no gap appears; for
        // example, width 241 gives halves of 121 px that together cover 242 px.
        topBarImage = Image.createImage(width/2+1, barTopCorner.getHeight());
        bottomBarImage = Image.createImage(width/2+1, barBottomCorner.getHeight());

        Graphics topBarGraphics = topBarImage.getGraphics();
        Graphics bottomBarGraphics = bottomBarImage.getGraphics();
        int ww = (topBarGraphics.getClipWidth() - barTopCorner.getWidth()) / barTop.getWidth();
        
        // Draw the titlebar...
        topBarGraphics.setColor(0xFFFFFF);
        bottomBarGraphics.setColor(0xFFFFFF);

        topBarGraphics.fillRect(0, 0, topBarGraphics.getClipWidth(), 
                                topBarGraphics.getClipHeight());

        bottomBarGraphics.fillRect(0, 0, bottomBarGraphics.getClipWidth(), 
                                bottomBarGraphics.getClipHeight());

        int x = barTopCorner.getWidth();
        
        // The loop runs one tile past the whole-tile count to fill the partial tile at the end,
        // and the image's clip cuts off the overhang. For example, width 240 gives a 121 px image;
        // with a 10 px corner and an 8 px tile, ww is 13, so 14 tiles reach x = 122.
        for (int r = 0; r < ww+1; r++)
        {
            topBarGraphics.drawImage(barTop, x+r*barTop.getWidth(), 0, 
                        Graphics.TOP | Graphics.LEFT);

            bottomBarGraphics.drawRegion(barTop, 0, 0, 
                                         barTop.getWidth(), barTop.getHeight(), 
                                         Sprite.TRANS_ROT180, 
                                         x+r*barTop.getWidth(),
                                         bottomBarGraphics.getClipHeight(), 
                                         Graphics.BOTTOM | Graphics.LEFT);
        }

        // Corners are drawn after the tiles so they sit on top at the outer edge.
        topBarGraphics.drawImage(barTopCorner, 0, 0, Graphics.TOP | Graphics.LEFT);
        bottomBarGraphics.drawImage(barBottomCorner, 0, bottomBarGraphics.getClipHeight(), 
                                    Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void drawTopFrame(Graphics g, int x, int y, int width, int height)
    {
        // The caller's colour is saved here and restored at the end, so the frame leaves it
        // unchanged.
        int oldColor = g.getColor();
        
        if (topBarImage == null)
        {
            buildBars(width);
        }

        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);


        g.drawRegion(topBarImage, 0, 0, 
                     topBarImage.getWidth(), topBarImage.getHeight(), 
                     Sprite.TRANS_NONE, 
                     x, y, 
                     Graphics.TOP | Graphics.LEFT);

        // A mirrored copy anchored at the right edge forms the right half of the bar.
        g.drawRegion(topBarImage, 0, 0, 
                     topBarImage.getWidth(), topBarImage.getHeight(), 
                     Sprite.TRANS_MIRROR, 
                     x + width, y, 
                     Graphics.TOP | Graphics.RIGHT);

        // The bottom bar halves are anchored at y + height, so they extend upward from the box's
        // lower edge.
        g.drawRegion(bottomBarImage, 0, 0, 
                     topBarImage.getWidth(), bottomBarImage.getHeight(), 
                     Sprite.TRANS_NONE, 
                     x, y + height, 
                     Graphics.BOTTOM | Graphics.LEFT);

        g.drawRegion(bottomBarImage, 0, 0, 
                     topBarImage.getWidth(), bottomBarImage.getHeight(), 
                     Sprite.TRANS_MIRROR, 
                     x + width, y + height, 
                     Graphics.BOTTOM | Graphics.RIGHT);

        g.setColor(0x6F82A2);
        // Side lines fill the gap between the top and bottom bars; the right one sits at x + width
        // - 1, the last pixel column inside the box.
        g.drawLine(x, y + topBarImage.getHeight(), 
                   x, y + height - bottomBarImage.getHeight());

        g.drawLine(x + width - 1, y + topBarImage.getHeight(), 
                   x + width - 1, y + height - bottomBarImage.getHeight());

        g.setColor(oldColor);
    }

    public static void drawBottomFrame(Graphics g, int x, int y, int width, int height)
    {
        int oldColor = g.getColor();
        
        if (bottomBarImage == null)
        {
            buildBars(width);
        }

        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);

        // The top edge reuses the bottom bar: flipped vertically (mirror plus 180 degree rotation)
        // on the left and rotated 180 degrees on the right, so both corners sit at the outer top.
        g.drawRegion(bottomBarImage, 0, 0, 
                     bottomBarImage.getWidth(), topBarImage.getHeight(), 
                     Sprite.TRANS_MIRROR_ROT180, 
                     x, y, 
                     Graphics.TOP | Graphics.LEFT);

        g.drawRegion(bottomBarImage, 0, 0, 
                     bottomBarImage.getWidth(), topBarImage.getHeight(), 
                     Sprite.TRANS_ROT180, 
                     x + width, y, 
                     Graphics.TOP | Graphics.RIGHT);

        g.drawRegion(bottomBarImage, 0, 0, 
                     bottomBarImage.getWidth(), topBarImage.getHeight(), 
                     Sprite.TRANS_NONE, 
                     x, y + height, 
                     Graphics.BOTTOM | Graphics.LEFT);

        g.drawRegion(bottomBarImage, 0, 0, 
                     bottomBarImage.getWidth(), topBarImage.getHeight(), 
                     Sprite.TRANS_MIRROR, 
                     x + width, y + height, 
                     Graphics.BOTTOM | Graphics.RIGHT);

        g.setColor(0x6F82A2);
        // Here both ends of the side lines are offset by the bottom bar's height.
        g.drawLine(x, y + bottomBarImage.getHeight(), 
                   x, y + height - bottomBarImage.getHeight());

        g.drawLine(x + width - 1, y + bottomBarImage.getHeight(), 
                   x + width - 1, y + height - bottomBarImage.getHeight());

        g.setColor(oldColor);
    }

    /**
     * Draws only the top bar; its side lines run to the box's bottom edge, and no bottom bar is
     * drawn.
     */
    public static void drawHeaderFrame(Graphics g, int x, int y, int width, int height)
    {
        int oldColor = g.getColor();
        
        if (topBarImage == null)
        {
            buildBars(width);
        }

        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);

        g.drawRegion(topBarImage, 0, 0, 
                     topBarImage.getWidth(), topBarImage.getHeight(), 
                     Sprite.TRANS_NONE, 
                     x, y, 
                     Graphics.TOP | Graphics.LEFT);

        g.drawRegion(topBarImage, 0, 0, 
                     topBarImage.getWidth(), topBarImage.getHeight(), 
                     Sprite.TRANS_MIRROR, 
                     x + width, y, 
                     Graphics.TOP | Graphics.RIGHT);

        g.setColor(0x6F82A2);
        g.drawLine(x, y + topBarImage.getHeight(), 
                   x, y + height);

        g.drawLine(x + width - 1, y + topBarImage.getHeight(), 
                   x + width - 1, y + height);

        g.setColor(oldColor);
    }
} /* UiUtils */

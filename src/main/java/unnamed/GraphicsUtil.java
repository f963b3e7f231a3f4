package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import com.dalritia.AppUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing helpers. Bar images and key images are cached in static fields and loaded on
 * first use.
 */
public final class GraphicsUtil {
   /**
    * Draw a scroll bar
    * @param g the Graphics context
    * @param col the color for the bar
    * @param screen_top screen top 
    * @param screen_shown number of pixels from screen_top that are on screen
    * @param screen_total total number of pixels 
    * @param x x
    * @param y y 
    * @param h height
    */
    public static void drawScrollBar(Graphics g, int col, int screen_top, int screen_shown, int screen_total, int x,int y, int h)
    {
        g.setColor(col);
        
        /*
         * draw arrows at end of bar
         */
        g.drawLine(x, y,x,y+h);
        // Each arrow is a filled triangle 5 px tall and 6 px wide at its base, pointing outward
        // from the ends of the line.
        g.fillTriangle(x, y,  x - 3, y + 5, x + 3, y + 5);
        g.fillTriangle(x, y +h ,  x - 3, y +h -5, x + 3, y + h - 5);
                   
        /*
         * draw moveable handle
         */
        int handle_h = 0;
        // Handle length is the visible fraction of the 14-px-shorter track, at least 6 px. For
        // h=114, shown=50 and total=200 it is 100*50/200 = 25. screen_total must not be zero.
        if ((handle_h = (h-14) * screen_shown / screen_total) < 6) handle_h = 6; 

        // Track starts 7 px below y, past the top arrow.
        int handle_top = y + 7;
        // Once the last page is in view the handle is pinned to the bottom. Integer division would
        // otherwise leave a gap: with top=150 it would move 75*150/200 = 56, not the full 75.
        if (screen_top + screen_shown < screen_total) {
            handle_top += (h-14 - handle_h) * screen_top / screen_total;
        } else 
            handle_top += (h-14 - handle_h);
        
        // Handle is 3 px wide, centred on x.
        g.fillRect(x-1, handle_top, 3, handle_h);
    }

   /**
    * Utility function for drawing a text line with no extra options.
    * @param g the drawing Graphics
    * @param s the text to draw
    * @param x draw at x
    * @param y draw at y
    */
    private static void drawTextLine(Graphics g, String s, int x,int y) {
        // Width 0 places any key image directly after the text.
        drawLabel(g, s, x, y, 0);
    }

   /**
    * Utility function for drawing a text label.
    * A label starting with "\b" is drawn in the title font.
    * @param g the drawing Graphics
    * @param s the text label to draw. "(1)-(9)" and "(0)" and "(*)" and "(#)"will cause drawing of a key image
    * @param x draw at x
    * @param y draw at y
    * @param width if positive, the key image is right aligned within this width
    */
    public static void drawLabel(Graphics g, String s, int x,int y, int width) {
        Font oldfont;
        Image keyImage = null;

        // Font is restored after drawing, because the title font may be set below.
        oldfont = g.getFont();
        // "\\b" in Java source is a backslash followed by 'b' (two characters), which is why two
        // characters are cut.
        if (s.startsWith("\\b")) {
            g.setFont(AppUtils.titleFont);
            s = s.substring(2);
        }
        keyImage = GraphicsUtil.keyImageFor(s);
        
        if (keyImage == null) {
            // Anchor 20 is TOP|LEFT.
            g.drawString(s,x,y,20);
        } else
        if (keyImage != null && s.startsWith("(")) 
        {
            // the key image comes first
            g.drawImage(keyImage, x, y, 20);
            // add a small offset for better look
            g.drawString(s.substring(3), x+24, y, 20);
        } else
        {
            // the key image comes at the end of the text
            String lab = s.substring(0, s.length() - 3);
            // Assumes the key marker is the last three characters of the label.
            int imageX = x + g.getFont().stringWidth(lab);
            // Right-aligned image sits 22 px in from the right edge of width.
            if (width > 0) imageX = x + width - 22; // right align 
            g.drawImage(keyImage, imageX, y, 20);
            g.drawString(lab, x, y, 20);
        }
        g.setFont(oldfont);
    }

   /**
    * Utility function for drawing wrapped text
    * @param g the drawing Graphics
    * @param s the text to draw
    * @param x starting x
    * @param y starting y
    * @param width text is wrapped to width
    * @param height stop drawing once the text grows beyond this height
    * @param align not used
    * @return the number of lines when the text ends at a word break, the index of the
    *   first undrawn character when the height is exceeded, -2 when the remainder was
    *   drawn, or -1 on error
    */
    public static int drawWrappedText(Graphics g, String s, int x,int y, int width, int height, int align) 
    {
        // -1 is returned before any drawing when g or s is null.
        if (g == null || s == null) return -1;
        int npos = 0; // current position in string
        int nret = 0; // start of the current line
        int nwb = 0;  // position after the last word break
        int line = 0; // line count
        int ypos = y;
        Font font = g.getFont();
        int fheight = font.getHeight();
        // The pass at npos == s.length() measures the whole last line.
        for (npos = 0; npos <= s.length() && nret < s.length(); npos++ ) {
            
            // Width covers nret up to but not including npos, so the character that overflows
            // starts the next line.
            if (font.substringWidth(s,nret,(npos - nret) ) >= width) {
                // gone to the end of the line
                if (nret == nwb) {
                    // no word break on this line, so break inside the word
                    if (s.charAt(nret) == ' ' || s.charAt(nret) == '\n') {
                        // Leading space or newline of a line is skipped, so the line doesn't start
                        // indented.
                        nret++; // ellide the space at the break
                    }
                     
                    if (line >= 0)  {
                        g.drawSubstring(s, nret, (npos - nret), x, ypos, 20 );
                        ypos += fheight +2;
                    }
                    // Mid-word break: the next line begins at the overflowing character.
                    nret = npos;
                    nwb = npos;
                } else {
                    if (s.charAt(nret) == ' ' || s.charAt(nret) == '\n') {
                        nret++; // ellide the space at the break
                    } 
                    if (line >= 0)  { 
                        g.drawSubstring(s, nret, (nwb - nret),x, ypos, 20 );
                        ypos += fheight +2;
                    }
                    // Next line resumes just after the last break character.
                    nret = nwb;
                }
                line++;
                // stop drawing if we don't fit
                if (ypos - y > height) {
                    // nret is now the start of the first undrawn line.
                    return nret; // return the index of the first undrawn character
                }
            }
            
            if (npos == s.length()) break;
            char c = s.charAt(npos);
            // Break characters are space, comma, hyphen, semicolon and newline. The break falls
            // after them, so a comma or hyphen stays on the earlier line.
            if (" ,-;\n".indexOf(c) >= 0) {
                if (c == '\n') {
                    // A newline ends the pending line here.
                    g.drawSubstring(s, nret, (npos - nret), x, ypos, 20 );
                    nret = npos + 1;
                    ypos += fheight +2;
                    line++;
                    if (ypos - y > height) {
                        return nret;
                    }
                }
                nwb = npos + 1;
                // When the string ends in a break character, its last line is drawn and the line
                // count is returned from here rather than -2.
                if (nwb >= s.length()) {
                    // stop now we've hit the end of the string
                    g.drawSubstring(s, nret, (s.length() - nret), x, ypos, 20 );
                    return line;
                }

            }
        }

        // hit the end of the string
        if (nret < s.length()) {
            // Tail still too wide for one line, so it is wrapped again from the current ypos.
            if (font.substringWidth(s, nret,(s.length() - nret)) >= width) {
                return drawWrappedText(g, s.substring(nret), x, ypos, width, height, 0);
            }
            g.drawSubstring(s, nret, (s.length() - nret), x, ypos,20);
            // -2 signals that the tail fitted on a single line.
            return -2;
        }
        return line;
    }    
    
   /**
    * Utility function for drawing wrapped and justified text.
    * Lines starting with the "\b" escape sequence are drawn in the title font.
    * @param g the drawing Graphics
    * @param s the text to draw
    * @param x starting x
    * @param y starting y
    * @param width text is wrapped to width
    * @param align Graphics.RIGHT to right align the lines
    * @return the number of lines of text rendered
    */
    private static int drawJustifiedText(Graphics g, String s, int x,int y, int width,  int align) 
    {
        // nret is the start of the current line, nwb the index just after the last break
        // character, npos the scan index.
        int nwb = 0, npos = 0, nret = 0;
        int end;
        
        if (g == null || s== null) return 0;
        int lines = 0;
        Font font = g.getFont();
        int fheight = font.getHeight();
        
        for (npos = 0; npos < s.length(); npos++ ) {
            char c = s.charAt(npos);
            // Explicit newline ends the line regardless of width.
            if (c== '\n') {
                end = npos;
                String l = null;
                int xx = x;
                // Trimming keeps right alignment from counting edge spaces.
                l = s.substring(nret, end).trim();
                if (align == Graphics.RIGHT) { // align right
                    // Right alignment offsets by the unused width: width 100 and text 60 gives
                    // x+40.
                    xx += (width - (g.getFont().stringWidth(l)) );
                }                    
                drawTextLine(g,l, xx,y);
                y += fheight +2;
                nwb = npos; 
                nret = npos;
                lines++;
            } 
                
            // Unlike drawWrappedText, the measured width includes the character at npos.
            if (font.substringWidth(s, nret,(npos - nret + 1) ) >= width) 
            {
                // gone to the end of the line
                if (nret == nwb) {
                    // no word break on this line, so break inside the word
                     end = npos;
                     String l = null;
                     int xx = x;
                     
                     l = s.substring(nret, end).trim();
                     if (align == Graphics.RIGHT) { // align right
                         xx += (width - (g.getFont().stringWidth(l)) );
                     }                    
                     drawTextLine(g,l, xx,y);
                     
                     y += fheight +2;
                     // Mid-word break: both markers move to the overflowing character.
                     nwb = nret = end;
                } else {
                    end = nwb;
                    // render to the break first
                    String l = null;
                    int xx = x;
                    l = s.substring(nret, end).trim();
                    if (align == Graphics.RIGHT) { // align right
                        xx += (width -(g.getFont().stringWidth(l)) );
                    }                    
                    drawTextLine(g,l, xx, y);
                    y += fheight +2;
                    nret = nwb;
                }
                lines++;
            }
            // Checked after the width test, so the overflowing character can still become the next
            // break point.
            if (" ,-;\n".indexOf(c) >= 0) nwb = npos + 1;
        }
        // got to the end of the string
        if (nret < s.length()) {
            // Recursion adds the lines it draws to this count. A tail that is the whole string
            // (one character wider than the width) is drawn as it is.
            if (nret > 0 && font.substringWidth(s, nret,(s.length() - nret) ) >= width) {
                // more to be drawn
                return lines + drawJustifiedText(g, s.substring(nret), x, y ,width, align);
            } else {
                // just draw the remainder of the string
                String l;
                l = s.substring(nret, s.length()).trim();
                if (align == Graphics.RIGHT) { // align right
                    x += (width - (g.getFont().stringWidth(l)) );
                }                    
                drawTextLine(g,l, x, y);
                lines++;
            }
        }
        return lines;
    }
    
    
   /**
    * Draw a block of wrapped, left aligned text and measure its height
    * @return the draw height for the string
    *   - height is lines * (2 + font height)
    */
    public static int wrappedTextHeight(Graphics g, String s, int x,int y, int width)
    {
        // Draws the text as a side effect, using g's current font. Three lines at font height 16
        // give 3*18 = 54.
        return drawJustifiedText(g, s, x, y, width, Graphics.LEFT) * (2 + g.getFont().getHeight());
    }

    
    /**
     * Builds the top and bottom bar images, each screen_width/2+1 wide, by tiling the top tile
     * after its corner.
     */
    public static void loadBarImages(int screen_width) {
        Image bar_top = null;
        Image bar_top_corner = null;
        try {
            // Local bar_top is the tile and shadows the static field of the same name.
            bar_top = Image.createImage("/bar_top.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // an image containing the square top left corner for the bar top
        try {
            // A failed corner load is ignored here, and the getHeight call below then throws
            // NullPointerException.
            bar_top_corner = Image.createImage("/bar_top_corner.png");
        } catch (Exception e) {
        }

        try {
            bar_bottom_corner = Image.createImage("/bar_bottom_corner.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // create bar_top and bar_bottom
        // we want a height to cover the corner and half the width of the screen
        GraphicsUtil.bar_top = Image.createImage(screen_width/2+1,bar_top_corner.getHeight() );
        bar_bottom = Image.createImage(screen_width/2+1,bar_bottom_corner.getHeight());
        bar_bottom_corners = Image.createImage(screen_width/2+1,bar_bottom_corner.getHeight());
        
        Graphics gb = GraphicsUtil.bar_top.getGraphics();
        Graphics gf = bar_bottom.getGraphics();
        Graphics gz = bar_bottom_corners.getGraphics();
        
        // Number of whole tiles after the corner. The loop draws one more to cover the remainder.
        // Width 121, corner 10, tile 20 gives 5, so 6 tiles are drawn.
        int ntiles = (gb.getClipWidth() - bar_top_corner.getWidth()) /bar_top.getWidth(); 
        // clear top and bottom
        gb.setColor(0xffffff);
        gf.setColor(0xffffff);
        
        gb.fillRect(0, 0, gb.getClipWidth(), gb.getClipHeight());
        gf.fillRect(0, 0, gf.getClipWidth(), gf.getClipHeight());
        // draw the tops
        int xoffset =bar_top_corner.getWidth(); 
        for (int i=0; i < ntiles +1; i++)
        {
            gb.drawImage(bar_top, xoffset+i * bar_top.getWidth(), 0, 20);
            // Tile rotated 180 forms the bottom edge. Anchor 36 is BOTTOM|LEFT at the image's
            // bottom row.
            gf.drawRegion(bar_top, 0, 0, bar_top.getWidth(), bar_top.getHeight(), Sprite.TRANS_ROT180, xoffset+i * bar_top.getWidth(), gf.getClipHeight(), 36);
            // This image gets the edge from x=0 with no corner offset.
            gz.drawRegion(bar_top, 0, 0, bar_top.getWidth(), bar_top.getHeight(), Sprite.TRANS_ROT180, i * bar_top.getWidth(), gf.getClipHeight(), 36);
        }
        
        // Corners are drawn last so they cover the tile ends.
        gb.drawImage(bar_top_corner, 0, 0,20);
        gf.drawImage(bar_bottom_corner, 0,gf.getClipHeight(),36);
   }

    /**
     * Frame is assembled from left and right halves, each clipped so they meet in the middle. Clip
     * and colour are restored on exit.
     */
    public static void drawFramedBar(Graphics g,int x, int y, int width, int height) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        
        int old_color = g.getColor();
        
        // Images are sized from the first call's width. Later calls reuse them whatever their
        // width.
        if (bar_bottom == null)
           loadBarImages(width);
        
        /*
         * draw a frame from the bar and corner images.
         */
        g.setColor(0xffffff);
        // Interior fill leaves 5 px at top and bottom for the edge images.
        g.fillRect(x, y+5, width, height-10);
        
        // left
        g.setClip(x,y,width-10,height);
        // Mirror plus 180 rotation turns the bottom image into the top-left edge.
        g.drawRegion(bar_bottom_corners, 0, 0, bar_bottom_corners.getWidth(), bar_bottom_corners.getHeight(), Sprite.TRANS_MIRROR_ROT180, x + 3, y, 20);
        g.drawRegion(bar_bottom_corners, 0, 0, bar_bottom_corners.getWidth(), bar_bottom_corners.getHeight(), Sprite.TRANS_NONE, x + 3, y + height, 36);
        
        g.drawRegion(bar_bottom_corner, 0, 0, bar_bottom_corner.getWidth(), bar_bottom_corner.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, 20);
        g.drawRegion(bar_bottom_corner, 0, 0, bar_bottom_corner.getWidth(), bar_bottom_corner.getHeight(), Sprite.TRANS_NONE, x, y + height, 36);

        // right
        g.setClip(x+10,y,width-10,height);
        // Anchor 40 is BOTTOM|RIGHT and 24 is TOP|RIGHT, so the right half is placed from the
        // frame's right edge.
        g.drawRegion(bar_bottom_corners, 0, 0, bar_bottom_corners.getWidth(), bar_bottom_corners.getHeight(), Sprite.TRANS_MIRROR, x + width - 3, y + height, 40);
        g.drawRegion(bar_bottom_corners, 0, 0, bar_bottom_corners.getWidth(), bar_bottom_corners.getHeight(), Sprite.TRANS_ROT180, x + width - 3, y, 24);

        g.drawRegion(bar_bottom_corner, 0, 0, bar_bottom_corner.getWidth(), bar_bottom_corner.getHeight(), Sprite.TRANS_MIRROR, x + width, y + height, 40);
        g.drawRegion(bar_bottom_corner, 0, 0, bar_bottom_corner.getWidth(), bar_bottom_corner.getHeight(), Sprite.TRANS_ROT180, x + width, y, 24);
        
        g.setClip(oldX, oldY, oldW, oldH);
        
        // Side lines run between the top and bottom bar images.
        g.setColor(0x6f82a2);
        int left_line = x;
        g.drawLine(left_line,y+bar_bottom.getHeight(), left_line, y+ height-bar_bottom.getHeight());
        left_line = x + width -1; 
        g.drawLine(left_line ,y+bar_bottom.getHeight(),left_line , y+ height-bar_bottom.getHeight());
        
        g.setColor(old_color);
    }
    
    /**
     * Cache keyed by resource path, created on first lookup.
     */
    private static Hashtable keyImages;
    
    private static Image keyImageFor(String s) {
        if (keyImages == null) {
            keyImages = new Hashtable();
        }
        // find the key number that can be in parenthesis eg (1)
        String key = null;
        Image i = null;
        // First matching marker wins, checked in this order. The marker may appear anywhere in the
        // string.
        if (s.indexOf("(1)") >= 0) key =  "/key1.png";
        else if (s.indexOf("(2)") >= 0) key = "/key2.png";
        else if (s.indexOf("(3)") >= 0) key= "/key3.png";
        else if (s.indexOf("(4)") >= 0) key = "/key4.png";
        else if (s.indexOf("(5)") >= 0) key = "/key5.png";
        else if (s.indexOf("(6)") >= 0) key = "/key6.png";
        else if (s.indexOf("(7)") >= 0) key = "/key7.png";
        else if (s.indexOf("(8)") >= 0) key = "/key8.png";
        else if (s.indexOf("(9)") >= 0) key = "/key9.png";
        else if (s.indexOf("(0)") >= 0) key = "/key0.png";
        else if (s.indexOf("(*)") >= 0) key = "/key_star.png";
        else if (s.indexOf("(#)") >= 0) key = "/key_pound.png";
        
        try {
            if (key != null) {
                // Each resource is loaded once, then served from the cache.
                if ((i=(Image) keyImages.get(key)) == null) {
                    i = Image.createImage(key); 
                    keyImages.put(key, i);
                }
            }
        } catch (IOException e) {
            // On a load failure null is returned, and drawLabel then draws only the text.
            e.printStackTrace();
        }
        return i;
    }
    public static Image bar_top;
    public static Image bar_bottom ;
    private static Image bar_bottom_corner;
    private static Image bar_bottom_corners; // contains all four bottom corners
}

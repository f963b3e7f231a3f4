package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
* The soft key bar is the element drawn at the bottom of each canvas
* (if enabled) that includes three command labels next to each of the three
* soft keys.
*/
public class SoftKeyBar extends Widget {

    /** The font used to paint the command text. */
    public Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /** The font used to paint the command text. */
    public Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    
    /** The background color. */
    public int backgroundColor = 0xdddddd;
    
    /** The text color. */
    public int textColor = 0x22ee22;
    
    /** The line color. */
    public int lineColor = 0x333333;
    
    /** The y position of the top of the drawing region. */
    private int barTop = -1;

    /** The y position of the bottom of the command text. */
    private int textBaseline = -1;

    public SoftKeyBar() {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }
        
    /**
    * Key events are ignored.
    */
    public final void handleKey(int code) {
        return;
    }

    /**
     * The bar height is the bold font's height plus 2, and the bar sits at the bottom of the
     * window with its text 2 px above the bottom edge. With a null window only the height changes.
     */
    public final void attach(NavigationCanvas window) {
        height = boldFont.getHeight() + 2;
       
        if (window != null) {
            width = window.getWidth();
            
            barTop = window.getHeight() - getHeight2();
            textBaseline = window.getHeight() - 2;
        }
    }    
    
    /**
    * Called by our owning screen to repaint this element.
    * @param graphics the graphics object
    * @param x the x coord (not used)
    * @param y the y coord (not used)
    * @param width the width
    * @param height the height
    */
    public final void paintIn(Graphics graphics, int x, int y, int width, int height) {
        // Nothing is drawn until the bar has an owning screen.
        if (screen == null || graphics == null) {
            return;
        }
       

        // Fill in our portion of the screen with background color
        graphics.setColor(backgroundColor);
        // Uses the position from attach, not the x and y arguments, so attach must run before
        // painting.
        graphics.fillRect(0, barTop, getWidth2(), getHeight2());
        
        // Draw the command text
        graphics.setColor(textColor);
        graphics.setFont(plainFont);
        graphics.setColor(lineColor);

        // Draw a line to seperate us from the element above
        graphics.drawLine(0, barTop, getWidth2(), barTop);
        graphics.setColor(textColor);
        graphics.setFont(boldFont);
        
        CommandManager activeMenu;
        // The first command is centred in bold; the second and third are drawn at the left and
        // right in the plain font.
        if ((activeMenu = screen.getActiveMenu()) != null) {
            if (activeMenu.getFirstCommand() != null) {
                graphics.drawString(activeMenu.getFirstCommand().getLabel(), getWidth2() / 2, textBaseline, Graphics.BOTTOM|Graphics.HCENTER);
            }
            graphics.setFont(plainFont);
            if (activeMenu.getSecondCommand() != null) {
                graphics.drawString(activeMenu.getSecondCommand().getLabel(), 2, textBaseline, Graphics.BOTTOM|Graphics.LEFT);
            }
            if (activeMenu.getThirdCommand() != null) {
                graphics.drawString(activeMenu.getThirdCommand().getLabel(), getWidth2() - 2, textBaseline, Graphics.BOTTOM|Graphics.RIGHT);
            }
        }
    }
}

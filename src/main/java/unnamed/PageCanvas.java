/*
 * Canvas that keeps a list of Screen objects, draws a top bar, a footer and a content area, and
 * can show an overlay menu. showItem makes a screen current, moves it to the end of the list, and
 * takes its title, command listener and command set as the active ones. keyPressed tries the
 * overlay first, then the input handler, then the active menu's commands, and finally the current
 * screen. paintContent draws the footer and top bar, then clips and translates to the area below
 * the top bar for the home and current screens, and removes the translation for the overlay.
 * headerHeight is read once in setHeader and used both for the content height and for region
 * repaints.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.dalritia.AppUtils;

/**
 * Canvas that stacks screens. topBar is drawn above the content area and footer at the bottom;
 * current is the screen shown.
 */
public class PageCanvas extends AppContext{
    
    private Vector items;
    Screen current =null, topBar = null;
    private Screen home=null, footer=null;
    /**
     * userListener is the canvas-level listener from setCommandListener. activeListener is the one
     * that key handling calls: the current screen's listener, or userListener when no screen is
     * shown.
     */
    private CommandListener userListener = null, activeListener = null;
    private ResultCallback inputHandler=null;
    private CommandSet activeMenu;
    private MenuBase overlay=null;
    private int headerHeight =0;
    
    /**
     * showMenu sets this when an overlay exists. While it is true, key presses and getActiveMenu
     * go to the overlay instead of the screen.
     */
    public boolean overlayActive=false;
    
    public PageCanvas(MIDlet mid) {
        super(mid);
        items = new Vector(2);
        
    }
    
    public final void setOverlay(MenuBase menu) {
        this.overlay = menu;
        if (overlay!=null) overlay.navigator=this;
    }
    
    public void setCommandListener(CommandListener cl) {
        this.userListener=cl;
        // The new listener becomes active at once only when no screen is current; otherwise it
        // waits until showItem falls back with no screen.
        if (current==null) this.activeListener=userListener;
    }
    
    /**
     * Only topBar is set here; the current field tracks the shown screen. Its height is read once,
     * so a top bar whose preferred height changes has to be set again.
     */
    public final void setHeader(Screen header) {
        this.topBar = header;
        if (topBar!=null) {
            topBar.setDisplay(this);
            headerHeight=topBar.getHeight();
            
            
        } else headerHeight=0;
        
    }
    
    public final void setFooter(Screen footer) {
        this.footer=footer;
        if (footer != null)
            footer.setDisplay(this);
    }
    
    /**
     * Canvas height minus the footer and the cached header height. A 320-pixel canvas with a
     * 30-pixel footer and headerHeight 40 gives 250.
     */
    public final int getContentHeight() {
        int h = super.getHeight();
        if (footer!=null) h-= footer.getHeight();
        if (topBar!=null) h-=headerHeight;
        return h;
    }
    
    public final int addItem(Screen s,boolean show) {
        // Returns -1 for null and 0 otherwise. A screen already in the list is added again,
        // because there is no duplicate check.
        if (s==null) return -1;
        items.addElement(s);
        s.setDisplay(this);
        if (show) {
            showItem(s);
            repaint();
        }
        return 0;
    }
    
    public final Screen getCurrent() { return current ;
    }
    
    public final void setHome(Screen home) { this.home=home; }
    
    /**
     * Both branches return home, so this always returns the field.
     */
    public final Screen getHome() { if (home==null)
        return home; else return home; }
    
    public final void showItem(Screen s) {
        // A null screen falls back to home. If home is null too, the else branch below restores
        // the canvas title and userListener and clears the menu.
        if (s==null) current = home;
        else current = s;
        if (current!=null) {
            
            if (current.getTitle()!=null)
                setTitle(current.getTitle());
            activeListener = current.getCommandListener();
            activeMenu = current.getCommands();
            // Only screens added through addItem are reordered; a screen shown without addItem
            // does not join the list.
            if (items.contains(current)) {
                // Move to top
                
                items.removeElement(current);
                items.addElement(current);
            }
            
        } else {
            setTitle(this.getTitle());
            activeListener = this.userListener;
            this.activeMenu=null;
        }
        
        if (activeMenu!=null) {
            // The menu being shown starts with its dirty flag cleared.
            activeMenu.clearDirty();
        }
        
        // The top bar mirrors whatever title the canvas now has.
        if (getTitle()!=null && topBar!=null)
            topBar.setTitle(getTitle());
        repaint();
    }
    
    public final void setInputHandler(ResultCallback rt) {
        inputHandler = rt;
        // Marks the handler finished with this canvas on assignment. keyPressed consults it only
        // while isFinished returns true.
        if (inputHandler!=null) inputHandler.markFinished(this);
    }
    
    public final CommandSet getActiveMenu() {
        if (overlayActive) return overlay.getMenu();
        // Even with activeMenu set, there is no menu when no screen is current.
        if (current==null) return null;
        return this.activeMenu;
    }
    
    public final Screen getHeader() { return this.topBar;
    }
    
    public final CommandListener getActiveListener() { return this.activeListener;
    }
    
    public final Vector getCurrentItems() {
        
        // Reads activeMenu directly, ignoring both the overlay and whether a screen is current.
        if (activeMenu==null) return null;
        
        return activeMenu.getItems();
    }
    
    public final void showMenu(CommandSet setMenu) {
        if (this.overlay!=null) {
            this.overlay.setMenu(setMenu);
            this.overlayActive=true;
            refresh();
        } else super.showMenu(setMenu);
        
    }
    
    /**
     * y is relative to the content area and is shifted down by the header. y 10 with headerHeight
     * 40 repaints from canvas row 50.
     */
    public final void repaintRegion(int x,int y, int w, int h) {
        
        super.repaint(x, headerHeight+y, w, h);
    }
    
    public void keyReleased(int key) {
        final int sr=AppUtils.normalizeKeyCode(this, key);
        
    }
    
    public void keyRepeated(int key) {
        final int sr=AppUtils.normalizeKeyCode(this, key);
        
        if (current!=null) {
            
            // Repeats go to handleKey, while presses go to onKey; while the overlay is shown,
            // repeats are dropped.
            if (!overlayActive) current.handleKey(sr);
        }
    }
    
    
    public void keyPressed(final int keyCode) {
        
        int sr = AppUtils.normalizeKeyCode(this, keyCode);
        
        
        int gameAction = 0;
        // While the overlay is active it gets every key together with its game action, and nothing
        // else sees the key.
        if (overlayActive&&overlay!=null) {
            gameAction=getGameAction(sr);
            
            overlay.handleKey(sr,gameAction );
            
            return;
        }
        
        if (inputHandler!=null&&inputHandler.isFinished()) {
            // A true result consumes the key; false lets it continue to the menu and the screen.
            if (inputHandler.onResult(sr)) return;
        }
        
        if (activeMenu!=null) {
            switch (sr) {
                
                // Code 1003 opens the menu when it is an options menu, or else fires its left
                // command.
                case 1003:
                    if (activeMenu.isOptionsMenu()){
                        showMenu(activeMenu);
                        // break only leaves the switch, so after the menu opens the key still
                        // reaches current.onKey. The same happens for 1006 and whenever a command
                        // or listener is missing.
                        break;
                    }
                    
                    if (activeMenu.getLeftCommand()!=null&&activeListener!=null) {
                        activeListener.commandAction(activeMenu.getLeftCommand(), this);
                        return;
                    }
                    break;
                case 1006: // Options
                    if (activeMenu.isOptionsMenu()) showMenu(activeMenu);
                    
                    break;
                case 1004:
                    if (activeMenu.getRightCommand()!=null&&activeListener!=null) {
                        activeListener.commandAction(activeMenu.getRightCommand(), this);
                        return;
                    }
                    break;
                // The back key fires the menu's screen command (its BACK or EXIT command).
                case 1005:
                    if (this.activeMenu.getScreenCommand()!=null&&activeListener!=null) {
                        this.activeListener.commandAction(activeMenu.getScreenCommand(), this);
                        return;
                    }
                    break;
                // Fires the menu's extra command, the one the footer draws in the middle. When
                // none is set, the key falls through to the shown screen.
                case -5:
                    if (activeMenu.getExtraCommand()!=null&&this.activeListener!=null) {
                        activeListener.commandAction(activeMenu.getExtraCommand(), this);
                        return;
                    }
                    break;
            }
        }
        
        if (current!=null)
            current.onKey(sr);
    }
    
    
    
    /**
     * Footer and top bar are painted in canvas coordinates before the clip and translation are set
     * for the content area.
     */
    public final void paintContent(Graphics graphics) {
        
        if (footer!=null) footer.paint(graphics);
        if (topBar!=null)topBar.paint(graphics);
        
        // Clip and origin move to the content area; with headerHeight 40, screen row 0 is canvas
        // row 40.
        graphics.setClip(0, headerHeight, getWidth(), getContentHeight());
        graphics.translate(0, headerHeight);
        // A screen sized under a taller top bar leaves a band at the bottom; clear it first.
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, getWidth(), getContentHeight());
        
        // home is painted under every screen as a background, and the current screen is skipped
        // when it is home, so home is not painted twice.
        if (home!=null) home.paint(graphics);
        
        if (current!=null&&current!=home) current.paint(graphics);
        
        if (overlayActive) {
            // Subtracting the current translation returns the origin to the canvas corner. The
            // clip then covers the header and content but not the footer.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, getWidth(), getContentHeight()+headerHeight);
            // The overlay is painted with fixed arguments 4, 0 and 120.
            if (overlay!=null) overlay.paint(graphics, 4, 0, 120);
        }
        
    }
    
    /**
     * Checks whether the screen was added to this canvas.
     */
    public final boolean containsItem(Screen object) {
        return items.contains(object);
    }
    
}

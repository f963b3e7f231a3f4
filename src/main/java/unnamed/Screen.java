package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

// A screen describes a rectangular region on a canvas and handles
// events that occur on that canvas.  It can request that it is
// repainted, and painting occurs when the parent is ready.
public abstract class Screen {
    
    // Internal location coordinates (in pixels):
    private int originX = 0;
    private int originY = 0;
    private int width   = -1;
    private int height  = -1;
    
    // Name for this screen:
    private String title;

    // Command listener registered for this screen's commands:
    private CommandListener commandListener;
    private CommandSet commands;
    
    // Display this screen is attached to:
    private PageCanvas display = null;
    
    // Creates a new empty screen:
    public Screen()
    {
        // Zero origin and a size of -1, so the screen takes its width and height from the display
        // once it is attached.
        this(0, 0, -1, -1, 0);
    }
    
    // Creates a new screen with no title:
    private Screen(int x, int y, int width, int height, int shade)
    {
        this.originX   = x;
        this.originY   = y;
        this.width     = width;
        this.height    = height;
    }
    
    // Returns the display this screen is attached to.
    public final PageCanvas getDisplay()
    {
        return display;
    }
    
    /**
     * onAttach runs only when the display changes to a non-null one. Setting the same display
     * again, or setting null, calls no hook.
     */
    protected void setDisplay(PageCanvas display) {
        if (this.display == display) return; // no change
        this.display = display;
        if (this.display != null) {
            this.onAttach(this.display);
        }
    }
    
    // This method is called when the screen gets attached to a display.
    public abstract void onAttach(PageCanvas display);
    
    // This method is called when a key is pressed while this screen
    // has focus.
    public abstract void onKey(int keyCode);

    // Dispatches the key to the key handler:
    public void handleKey(int keyCode) {
        this.onKey(keyCode);
    }

    // Relative, display-space left origin coordinates of the screen:
    public final int getOriginX() { return originX; }
    
    // Relative, display-space top origin coordinates of the screen:
    public final int getOriginY() { return originY; }
    
    // Relative, display-space height coordinate of the screen:
    public final int getHeight()
    {
        // A negative height means the screen follows the display's content height. Until the
        // screen is attached, the raw negative value is returned.
        if ((height < 0) && (display!=null)) {
            // -1, return the parent's height:
            return display.getContentHeight();
        }
        return height;
    }
    
    // Sets the height of this screen; -1 to default to parent:
    public final void setHeight(int height)
    {
        this.height = height;
    }

    // Sets the width of this screen; -1 to default to parent:
    public final void setWidth(int width)
    {
        this.width = width;
    }
    
    // Sets the left origin coordinates for this screen:
    public final void setOriginX(int origin)
    {
        this.originX = origin;
    }
    
    // Sets the top origin coordinates for this screen:
    public final void setOriginY(int origin)
    {
        this.originY = origin;
    }
    
    // Relative, display-space width coordinate of the screen:
    public final int getWidth()
    {
        // Unlike getHeight, this follows the full canvas width rather than a content width.
        if ((width < 0) && (display!=null)) {
            // -1, return the parent's width:
            return display.getWidth();
        }
        return width;
    }
    
    // Paints the screen's content into the given rectangle:
    public abstract void paintContent(Graphics G, int x, int y, int w, int h);

    // Paints this screen at its own location and size:
    public void paint(Graphics G) {
        // An unset size (-1) is passed as the display's, through getWidth and getHeight.
        this.paintContent(G, originX, originY, getWidth(), getHeight());
    }
    
    // Adds an abstract command to the command set for this screen:
    public void addCommand(Command command)
    {
        // The command set is created lazily. getCommands returns null until one of the command
        // methods has run.
        if (commands==null) {
            commands = new CommandSet();
        }
        commands.addCommand(command);
        // Repaints only while attached, so the command labels are redrawn.
        if (display!=null) display.repaint();
    }

    // Places the command in the command set according to its type:
    public final void updateCommand(Command command)
    {
        if (commands==null) {
            commands = new CommandSet();
        }

        Command cmd = command;
        CommandSet set = commands;

        // BACK and EXIT fill both the screen command and the left slot. OK takes the right slot,
        // and CANCEL and every other type take the left. A null command changes nothing but still
        // triggers a repaint.
        if (cmd!=null) {
            switch (cmd.getCommandType()) {
            case Command.BACK:
            case Command.EXIT:
                set.setScreenCommand(cmd);
                set.setLeftCommand(cmd);
                break;
            case Command.CANCEL:
                set.setLeftCommand(cmd);
                break;
            case Command.OK:
                set.setRightCommand(cmd);
                break;
            default:
                set.setLeftCommand(cmd);
                break;
            }
        }
       
        if (display!=null) display.repaint();
    }

    // Removes an abstract command from the command set for this
    // screen:
    public void removeCommand(Command command)
    {
        if (commands==null) {
            commands = new CommandSet();
        }
        commands.removeCommand(command);
        if (display!=null) display.repaint();
    }

    // Clears all the commands and writes nothing in the little
    // command boxes.
    public void clearCommands()
    {
        if (commands==null) {
            commands = new CommandSet();
        }
        commands.reset();
        if (display!=null) display.repaint();
    }


    public final CommandListener getCommandListener()
    {
        return commandListener;
    }
    
    public final void setCommandListener(CommandListener listener)
    {
        this.commandListener     = listener;
    }
    
    public final CommandSet getCommands() {
        return commands;
    }

    // Passes this screen to the display and repaints it:
    public void show()
    {
        // Hands this screen to showItem and repaints. Nothing happens when the screen is
        // unattached.
        if (display != null) {
            display.showItem(this);
            display.repaint();
        }
    }
    
    // Detaches this screen from its display:
    public final void detach()
    {
        if (display != null) {
            // The display's current screen is cleared only when it is this one, so detaching a
            // screen that is not shown leaves the current one in place.
            if (display.current == this)
                display.showItem((Screen)null);
            display.repaint();
        }
    }
    
    // Requests a repaint of this screen's region:
    public final void requestRepaint()
    {
        if (display != null) {
            display.repaintRegion(originX, originY, getWidth(), getHeight());
        }
    }
    
    // Requests an instant repaint operation.
    public final void repaintNow()
    {
        // serviceRepaints blocks until pending repaints, including the one just requested, have
        // been painted.
        if (display!=null) {
            display.repaintRegion(originX, originY, getWidth(), getHeight());
            display.serviceRepaints();
        }
    }

    // Sets the title for this screen:
    public void setTitle(String value)
    {
        this.title = value;
    }

    // Gets the title to draw for this screen, and the generic title
    // to use elsewhere:
    public final String getTitle()
    {
        return this.title;
    }

    /**
     * Returns null when no title has been set.
     */
    public String toString()
    {
        return this.title;
    }
}

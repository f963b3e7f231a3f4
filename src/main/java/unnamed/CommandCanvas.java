package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that draws its own soft-key bar: full-screen mode hides the platform command labels, and
 * keyPressed maps the soft keys onto the commands kept in CommandManager.
 */
public abstract class CommandCanvas
extends Canvas
{
    public MIDlet midlet;
    private CommandManager commands;
    private CommandListener commandListener;

    private List optionsList = null;
    /**
     * Static fields are set when the class is first loaded, before any instance exists, so the
     * labels used by these initializers are already filled in.
     */
    private Command selectCommand = new Command(selectLabel, Command.OK, 0);
    private Command backCommand = new Command(backLabel, Command.EXIT, 0);

    /**
     * Static, so it applies to every CommandCanvas: getHeight never reports less than this.
     */
    public static int minHeight = 0;

    private int repaintTop = -1;

    private static final String optionsLabel;
    private static final String selectLabel;
    private static final String backLabel;

    static {
        optionsLabel = Strings.get("C_OPTIONS");
        selectLabel = Strings.get("C_SELECT");
        backLabel = Strings.get("C_BACK");
    }

    public CommandCanvas(MIDlet midlet)
    {
        this.midlet = midlet;
        // Full-screen mode also delivers soft keys to keyPressed instead of the platform menu.
        setFullScreenMode(true);

        commands = new CommandManager();
    }

    public void setCommandListener(CommandListener listener)
    {
        commandListener = listener;
    }

    public Vector getCommands()
    {
        // Returns the live Vector, so callers see later add and remove calls.
        return commands == null ? null : commands.commands;
    }

    public CommandListener getCommandListener()
    {
        return commandListener;
    }

    /**
     * The native List is built once and kept; its rows are rebuilt only while the manager is
     * dirty, so repeated opens reuse them.
     */
    public void showOptions(CommandManager manager)
    {
        if(manager == null || manager.commands == null)
            return;

        // Inside the anonymous listener "this" is the listener, so the canvas is captured for the
        // back action.
        final Canvas self = this;

        if(optionsList == null) {
            optionsList = new List(optionsLabel, List.IMPLICIT);
            optionsList.setSelectCommand(selectCommand);
            optionsList.addCommand(backCommand);
            optionsList.setCommandListener(new CommandListener() {

                public final void commandAction(Command command, Displayable displayable)
                {
                    // setSelectCommand replaces List.SELECT_COMMAND, but both are accepted so
                    // either route fires.
                    if(command == selectCommand || command == List.SELECT_COMMAND)
                    {
                        final int selectedIndex = optionsList.getSelectedIndex();

                        // Our own command listener: events will be forwarded to it
                        CommandListener listener = getCommandListener();

                        if(listener != null)
                        {
                            Command target = null;

                            // The selected row indexes this canvas's command Vector; an
                            // out-of-range index throws, is swallowed here, and nothing fires.
                            try {
                            Vector commands = getCommands();
                            if(commands != null)
                                target = (Command)commands.elementAt(selectedIndex);
                            } catch(Exception cex) {}

                            if(target != null)
                                listener.commandAction(target, displayable);
                        }
                    }
                    else
                    if(command == backCommand)
                    {
                        // Back returns to this canvas without firing anything.
                        Display.getDisplay(midlet).setCurrent(self);
                    }
                }
            });
            
            // A fresh List is empty, so force the fill below on first use.
            manager.dirty = true;
        }

        if(manager.dirty)
        {
            Enumeration elements = manager.commands.elements();

            // Clear before appending, otherwise each rebuild would duplicate rows.
            optionsList.deleteAll();

            while(elements.hasMoreElements())
            {
                Command c = (Command)elements.nextElement();

                if(c != null) {
                    String label = c.getLabel();
                    optionsList.append(label, null);
                }
            }

            manager.clearDirty();
        }

        Display.getDisplay(midlet).setCurrent(optionsList);
    }

    public void addCommand(Command command)
    {
        if(commands == null)
            commands = new CommandManager();

        commands.addCommand(command);
        repaintBar();
    }

    public final void refresh()
    {
        repaint();  
    }

    private void repaintBar()
    {
        // Repaints from repaintTop to the bottom, using the raw canvas height rather than the
        // minHeight-adjusted one.
        repaint(0, repaintTop, getWidth(), super.getHeight() - repaintTop);
    }

    public void removeCommand(Command command)
    {
        if(commands == null)
            return;

        commands.removeCommand(command);
        repaintBar();
    }

    public void keyPressed(int gameK)
    {
        // Key codes are normalized first so the fixed values below hold across devices.
        gameK = UiHelper.normalizeKey(this, gameK);

        switch(gameK)
        {
        case -5:
            if(commands.first != null && commandListener != null)
                commandListener.commandAction(commands.first, this);
            break;
        case 1003:
            // While the options entry is selected, the second soft key opens the list instead of
            // firing the second command.
            if(commands.isOptionsSelected())
            {
                // Show list of extra options
                showOptions(commands);
                break;
            }

            if(commands.second != null && commandListener != null)
                commandListener.commandAction(commands.second, this);
            break;
        case 1004:
            if(commands.third != null && commandListener != null)
                commandListener.commandAction(commands.third, this);
            break;
        default:
            break;
        }
    }

    public abstract void paintContent(Graphics g);

    public void paint(Graphics g)
    {
        paintContent(g);
    }

    /**
     * Returns 0 for key codes that carry no game action instead of throwing, so callers can switch
     * on the result directly.
     */
    public int getGameAction(int keyCode)
    {
        int gameAction = 0;

        try {
            // Key codes without a game action throw here
            gameAction = super.getGameAction(keyCode);
        } catch(IllegalArgumentException gae) {
            DebugLog.logConsole("Nimbra custom keyCode:" + keyCode);
        }

        return gameAction;
    }

    public int getHeight()
    {
        int height = super.getHeight();

        if(minHeight > height)
            return minHeight;

        return height;
    }

    public static Command getSelectCommand(CommandCanvas canvas) {
        return canvas.selectCommand;
    }

    public static List getOptionsList(CommandCanvas canvas) {
        return canvas.optionsList;
    }

    public static Command getBackCommand(CommandCanvas canvas) {
        return canvas.backCommand;
    }

    public static MIDlet getMidlet(CommandCanvas canvas) {
        return canvas.midlet;
    }
}

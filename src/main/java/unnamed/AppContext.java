/*
 * Full-screen canvas base that keeps the screen's commands in a CommandSet and turns key presses
 * into events for one CommandListener. keyPressed normalizes the code through UiHelper, then fires
 * the extra, left or right command, or hands the set to showMenu when it reports an options menu.
 * showMenu builds a native List once, refills its rows from a set only when that set is dirty, and
 * shows it. Choosing a row forwards the matching command of the last shown set to the same
 * listener, and Back returns the display to this canvas. Subclasses draw through paintContent.
 */
package unnamed;

import com.dalritia.DebugLog;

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
 * the soft keys are mapped onto the commands kept in a CommandSet. Without a popup menu of its
 * own, showMenu falls back on a native List.
 */
public abstract class AppContext
extends Canvas
{
    public MIDlet midlet;
    private CommandSet commands;
    /**
     * Set that the options List currently lists; the List's select handler reads this field at
     * selection time, so rows map to the set passed most recently to showMenu.
     */
    private CommandSet shownMenu;
    private CommandListener commandListener;

    /**
     * Created on the first showMenu call and reused for every later set.
     */
    private List optionsList = null;
    /**
     * These initializers read the static labels, which the static block fills before any instance
     * exists.
     */
    private Command selectCommand = new Command(selectLabel, Command.OK, 0);
    private Command backCommand = new Command(backLabel, Command.EXIT, 0);

    /**
     * Static, so it applies to every AppContext: getHeight never reports less than this.
     */
    public static int screenHeight = 0;

    /**
     * Top edge of the strip that repaintBar redraws, from there down to the bottom of the canvas.
     */
    private int repaintTop = -1;

    private static final String optionsLabel;
    private static final String selectLabel;
    private static final String backLabel;

    static {
        optionsLabel = Resources.get("C_OPTIONS");
        selectLabel = Resources.get("C_SELECT");
        backLabel = Resources.get("C_BACK");
    }

    public AppContext(MIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);

        commands = new CommandSet();
    }

    public void setCommandListener(CommandListener listener)
    {
        commandListener = listener;
    }

    public Vector getCommands()
    {
        return commands == null ? null : commands.getItems();
    }

    public CommandListener getCommandListener()
    {
        return commandListener;
    }

    public void showMenu(CommandSet manager)
    {
        // A null set, or one without items, leaves the current display unchanged.
        if(manager == null || manager.getItems() == null)
            return;
        if(manager != shownMenu)
            manager.markDirty(false);
        shownMenu = manager;

        final Canvas self = this;

        // The listener is bound only once, here; because it reads shownMenu rather than manager,
        // it keeps working for every later set.
        if(optionsList == null) {
            optionsList = new List(optionsLabel, List.IMPLICIT);
            optionsList.setSelectCommand(selectCommand);
            optionsList.addCommand(backCommand);
            optionsList.setCommandListener(new CommandListener() {

                public final void commandAction(Command command, Displayable displayable)
                {
                    if(command == selectCommand || command == List.SELECT_COMMAND)
                    {
                        final int selectedIndex = optionsList.getSelectedIndex();

                        // Our own command listener: events will be forwarded to it
                        CommandListener listener = getCommandListener();

                        if(listener != null)
                        {
                            Command target = null;

                            // The selected row indexes the shown set's command Vector; an
                            // out-of-range index throws, is swallowed here, and nothing fires.
                            try {
                            Vector commands = shownMenu.getItems();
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
                        // Back discards the selection and makes this canvas current again; no
                        // command is fired.
                        Display.getDisplay(midlet).setCurrent(self);
                    }
                }
            });
            
            manager.markDirty(false);
        }

        // Rows are rebuilt only when the set reports a change, so repeated calls with an unchanged
        // set just redisplay the existing rows.
        if(manager.isDirty())
        {
            Enumeration elements = manager.getItems().elements();

            optionsList.deleteAll();

            while(elements.hasMoreElements())
            {
                Command c = (Command)elements.nextElement();

                // Null entries add no row, while the select handler indexes the unfiltered Vector,
                // so rows line up with commands only while the set holds no nulls.
                if(c != null) {
                    String label = c.getLabel();
                    optionsList.append(label, null);
                }
            }

            // Clearing the flag after the refill stops the next call with this set from rebuilding
            // the rows again.
            manager.clearDirty();
        }

        Display.getDisplay(midlet).setCurrent(optionsList);
    }

    public void addCommand(Command command)
    {
        if(commands == null)
            commands = new CommandSet();

        commands.addCommand(command);
        // Adding or removing a command redraws only the bar strip, not the whole canvas.
        repaintBar();
    }

    public final void refresh()
    {
        repaint();  
    }

    private void repaintBar()
    {
        // Uses Canvas's own height rather than the overridden getHeight, so the strip ends at the
        // real bottom even when screenHeight is larger.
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
        // UiHelper maps the raw key code onto the values the switch below tests.
        gameK = UiHelper.normalizeKey(this, gameK);

        switch(gameK)
        {
        // -5 fires the set's extra command; every branch does nothing when either the command or
        // the listener is missing.
        case -5:
            if(commands.getExtraCommand() != null && commandListener != null)
                commandListener.commandAction(commands.getExtraCommand(), this);
            break;
        case 1003:
            // With more commands than soft keys, the first soft key opens the list instead of
            // firing the left command.
            if(commands.isOptionsMenu())
            {
                // Show list of extra options
                showMenu(commands);
                break;
            }

            if(commands.getLeftCommand() != null && commandListener != null)
                commandListener.commandAction(commands.getLeftCommand(), this);
            break;
        // 1004 fires the right command; any other code is ignored.
        case 1004:
            if(commands.getRightCommand() != null && commandListener != null)
                commandListener.commandAction(commands.getRightCommand(), this);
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

    public int getGameAction(int keyCode)
    {
        // Callers get 0 for a key code Canvas cannot map, the same value Canvas uses for no game
        // action.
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
        // Reports the larger of the real height and screenHeight; e.g. a real 280 with
        // screenHeight 320 returns 320, and with screenHeight 0 returns 280.
        int height = super.getHeight();

        if(screenHeight > height)
            return screenHeight;

        return height;
    }

    public MIDlet getMidlet() {
        return midlet;
    }
}

/*
 * Displays a full-screen canvas whose drawing is left to subclasses through paintContent, while it
 * keeps a command model and turns key presses into commands for one registered listener. Key codes
 * -7 and -5 send the model's right and select commands. Key code -6 either sends the left command
 * or, when the model reports options, fills a cached implicit List with the command labels and
 * shows it. Picking an entry in that List sends the command at the same position of the model's
 * vector, and the List's back command shows this canvas again. Nothing is delivered until
 * setCommandListener has been called.
 */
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
 * A Canvas implementation to handle a List of Commands
 */
public abstract class CommandListCanvas extends Canvas
{
    /**
     * Labels are fetched once, at class initialisation, and shared by every instance.
     */
    private static final String optionsLabel = Resources.get("C_OPTIONS");
    private static final String selectLabel = Resources.get("C_SELECT");
    private static final String backLabel = Resources.get("C_BACK");

    private int repaintTop = -1;

    /**
     * The Command model
     */
    private CommandList model;

    /**
     * The Command Listener to pass Commands to
     */
    private CommandListener listener;

    /**
     * The MIDlet
     */
    public MIDlet midlet;

    /**
     * The options List object
     */
    private List optionList = null;

    /**
     * The OK Command
     */
    private Command selectCommand = new Command(selectLabel, Command.OK, 0);

    /**
     * The Back Command
     */
    private Command backCommand = new Command(backLabel, Command.EXIT, 0);

    public CommandListCanvas(MIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        model = new CommandList();
    }

    /**
     * Sets the given CommandListener
     *
     * @param l the CommandListener object
     */
    public void setCommandListener(CommandListener l)
    {
        this.listener = l;
    }

    /**
     * @return all commands
     */
    public Vector getCommands()
    {
        if (model == null)
            return null;

        return model.commands;
    }

    /**
     * @return the command listener
     */
    public CommandListener getListener()
    {
        return listener;
    }

    /**
     * Shows the Options menu of commands
     */
    public void showOptions(CommandList options)
    {
        if (options == null)
            return;
        if (options.commands == null)
            return;

        if (optionList == null)
        {
            System.out.println("Started");
            final Canvas self = this;
            // The List, its two commands and its listener are built only once per canvas; later
            // calls reuse them and refill the entries only when the options are dirty.
            optionList = new List(optionsLabel, List.IMPLICIT);
            optionList.setSelectCommand(selectCommand);
            optionList.addCommand(backCommand);
            optionList.setCommandListener(new CommandListener() {
                public void commandAction(Command c, Displayable d)
                {
                    // Both the custom select command and List.SELECT_COMMAND count as a pick.
                    if (c == selectCommand || c == List.SELECT_COMMAND)
                    {
                        int index = optionList.getSelectedIndex();
                        System.out.println("ADDING:"+index);
                        CommandListener l = getListener();
                        if (l != null)
                        {
                            Command command = null;
                            try
                            {
                                // The picked position is looked up in this canvas's own model,
                                // which is what keyPressed passes in as options; an out-of-range
                                // index throws inside the try, is ignored, and nothing is sent.
                                Vector commands = getCommands();
                                if (commands != null)
                                    command = (Command)commands.elementAt(index);
                            }
                            catch (Exception e)
                            {
                            }
                            if (command != null)
                            {
                                l.commandAction(command, d);
                                return;
                            }
                        }
                    }
                    else if (c == backCommand)
                    {
                        // Back only returns the display to this canvas and sends no command to the
                        // listener.
                        Display.getDisplay(midlet).setCurrent(self);
                    }
                }
            });

            // A freshly created List is empty, so forcing dirty makes the block below fill it.
            options.dirty = true;
        }

        System.out.println("START NEW LIST");
        if (options.dirty)
        {
            // Clean up the old List
            Enumeration e = options.commands.elements();
            // Entries are rebuilt from scratch; null commands are skipped and get no row.
            optionList.deleteAll();
            while (e.hasMoreElements())
            {
                Command dyn = (Command)e.nextElement();
                if (dyn != null)
                {
                    optionList.append(dyn.getLabel(), null);
                }
            }
            options.clearDirty();
        }

        Display.getDisplay(midlet).setCurrent(optionList);
    }

    /**
     * Adds the given Command
     */
    public void addCommand(Command c)
    {
        // The model is created on demand if it is absent, so adding never fails on a null model.
        if (model == null)
            model = new CommandList();
        model.add(c);
        repaintFromSelection();
    }

    /**
     * Refreshes this Canvas
     */
    public final void refresh()
    {
        repaint();
    }

    /**
     * Repaints this Canvas
     */
    private void repaintFromSelection()
    {
        // repaintTop is never changed from -1, so on a 320-pixel-high canvas this repaints from y
        // -1 with height 321 across the full width.
        repaint(0, repaintTop, getWidth(), super.getHeight() - repaintTop);
    }

    /**
     * Removes the given Command
     */
    public void removeCommand(Command c)
    {
        if (model == null)
            return;

        model.remove(c);
        repaintFromSelection();
    }

    public void keyPressed(int key)
    {
        switch (key)
        {
            case -7:
            {
                // Each key sends its command only when both that command and a listener are set;
                // any other key code is ignored.
                if (model.rightCommand != null && listener != null)
                {
                    listener.commandAction(model.rightCommand, this);
                }
            } break;
            // The options List takes priority, and the left command is sent only when the model
            // reports no options.
            case -6:
            {
                // Open the Option menu if required
                if (model.hasOptions())
                    showOptions(model);
                else
                {
                    if (model.leftCommand != null && listener != null)
                    {
                        listener.commandAction(model.leftCommand, this);
                    }
                }
            } break;
            case -5:
            {
                if (model.selectCommand != null && listener != null)
                {
                    listener.commandAction(model.selectCommand, this);
                }
            } break;
            default:
                break;
        }
    }

    public abstract void paintContent(Graphics g);

    /**
     * Painting is delegated entirely to the subclass; this class draws nothing itself.
     */
    public void paint(Graphics g)
    {
        paintContent(g);
    }
}

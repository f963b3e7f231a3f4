/*
 * Node of the two-level menu tree CommandMenu draws: the root built by setMenu holds top-level
 * rows, and each row may hold submenu rows. addCommand places a command either as a new row or,
 * when its priority equals that of the row added last, under that row. Along the way it keeps
 * maxWidth as the widest label the owner measured, which sizes the frames.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class CommandNode
{
    /**
     * Null until the first child is added; childCount reports that as zero.
     */
    public Vector children = null;
    public int maxWidth = 0;
    public Command command = null;
    /**
     * Most recently added top-level row, the parent for the next command with the same priority.
     */
    public CommandNode lastChild = null;

    private final CommandMenu owner;

    public CommandNode(CommandMenu owner, Command command)
    {
        this.owner = owner;
        children = null;
        maxWidth = 0;
        this.command = null;
        lastChild = null;
        this.command = command;
    }

    public final int childCount()
    {
        if(children != null)
            return children.size();

        return 0;
    }

    /**
     * The index must be in range and children non-null, or the Vector access throws; -1 comes back
     * only for a null entry.
     */
    public final int childCountAt(int index)
    {
        CommandNode at;

        if((at = (CommandNode)children.elementAt(index)) != null)
            return at.childCount();

        return -1;
    }

    public final int pixelHeight()
    {
        // Uses the medium font rather than the owner's lineHeight; e.g. three rows at font height
        // 14 give 3*14+8 = 50.
        return childCount() * UiHelper.mediumFont.getHeight() + 8;
    }

    public final Command getChild(int index)
    {
        if(children == null)
            return null;

        if(index < 0 || index >= children.size())
            return null;

        CommandNode node = (CommandNode)children.elementAt(index);
        return node.command;
    }

    public final boolean addCommand(Command command)
    {
        if(command == null)
            return false;

        if(children == null)
        {
            children = new Vector();

            CommandNode node = new CommandNode(owner, command);
            maxWidth = owner.measureLabel(command.getLabel());

            lastChild = node;
            children.addElement(node);
            return true;
        }

        // Example with priorities 1, 2, 2, 3: rows A and B, C under B, then row D; a later
        // priority-2 command after D would start a new row.
        if(lastChild.command.getPriority() == command.getPriority())
        {
            CommandNode node = new CommandNode(owner, command);
            int labelMaxWidth = owner.measureLabel(command.getLabel());

            if(labelMaxWidth > lastChild.maxWidth) // Calculate width of submenu frame
                lastChild.maxWidth = labelMaxWidth;

            if(lastChild.children == null)
                lastChild.children = new Vector();

            lastChild.children.addElement(node);
            return true;
        } else {
            CommandNode node = new CommandNode(owner, command);
            int labelMaxWidth = owner.measureLabel(command.getLabel());

            if(labelMaxWidth > maxWidth) // Calculate width of this menu's frame
                maxWidth = labelMaxWidth;

            children.addElement(node);
            lastChild = node;
            return true;
        }       
    }
}

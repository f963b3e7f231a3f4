package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * A container for commands. The CommandSet methods resemble the ones of
 * javax.microedition.lcdui.Displayable for uniformity reasons.
 */
public final class CommandSet
{
  /**
   * Created on the first addCommand and null until then, which is why size() can return -1 and
   * reset() checks for null.
   */
  private Vector items;
  private Command leftCommand, rightCommand, screenCommand, extraCommand;
  private boolean dirty;
  private Command optionsCommand;


  /**
   * Creates a new empty CommandSet instance.
   */
  public CommandSet()
  {
    dirty = false;
    // There is one options command per set, and isOptionsMenu() compares against it by reference.
    optionsCommand = new Command(Resources.get("C_OPTIONS"), Command.ITEM, 0);
  }

/**
 * Returns the last added BACK or EXIT command or null, if there is no such command.
 * @return the screen command or <code>null</code>
 */
public final Command getScreenCommand() {
	return screenCommand;
}

/**
 * Sets the screen command.
 * @param cmd the screen command or <code>null</code>
 */
public final void setScreenCommand(Command cmd) {
	screenCommand = cmd;
}


  /**
   * Returns the extra command or null, if there is no such command.
   * @return the extra command or <code>null</code>
   */
  public final Command getExtraCommand()
  {
    return extraCommand;
  }
  
  public final Vector getItems() {
	  return items;
  }

  /**
   * Returns the command that is mapped to the left softkey or null, if there is no such command.
   * If there was more than one command that requested to be mapped to the left softkey, only
   * the command with the highest priority will be returned. If there are multiple command with
   * the same priority, then it will be the one added first.
   * @return the left command or <code>null</code>
   */
  public final Command getLeftCommand()
  {
    return leftCommand;
  }


  /**
   * Returns the command that is mapped to the right softkey or null, if there is no such command.
   * If there was more than one command that requested to be mapped to the right softkey, only
   * the command with the highest priority will be returned. If there are multiple command with
   * the same priority, then it will be the one added first.
   * @return the right command or <code>null</code>
   */
  public final Command getRightCommand()
  {
    return rightCommand;
  }


  /**
   * Sets the left command. If this command should be mapped to the right softkey consider
   * changing the priority instead.
   * @param cmd the new left command or <code>null</code> to remove the current left command
   */
  public final void setLeftCommand (Command cmd)
  {
    leftCommand = cmd;
  }


  /**
   * Sets the right command. If this command should be mapped to the left softkey consider
   * changing the priority instead.
   * @param cmd the new right command or <code>null</code> to remove the current right command
   */
  public final void setRightCommand (Command cmd)
  {
    rightCommand = cmd;
  }


  /**
   * Tests wether the left softkey command is the OPTIONS command
   * @return true, when leftCommand is the OPTIONS command
   * @see #optionsCommand
   */
  public final boolean isOptionsMenu()
  {
    if (leftCommand == optionsCommand) return true;
    return false;
  }

      
  /**
   * Removes all contained commands.
   */
  public final void reset()
  {
    if (items != null)
      items.removeAllElements();
    leftCommand = null;
    rightCommand = null;
    extraCommand = null;
    screenCommand = null;
    dirty = true;
  }


  /**
   * Adds the given command to the set. The last command added to either the left softkey
   * or the right softkey will be selected as softkey command, unless priorities are used.
   * @param cmd the new command; <code>null</code> is ignored
   */
  public final void addCommand(Command cmd) {
	  if (cmd == null)
		  return;

	  if (items == null)
		  items = new Vector();
	  switch (cmd.getCommandType())
	  {
	  // BACK has no break. It becomes the screen command and then competes for the left softkey
	  // like CANCEL.
	  case Command.BACK:
	    screenCommand = cmd;	    
	  case Command.CANCEL:
	      if (leftCommand == null)
	        leftCommand = cmd;
	      else if (leftCommand != cmd)
	      {
	        // A lower priority number wins the softkey. The displaced command is inserted first
	        // because insertCommand() puts the options command on the left softkey, and the next
	        // line then overwrites that. Otherwise the new command goes into the list and the
	        // options command takes the left softkey.
	        if (cmd.getPriority() < leftCommand.getPriority())
	        {
	          insertCommand(leftCommand, 0);
	          leftCommand = cmd;
	        }
	        else
	          insertCommand(cmd, 0);
	      }
	      break;

	  // EXIT likewise becomes the screen command and then falls through into the OK case.
	  case Command.EXIT:
	    screenCommand = cmd;
	  case Command.OK:
	    if (rightCommand == null)
	      rightCommand = cmd;
	    else if (rightCommand != cmd)
	    {
	        // The priority rule matches the left side, but insertCommand() still puts the options
	        // command on the left softkey, not the right.
	        if (cmd.getPriority() < rightCommand.getPriority())
	        {
	          insertCommand(rightCommand, 0);
	          rightCommand = cmd;
	        }
	        else
	          insertCommand(cmd, 0);
	    }
	    break;
	  default:

		  // With no left command, the new command is listed and takes the left softkey directly.
		  // Later commands, and one that meets a CANCEL or BACK there, go into the priority-ordered
		  // list.
		  if (leftCommand != null)
	    {
	      // If there are commands on a submenu create (or add to) one.
	      insertCommand(cmd, 0);
	    }
	    else
	    {
	      items.addElement(cmd);
	      leftCommand = cmd;
	    }
      break;
	  }
	  dirty = true;
}


  /**
   * Inserts a command into the list, ordered by priority. The given index is not used. A BACK or
   * CANCEL command that held the left softkey goes into the list too, so it is not lost.
   */
  private void insertCommand(Command cmd, int index) {
	  Command displaced = leftCommand;
	  // The left softkey now opens the options menu.
	  leftCommand = this.optionsCommand;
	  if (displaced != null && displaced != optionsCommand && displaced != cmd && !items.contains(displaced))
		  insertCommand(displaced, 0);

	  // Keeps ascending priority order, with ties placed after existing equals, and never adds the
	  // same reference twice. Example: with priorities 1, 3, 3, 5, a new 3 lands at index 3,
	  // before the 5.
	  Enumeration commands = items.elements();
	  Command item;
	  index = 0;
	  while (commands.hasMoreElements())
	  {
	    // Proceed until there is an item with a lower priority.
	    item = (Command) commands.nextElement();
	    // Null entries are skipped but still counted, so index stays aligned with the vector.
	    if (item != null)
	    {
	      if (cmd == item)
	        return;
	      else
	        if (cmd.getPriority() < item.getPriority())
	        {
	          if (cmd != item)
	            items.insertElementAt(cmd, index);
	          dirty = true;
	          return;
	        }
	    }
	    index++;
	  }
	  items.addElement(cmd);
	  dirty = true;
	}


  /**
   * Removes the given command from the command set. Note, that the given command belongs
   * to the commandset if it is <em>any</em> of the leftCommand, rightCommand, or commands
   * array members.
   * @param cmd the command to remove or <code>null</code> to ignore this method call
   */
  public final void removeCommand(Command cmd)
  {
    if (cmd == null)
      return;
    if (cmd == screenCommand)
    	screenCommand = null;

    // Only the first match among left, right and extra is cleared, and no listed command is
    // promoted to the freed softkey.
    if (cmd == leftCommand)
    {
      leftCommand = null;
    }
    else
      if (cmd == rightCommand)
      {
        rightCommand = null;
      }
      else if (cmd == extraCommand)
      {
        extraCommand = null;
      }
    if (items != null)
      items.removeElement(cmd);
    dirty = true;
  }


  /**
   * Marks the set as unchanged.
   */
  public final void clearDirty()
  {
    dirty = false;
  }


  /**
   * Sets the command sets dirty flag to true.
   * @param recursive not used
   */
  public final void markDirty(boolean recursive)
  {
    dirty = true;


  }


  /**
   * Checks wether the command set has contents modifications.
   * @return true when at least one property has been changed.
   */
  public final boolean isDirty()
  {
    return dirty;
  }


  /**
   * Retrieves the number of commands in this set.
   * @return the size or -1, when the underlying vector is not available
   */
  public final int size()
  {
    // -1 marks a set that never received a command, so callers testing size() == 0 do not match
    // it.
    if (items == null)
      return -1;
    return items.size();
  }
}

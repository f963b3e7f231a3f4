package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import com.dalritia.AppUtils;

/**
 * A node of a command menu built for a MenuScreen.
 */
final class MenuEntry
{
  // The content.
  Command             command;
  Vector       children;

  // Formatting information.
  int                 width;
  private final MenuScreen   owner;
  
  /**
   * The newest row. A command with the same priority as this row is nested under it instead of
   * starting a new row.
   */
  private MenuEntry      lastChild;

  /**
   * Creates a new entry and associates it with the given item.
   * @param ownerScreen the screen used to measure labels
   * @param item the item to associate with the entry
   */
  public MenuEntry(MenuScreen ownerScreen, Command item)
  {
    owner = ownerScreen;
    children = null;
    width = 0;
    command = null;
    lastChild = null;
    command = item;
  }


  /**
   * Returns the number of children in this node.
   * @return the number of children
   */
  public final int getChildCount()
  {
    if (children != null)
      return children.size();
    return 0;
  }

  /**
   * Returns the command of the child at index, or null for a leaf or an out-of-range index.
   */
  public final Command getChildCommand(int index)
  {
    if (children == null || index < 0 || index >= children.size())
      return null;
    return ((MenuEntry)children.elementAt(index)).command;
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
	   // Counts direct children only, one body-font line each plus 8 pixels. With a 12-pixel font
	   // and 3 children that is 44.
	   return this.getChildCount() * AppUtils.bodyFont.getHeight() + 8;
  }
  
  /**
   * Adds a sub item to the current entry. If the parent already has a subitems and the
   * priority of the new item is the same as that of the other sub items, the new item
   * will be added to the other sub items as well. Otherwise a new level will be created.
   * @param cmd the new item
   * @return true on succes, else false
   */
  public final boolean addCommand(Command cmd) {
	  if (cmd == null)
		  return false;

	  // The first child sets width outright; later rows only widen it.
	  if (children == null)
	  {
		  // No children at all.
		  children = new Vector();
		  MenuEntry newEntry = new MenuEntry(this.owner, cmd);
		  this.width = owner.measureLabel(cmd.getLabel());
		  lastChild = newEntry;
		  children.addElement(newEntry);
		  return true;
	  }
	  else if (this.lastChild.command.getPriority() == cmd.getPriority())
	  {
		  // Entry added below the last child, adjust width (if necessary).
		  MenuEntry newEntry = new MenuEntry(this.owner, cmd);
		  int newWidth = owner.measureLabel(cmd.getLabel());
		  if (newWidth > lastChild.width)
			  lastChild.width = newWidth;
		  if (lastChild.children == null)
			  lastChild.children = new Vector();
		  lastChild.children.addElement(newEntry);
	      return true;
	  }
	  else
	  {
	      // Entry added at a new row.
		  MenuEntry newEntry = new MenuEntry(this.owner, cmd);
		  int newWidth = owner.measureLabel(cmd.getLabel());
		  if (newWidth > width)
			  width = newWidth;
	      children.addElement(newEntry);
	      lastChild = newEntry;
	      return true;
	  }
}

}

package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import com.dalritia.AppUtils;

/**
 * An AlertScreen is used to display important informative messages to the user.
 * The screen is scrolling and applications may also use this screen to display
 * non-critical long text messages.
 */
public final class AlertScreen extends VirtualList implements CommandListener
{
	/**
	 * Shared by all alerts. As a BACK command, CommandSet puts it on the left softkey and makes it
	 * the screen command. commandAction() recognises it by reference.
	 */
	private static Command closeCommand = new Command(Resources.get("C_CLOSE"), Command.BACK, 0);
	
	private String message;
	private boolean scrolling = false;
	private LabelledText messageField;
	
  /**
   * Creates a new AlertScreen instance.
   */
  public AlertScreen()
  {
    super();
    message = "";
    // Called on super to bypass the override below, which would remove closeCommand again.
    super.addCommand(closeCommand);
    super.setCommandListener(this);
    
    this.messageField = new LabelledText("", "");
    this.addItem(messageField);
  }


  /**
   * Sets the text to display as alert title.
   * @param text the new title of this alert
   */
  public final void setTitle (String text)
  {
    if (text == null) 
      message = "";
    else
      message = text;
  }


  /**
   * Sets new text to display in this alert.
   * @param text the new text for the alert
   */
  public final void setContent(String text)
  {   
    // Resets first, refitting the screen to the display, before the new text goes in.
    reset();
    if (text == null)
      messageField.setText("");
    else
      messageField.setText(text);
  }


  /**
   * Adds the given command in place of the default close command.
   * @param cmd the command to add
   */
  public final void addCommand(Command cmd)
  {
    // Remove the default close command.
    super.removeCommand(closeCommand);
    // Any added command replaces the default close command.
    super.addCommand(cmd);
  }


  /**
   * Removes a command from the command set.
   * If this alert contains no commands after removing the given one, the preset close
   * command will be used for it instead.
   * @param cmd the command to remove
   */
  public final void removeCommand(Command cmd)
  {
	super.removeCommand(cmd);
    CommandSet commands = super.getCommands();
    // size() counts only listed commands, not softkeys, so close is re-added even while a softkey
    // command remains. A set that never held a command returns -1 and gets none.
    if (commands != null && commands.size() == 0)
      super.addCommand (closeCommand);
  }


  /**
   * Removes all commands from this alert.
   */
  public final void clearCommands()
  {
    super.clearCommands();
    // The close command is not recreated again until a command is removed.
  }

  /**
   * Draws the title and the scrolling content of this alert.
   * @param g the graphics object to render into
   * @param x not used
   * @param y not used
   * @param width the width available on the screen
   * @param height the height available on the screen
   */
  public final void paintContent(Graphics g, int x, int y, int width, int height)
  {
	int vOffset = 0;
	  
    g.setColor (0xffffff);
	// Make sure we apply the highlighting background colour to the screen display area
	g.fillRect (this.getOriginX(), this.getOriginY(), this.getWidth(), this.getHeight());
	  
	// Without a current displayable, the title and content shift down by one title-font line.
	if (super.getDisplay().getCurrent() == null)
		vOffset = AppUtils.titleFont.getHeight();

	// Paint the alert's title in a special look.
    g.setFont (AppUtils.titleFont);
    g.setColor (18047);
    g.drawString(this.message, this.getOriginX() + 0 + 4, 
    		this.getOriginY() + 0 + 5 + vOffset, 
      Graphics.LEFT | Graphics.TOP);

    // Now the text content (scrolling).
    contentY = this.getOriginY() + 4 + lineHeight + vOffset;

    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();

    // Content is clipped below the title band and 10 pixels above the bottom, so scrolled items
    // cannot cover the title.
    g.setClip(this.getOriginX(), 
    	this.getOriginY() + 0 + 4 + lineHeight, 
    		this.getWidth(), 
      this.getHeight() - 10 - lineHeight);
    contentY += 4 - scrollOffset;       // Allow for a margin of 4 pixels.
    int count = items.size ();
    Widget item;
    for (int loop = 0; loop < count; loop++)
    {
      item = (Widget) items.elementAt(loop);
      if (item == null) continue;
      // Only the selected item is marked visible, and its top and bottom are recorded for
      // scrolling.
      if (loop == selectedIndex)
      {
        selectedTop = contentY;
        item.setVisible(true);
      }
      else
        item.setVisible(false);
      contentY += item.paint(g,
    		  this.getOriginX() + 0 + 2, 
    		  contentY, 
    		  width - (0 + 0 + 2), 
                             height);
      if (loop == selectedIndex)
        selectedBottom = contentY;
      // The item height is added as spacing between items, but not after the last one.
      if (loop + 1 < count)
        contentY += item.getHeight();
    }
    // Stored unscrolled, so it compares directly with getHeight() below.
    contentHeight = contentY + scrollOffset + 2;  // The factor 2 is here to compensate calculation errors.

    // Reset to old clipping values.
    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

    // Draw scroller if necessary.
    if (contentHeight > this.getHeight() &&
        scrollMode == defaultScrollMode)
    {
      GraphicsUtil.drawScrollBar(g, scrollbarColor,
                       scrollOffset,
                       this.getHeight(), contentHeight,
                       this.getOriginX() + this.getWidth() - 6,
                       this.getOriginY() + 0 + 5 + lineHeight,
                       this .getHeight() - 12 - lineHeight);
    }
  }


  /**
   * Passes the key to the base class for scrolling. Any key other than UP, DOWN or FIRE
   * triggers the only BACK command when no other commands are present.
   * @param keyCode the vendor code of this event
   */
  public final void onKey(int keyCode)
  {
	PageCanvas display = this.getDisplay();
	  
    if (display == null) return;
    
    // Scrolling is handled first, for every key.
    super.handleScrolling(keyCode);

    // The display is a PageCanvas, whose getGameAction returns 0 for keys without a game action
    // instead of throwing.
    switch (display.getGameAction(keyCode))
    {
      case Canvas.UP:
      case Canvas.DOWN:
      case Canvas.FIRE:
        break;

      default:
        // Trigger default commands with keypad keystrokes.
    	CommandSet commands = this.getCommands();
    		
        Command left = commands.getLeftCommand();
        Command right = commands.getRightCommand();

        // Any other key fires the command only when the list is empty and a lone BACK sits on a
        // softkey. With just the default close command, this detaches the alert.
        if (commands.size() == 0 && 
      		  left != null && 
                left.getCommandType() == Command.BACK && 
                right == null)
        {
        	// The display is passed as the Displayable source.
        	this.getCommandListener().commandAction(left, this.getDisplay());
          return;
        }
        else
          if (commands.size() == 0 && 
        			left == null && 
                  right != null && 
                  right.getCommandType() == Command.BACK)
          {
        	  this.getCommandListener().commandAction(right, this.getDisplay());
            return;
          }
    }
  }

  /**
   * Attaches the component to the given display and adjusts the layout to it.
   * @param display the new display (may be null)
   */
  public final void onAttach(PageCanvas display)
  {
	  if (display == null) return;
	  
	  // Refits to the display before lineHeight is read for layout.
	  selectPrevious();
	  
	  lineHeight = VirtualList.headerFont.getHeight();
  }

  /**
   * Closes this screen when its close command is chosen.
   * @param command the command object to which the user reacted
   * @param displayable the source of the command
   */
  public final void commandAction(Command command, Displayable displayable)
  {
	  // Respond to close commands by simply closing this screen.
	  if (command == closeCommand)
		  this.detach();
  }

  public final void reset() {
  	// Fit the screen to the display before
  	// the elements are reset
  	this.selectPrevious();
	  
	// Refit before the base reset and call selectNext afterwards; keep this order.
	super.reset();
  	this.selectNext();
  }
  
  private void selectPrevious() {
	PageCanvas navigator = this.getDisplay();
	
	if (navigator != null) {
   		// Make sure this screen occuppies the complete area of the 
   		// canvas.
   		this.setHeight(navigator.getContentHeight());
   		this.setWidth(navigator.getWidth());
   		this.setOriginX(0);
   		// Places the bottom edge at the screen height, measured with getHeight().
   		this.setOriginY(navigator.getContentHeight() - this.getHeight());
	}
  }
}

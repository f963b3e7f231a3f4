/*
 * Shows a framed pop-up with a title and a list of commands, anchored near the bottom left of its
 * display. addOption, setTitle and show re-run updateLayout once a display is present, because the
 * layout reads the display size. Keys move a highlighted row with wrap-around, press it with fire,
 * or jump straight to a command whose label holds a digit in parentheses. OK and Back soft
 * commands arrive through commandAction. Choosing a command detaches the box and passes the
 * command to the listener set by setOptionListener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dalritia.AppUtils;
import com.dalritia.DebugLog;
import com.dalritia.MenuCommands;

public final class OptionBox extends Screen implements CommandListener
{
	private int capacity;
	private int commandCount;
	private Command[] options;
	private boolean backEnabled;
	private CommandListener listener;
	private String title;
	private int selectedIndex;
	
	/**
	 * Ignores its argument; returns -1 when there are no options, otherwise moves the highlight to
	 * the first option and returns 0.
	 */
	public final int selectFirst(int i)
	{
		if (0 >= commandCount) {
			return -1;
		}
		
		selectedIndex = 0;
		
		return selectedIndex;	
	}
	
	public final void setTitle(String t)
	{
		// A null title becomes empty, so measuring and drawing never receive null.
		if (t == null) {
			title = "";
		}
		else {
			title = t;
		}
		if(getDisplay()!=null)
			updateLayout();
	}

	public final void setOptionListener(CommandListener listener)
	{
		this.listener = listener;
	}
	
	public final void addOption(Command cmd)
	{
		if (cmd == null) {
			return;
		}
		// When the array is full it doubles (3, 6, 12 ...) and the filled slots are copied over;
		// slots past commandCount stay null.
		if (commandCount >= capacity) {
			Command[] bigger = new Command[capacity << 1];
			
			for (int i = 0; i < capacity; i++) {
				bigger[i] = options[i];
			}
			
			options = null;
			options = bigger;
			capacity <<= 1;
		}
		
		options[commandCount] = cmd;
		++commandCount;
		
		if(getDisplay()!=null)
			updateLayout();
	}
	
	public final void paintContent(Graphics g, int width, int height, int position, int focus)
	{	
		GraphicsUtil.drawFramedBar(g, getOriginX(), getOriginY(), getWidth(), getHeight());
		
		/* draw title: */
		
		g.setFont(AppUtils.titleFont);
		g.setColor(0x467F);
		
		int titleHeight = GraphicsUtil.wrappedTextHeight(g,  title,
			getOriginX()+4, getOriginY()+3,
			getWidth());
		
		g.setFont(AppUtils.bodyFont);
		
		int fontHeight = AppUtils.bodyFont.getHeight();
	
		int labelHeight = fontHeight + 2;
		
		// Labels start 6 pixels in from the box edge (14 - 8), rows are the body font height plus
		// 2 apart, and the highlight reaches 2 pixels above each row.
		int mx = getOriginX() + 14;
		int my = getOriginY() + 2 + titleHeight;

		for (int i = 0; i < commandCount; i++) {
			g.setColor(0xCCCCCC);
			if (i == selectedIndex) {
				g.fillRect(getOriginX() + 4, my - 2, getWidth() - 8, labelHeight+2);
			}
			
			/* draw label: */
			
			g.setColor(0x467F);
			GraphicsUtil.drawLabel(g, options[i].getLabel(), mx-8, my, getWidth()-8);
			my += labelHeight;
		}
	}

	public final void onAttach(PageCanvas display)
	{
		if (display == null) {
			return;
		}
		
		// Back is offered only while backEnabled, and the box listens to its own soft commands.
		addCommand(MenuCommands.okCommand);
		
		if (backEnabled) {
			addCommand(MenuCommands.backCommand);
		}
		
		setCommandListener(this);
		updateLayout();
	}
	private void updateLayout()
	{
		DebugLog.debug("position()");
	
		// The width is the widest of the title and the labels, measured in the title font, plus 8,
		// capped at the display width minus 9.
		int maxFullWidth = getDisplay().getWidth()-9;
		int maxFullHeight = 0;
		
		DebugLog.debug("title width");
		
		int requiredWidth = AppUtils.titleFont.stringWidth(title);
		
		Image temp = null;
		Graphics g = null;
		
		/* get width: */
		
		DebugLog.debug("option widths");
		
		if (options != null)
		{
			for (int i = 0; i < commandCount; ++i)
			{
				DebugLog.debug("option width: "+options[i]);
				
				int width = AppUtils.titleFont.stringWidth(options[i].getLabel());
				
				if (width > requiredWidth) {
					requiredWidth = width;
				}
			}	
		}
		requiredWidth += 8;
		
		if (requiredWidth > maxFullWidth)
		{
			requiredWidth = maxFullWidth;
		}
		
		DebugLog.debug("calculate height");
		
		// A 1 by 1 image supplies a Graphics object, so the wrapped title height can be measured
		// outside of painting.
		temp = Image.createImage(1, 1);
		g = temp.getGraphics();
		g.setFont(AppUtils.titleFont);
		
		int titleHeight = GraphicsUtil.wrappedTextHeight(g,  title, 0, 0, requiredWidth);
		
		int requiredHeight = AppUtils.bodyFont.getHeight() + 2;
		
		
		// For a title 20 pixels high, 3 options and a 14 pixel body font the height is 20 + 3*16 +
		// 3 = 71; with a content height of 300 the box top lands at 225, leaving 4 pixels below
		// it.
		setHeight(titleHeight + commandCount*requiredHeight + 3);
		setWidth(requiredWidth);
		
		setOriginX(4);
		setOriginY(getDisplay().getContentHeight()- this.getHeight()-4);
	}
	public final void onKey(int key)
	{
		AppContext display = (AppContext)getDisplay();
		
		if (display == null)
		{
			return;
		}
		
		// A key that maps to '_' has no shortcut character and is handled as a game action
		// instead.
		char shortcut = AppUtils.numKeyToChar(key);
		if(shortcut != '_'){
		
		DebugLog.debug("Question box action, looking for shortcuts:"+shortcut);
		
		// look for a command whose label holds the shortcut as "(key)"
		for (int i = 0; i < options.length; ++i) {
			// Scans the whole array, skipping the null slots past commandCount, and fires the
			// first command whose label contains the key in parentheses, such as "(2)", calling
			// the listener directly.
			Command cmd = options[i];
			if (cmd != null) {
				DebugLog.debug("element:"+ cmd.getLabel());

				if(cmd != null){
					if(cmd.getLabel().indexOf("(" + shortcut + ")")>=0){
						this.detach();
						listener.commandAction(cmd, display);
						break;
					}
				}
			}
		}

				}
		else
		{
			switch(display.getGameAction(key))
			{
			case Canvas.DOWN:
				// DOWN wraps from the last row to the first, and UP wraps from the first row to
				// the last; every key ends with a repaint.
				selectedIndex = (selectedIndex + 1) % commandCount;
				break;
				
			case Canvas.FIRE:
				activateSelected();
				break;
							
			case Canvas.UP:
				--selectedIndex;
				
				if (selectedIndex < 0)
				{
					selectedIndex = commandCount -1;
				}
				break;
					
				default:
					break;
			}
		}
		requestRepaint();
	}
	
	private void activateSelected()
	{
		// Detaches before notifying the listener with the highlighted command; with no listener
		// the box only closes.
		detach();
		
		if (listener == null)
		{
			return;
		}
		
		listener.commandAction(options[selectedIndex], getDisplay());
	}
	
	public final void commandAction(Command cmd, Displayable d)
	{
		// OK acts on the highlighted row; Back closes the box only while backEnabled.
		if (cmd == MenuCommands.okCommand)
		{
			detach();
			activateSelected();
			return;
		}
		
		if ((cmd == MenuCommands.backCommand) && backEnabled)
		{
			detach();
		}
	}
	
	public final void handleKey(int virtualKey)
	{
		
	}
	
	public OptionBox()
	{
		// Starts with room for 3 commands, an empty title and Back allowed.
		this.capacity = 3;
		this.commandCount = 0;
		this.options = new Command[this.capacity];
		this.listener = null;
		this.title = "";
		this.backEnabled = true;		
		this.selectedIndex = 0;
	}
	
	public final void show()
	{
		super.show();
		if(getDisplay()!=null)
			updateLayout();
	}
	
	public final void hideBack(boolean ignore)
	{
		// Turns Back off and rebuilds the soft commands so that OK is the only one; the argument
		// is ignored.
		backEnabled=false;
		this.clearCommands();
		this.addCommand(MenuCommands.okCommand);
		if (backEnabled)
			this.addCommand(MenuCommands.backCommand);
	}
	
}

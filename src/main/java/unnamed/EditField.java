/*
 * A form widget that shows a title above a bordered text area and edits its value on a full-screen
 * TextBox. activate() builds or refreshes the TextBox and switches the display to it, remembering
 * the screen it replaced. commandAction() writes the edited text back on save and returns to that
 * screen. setActionListener() links a Selectable whose value the add command copies in, and an
 * optional extra command on the TextBox opens that Selectable instead.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.dalritia.AppUtils;

public final class EditField extends Widget implements CommandListener {
    
	public static Command saveCommand = new Command(Resources.getString("C_SAVE"),
			Command.OK, 0);
	public static Command cancelCommand = new Command(Resources.getString("C_CANCEL"),
			Command.CANCEL, 0);
	public static Command addCommand = new Command(Resources.getString("C_ADD"),
			Command.OK, 0);

	private String placeholder = "", editLabel = Resources.getString("S_EDIT");
	private String title, text;
	private int inputMode = TextField.ANY;
	
	private Command extraCommand;

	private int fieldHeight = 0; 
	private String maskedText = null; 

	private Selectable actionListener;
	
	private Display display = null;
	private Displayable previousDisplayable = null;
	private TextBox textBox = null;

	public EditField() {
		title = null;
		text = null;
		inputMode = TextField.ANY;
		setEnabled(true);		
	}

	public final int getPaintedHeight() {
		return (pressed ? 0 : fieldHeight);
	}

	public EditField(String title, String text) {
		this(title, text, TextField.ANY);
	}

	private EditField(String title, String text, int inputMode) {
		
		this();
		
		this.title = title;
		this.text = text;

		this.inputMode = TextField.ANY;
	}

	public final String getText() {
		return text;
	}

	/**
	 * In PASSWORD mode this builds maskedText with one '*' per character, which paint measures
	 * instead of the text.
	 */
	public final void setText(String text) {
		if (text != null && inputMode == TextField.PASSWORD) {
			maskedText = "";
			for (int i = 0; i < text.length(); i++)
				maskedText += '*';
		}
		this.text = text;
	}

	/**
	 * Registers the add and cancel commands on the Selectable and makes this field its listener,
	 * so those commands reach commandAction here.
	 */
	public final void setActionListener(Selectable s, Command c) {
		actionListener = s;
		extraCommand = c;
		if (actionListener != null) {
			actionListener.updateCommand(addCommand);
			actionListener.updateCommand(cancelCommand);			
			actionListener.setCommandListener(this);
		}
	}
	
	/**
	 * Returns 0 while pressed and -1 without a container or graphics. The body is measured one
	 * body-font height plus 4 below y, and a measured height of 0 becomes one line plus 2. E.g.
	 * with body font height 16 and text measuring 32, the box is 36 high and the result is 50.
	 */
	public final int paint(Graphics graphics, int x, int y, int width,
			int lineHeight) {
		int height = 0;

		if (pressed) {
			return 0;
		}

		if (container == null || graphics == null) {
			return -1;
		}

		graphics.setColor(18047);
		graphics.setFont(AppUtils.titleFont);

		if (title != null) {
			graphics.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
		}

		graphics.setFont(AppUtils.bodyFont);

		if (text != null && text.length() > 0) {
			if (inputMode == TextField.PASSWORD) {
				height += maskedText != null ? GraphicsUtil
						.wrappedTextHeight(graphics, maskedText.toString(),
								x + 2, y + graphics.getFont().getHeight() + 4,
								width - 15) : 0;
			} else {
				height += GraphicsUtil.wrappedTextHeight(graphics, text, x + 2,
						y + graphics.getFont().getHeight() + 4, width - 15);
			}
		} else if (isVisible()) {
			graphics.setColor(11184810);
			height += GraphicsUtil.wrappedTextHeight(graphics, editLabel, x + 2,
					y + graphics.getFont().getHeight() + 4, width - 13);
		} else if (!isVisible()) {
			graphics.setColor(11184810);
			height += GraphicsUtil.wrappedTextHeight(graphics, placeholder, x
					+ 2, y + graphics.getFont().getHeight() + 4, width - 13);
		}

		graphics.setColor(18047);

		if (height == 0) {
			height = graphics.getFont().getHeight() + 2;
		}

		graphics.drawRect(x, y + graphics.getFont().getHeight() - 2, width - 11,
				height + 4);
		
		// A second rectangle one pixel outside the first is drawn when isVisible() is true.
		if (isVisible())
			graphics.drawRect(x - 1, y + graphics.getFont().getHeight() - 3,
					width - 9, height + 6);

		fieldHeight = height + graphics.getFont().getHeight() + 2;

		return fieldHeight;
	}

	public final void activate() {

		// The TextBox, limited to 255 characters, is built once and reused, with only its contents
		// refreshed.
		if (textBox == null) {

			textBox = new TextBox(title, text, 255, inputMode);

			textBox.addCommand(saveCommand);
			 textBox.addCommand(cancelCommand);
			if (extraCommand != null && actionListener != null)
				textBox.addCommand(extraCommand);
			textBox.setCommandListener(this);

		} else {
			textBox.setString(text);
		}

		// previousDisplayable is captured only when the display is first resolved, so later saves
		// and cancels return to that same screen. If the container chain is incomplete, nothing is
		// shown.
		if (display == null && container != null
				&& container.getDisplay() != null
				&& container.getDisplay().getMidlet() != null) {
			display = Display.getDisplay(container.getDisplay().getMidlet());
			if (previousDisplayable == null) {
				previousDisplayable = display.getCurrent();
			}
		}

		if (display != null) {
			display.setCurrent(textBox);
		}
	}

	/**
	 * display and textBox are used without null checks, so a command must not arrive before
	 * activate() has resolved a display.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == saveCommand) {
			container.show();
			setText(textBox.getString());
			display.setCurrent(previousDisplayable);
		} else if (c == cancelCommand) {
			// Cancel on the Selectable's screen goes back to the TextBox; cancel on the TextBox
			// discards the edit.
			if (display.getCurrent() == textBox) {
				container.show();
				display.setCurrent(previousDisplayable);
			} else {
				display.setCurrent(textBox);
			}
		} else if (c == addCommand) {
			textBox.setString(actionListener.getValue());
			commandAction(saveCommand, d);
		} else if (extraCommand != null && c == extraCommand && actionListener != null) {
			container.show();
			display.setCurrent(previousDisplayable);			
			container.getDisplay().showItem(actionListener);
			actionListener.show(); 		
		}		
	}

	public final void setPlaceholder(String text) {
		placeholder = text;
	}

}

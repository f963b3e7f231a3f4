/*
 * Clickable row that paints an optional bold title above an underlined, wrapped label and records
 * the painted label height for getHeight3. On activation it hands its Command to the active
 * listener of the owning Widget's screen.
 */
package unnamed;

import com.dalritia.DebugLog;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class LinkItem extends Component {

	public Command command;

	public String title;
	public String label;

	public int height;

	public LinkItem() {
		this.height = 0;

		this.title = null;

		setExpanded(true);
	}

	public final int getHeight3() {
		return height;
	}

	/**
	 * The command must not be null, because its label is read at once.
	 */
	public LinkItem(Command command) {

		this();

		this.title = null;

		label = command.getLabel();

		this.command = command;
	}

	public final int paint(Graphics graphics, int x, int y, int width) {
		int contentHeight = 0;
		int offset = y;
		int textOffset = x + 2;

		graphics.setColor(0x00467F);

		graphics.setFont(UiHelper.boldFont);
		if (title != null) {
			graphics.drawString(title, x, offset, Graphics.TOP|Graphics.LEFT);
			offset += UiHelper.boldFont.getHeight() + 2;
		}

		graphics.setFont(UiHelper.underlinedFont);

		// When highlighted, the label is first drawn to measure it, the box is filled to that
		// height, and the label is drawn again in white on top.
		if (highlighted) {
			if (label != null) {
				graphics.setColor(0x00467F);
				contentHeight += TextWrapper.wrappedHeight(graphics, label, textOffset, offset, width);
				graphics.fillRect(x, offset - 3, width - 11, contentHeight + 5);
				graphics.setColor(0xFFFFFF);
				TextWrapper.wrappedHeight(graphics, label, textOffset, offset, width);
			}
		}
		else {
			if (label != null) {
				graphics.setColor(0x00467F);
				contentHeight += TextWrapper.wrappedHeight(graphics, label, textOffset, offset, width);
			}
		}

		// The stored height covers only the label, not the title; the return value is that height
		// minus one line of the underlined font.
		height = contentHeight;

		return height - graphics.getFont().getHeight();
	}

	/**
	 * The parent must be a Widget whose screen has an active listener, or the cast or the call
	 * fails.
	 */
	public final void activate() {
		DebugLog.logConsole("Link activated.");
		((Widget)parent).screen.activeListener.commandAction(command, ((Widget)parent).screen);
	}

}

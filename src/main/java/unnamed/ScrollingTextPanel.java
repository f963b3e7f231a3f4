package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
* A custom ListItem used to display a simple vertical scrolling text box on screen.
**/
public final class ScrollingTextPanel extends Widget implements CommandListener {
  // The title and body of the visible text, and a variable to hold the
  // total height (in pixels) of the wrapped body text.
  private String title = "";
  private String body = "";
  private int textHeight = 0;
  // Internal offset in pixels for our scrolling text panel.
  private int scrollOffset = 0;
  // The size of a single text cell.  Used by the scroller.
  private int lineHeight = UiHelper.mediumFont.getHeight();

  // The next panel to show when this Panel sees an
  // OK Command pressed.
  public Widget nextPanel = null;

  /**
  * Creates a new ScrollingText Panel
  **/
  public ScrollingTextPanel() {
    // OK is present from the start so the panel always has a command that closes it.
    super.addCommand(UiHelper.okCommand);
    super.commandListener = this;
  }

  /**
  * Reset the internal scroll and height values.
  **/
  private void resetScroll() {
    scrollOffset = 0;
    textHeight = 0;
  }

  /**
  * Set the label of this section of text.  It will be displayed in BoldFont
  * directly above the scrolling text.
  **/
  public final void setLabel(String label) {
    if (label == null) {
      label = "";
    }
    this.title = label;
  }

  /**
  * Set the scrolling body text.
  **/
  public final void setBody(String body) {
    resetScroll();
    if (body == null) {
      body = "";
    }
    this.body = body;
  }

  /**
  * Adds a Command, dropping the default OK Command first.
  **/
  public final void addCommand(Command command) {
    super.setDefaultCommand(UiHelper.okCommand);
    super.addCommand(command);
  }

  /**
  * Drops a Command; the OK Command comes back when none are left.
  **/
  public final void setDefaultCommand(Command command) {
    super.setDefaultCommand(command);
    if (super.commands != null && super.commands.getCount() == 0) {
      // Fall back to the OK Command when no Commands remain.
      super.addCommand(UiHelper.okCommand);
    }
  }

  /**
  * paintIn call draws our scrolling text item onto a Graphics canvas.  This call
  * is the replacement for Canvas.paint.  The panel paints within its own bounds;
  * the given bounds are not used.
  *
  * @param g Graphics Context.
  **/
  public final void paintIn(Graphics g, int x, int y, int width, int height) {
    UiHelper.drawBottomBar(g, this.x, this.y, getWidth2(), getHeight2());
    g.setFont(UiHelper.boldFont);
    g.setColor(0x467f);
    // Draw our label as bold text above the scrolling body text.
    g.drawString(title, this.x + 4, this.y + 5, Graphics.TOP | Graphics.LEFT);
    g.setFont(UiHelper.mediumFont);
    g.setColor(0x467f);
    // The clip hides the title row and a bottom margin, so body lines scrolled above the top are
    // cut off. The clip is left in place for the scroll bar.
    g.setClip(this.x, this.y + 4 + lineHeight, getWidth2(), getHeight2() - 10 - lineHeight);
    // textHeight is only refreshed here, so handleKey's DOWN limit uses the value from the last
    // paint.
    textHeight = TextWrapper.wrappedHeight(g, body, this.x + 3, this.y + 6 + lineHeight - scrollOffset,
                                getWidth2() - 10);

    // The visible body height is getHeight2() - lineHeight - 10. With a height of 100 and a
    // lineHeight of 14, that is 76 pixels.
    if (textHeight > getHeight2() - lineHeight - 10) {
      // A scroll bar is necessary - paint one.
      GraphicsUtil.drawScrollBar(g, 0x6F82A2, scrollOffset, getHeight2() - lineHeight - 10,
                    textHeight, getWidth2() - 3, this.y + 5 + lineHeight, getHeight2() - 10 - lineHeight);
    }
  }

  /**
  * handleKey passes key presses to the underlying commands.
  **/
  public final void handleKey(int keyCode) {
    // Keys are ignored until the panel has a screen.
    if (screen == null) return;
    int action = ((CommandCanvas) screen).getGameAction(keyCode);
    switch (action) {
      case Canvas.UP:
        // Each key press moves one line plus 2 pixels of spacing, so a lineHeight of 14 gives 16
        // pixels.
        scrollOffset -= lineHeight + 2;
        if (scrollOffset < 0) {
          scrollOffset = 0;
        }
        repaintArea();
        break;

      case Canvas.DOWN:
        // Scrolling continues while the view's bottom is above the text's end, so the last step
        // can overshoot by up to one step.
        if (scrollOffset + getHeight2() - lineHeight - 10 < textHeight) {
          scrollOffset += lineHeight + 2;
        }
        repaintArea();
        break;

      default:
        // Any other key fires the single left or right Command, if only one is set.
        Command left   = super.commands.second;
        Command right  = super.commands.third;
        if (super.commands.getCount() == 0 && left != null && right == null) {
          super.commandListener.commandAction(left, screen);
        } else
        if (super.commands.getCount() == 0 && left == null && right != null) {
          super.commandListener.commandAction(right, screen);
        }
        break;
    } // end switch (getGameAction)
  } // end handleKey

  /**
  * Reset the bounds of our ListItem based on the parent canvas.
  **/
  public final void attach(NavigationCanvas totemPole) {
    if (totemPole == null) return;
    super.height = totemPole.repaintBar() - 6;
    super.width = totemPole.getWidth() - 9;
    super.x = 4;
    // y works out to repaintBar() - (repaintBar() - 6) - 4 = 2, whatever repaintBar() returns. x =
    // 4 with width - 9 leaves a 5-pixel right margin.
    super.y = totemPole.repaintBar() - getHeight2() - 4;
  }

  /**
  * OK shows the next Panel if one exists, otherwise hides this one.
  **/
  public final void commandAction(Command command, Displayable screen) {
    if (command == UiHelper.okCommand) {
      // Only the OK Command is handled here; others are ignored.
      if (nextPanel != null) {
        nextPanel.show();
      } else {
        hide();
      }
    }
  }

}

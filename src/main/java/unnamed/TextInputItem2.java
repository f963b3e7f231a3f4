/*
 * A labelled text field that is drawn on a canvas and is edited in a full-screen TextBox. reset
 * builds or refreshes the TextBox, finds the Display through the style's manager midlet, and
 * remembers the screen to return to. commandAction then saves the text, cancels, inserts the
 * owner's string or runs the extra command. draw renders the title, the plain or asterisk-masked
 * text and a frame, and caches the resulting height that getHeight3 returns. setText keeps text
 * and its masked copy in step.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputItem2 extends Item implements CommandListener {

    public String title = null;
    public String text = null;
    public int inputMode = TextField.ANY;

    public Command saveCommand = new Command(Resources.get("C_SAVE"), Command.OK, 0);
    public Command cancelCommand = new Command(Resources.get("C_CANCEL"), Command.BACK, 0);
    public Command addCommand = new Command(Resources.get("C_ADD"), Command.ITEM, 0);
    private boolean appendMode = false;
    public Command extraCommand = null;
    public int height = 0;
    /**
     * One asterisk per character of text, shown instead of text in PASSWORD mode.
     */
    public String maskedText = null;

    public BaseScreen owner = null; //reference to parent canvas

    public Display display = null; //reference to parent display

    /**
     * Screen restored when the TextBox closes; captured from the display on the first reset that
     * finds a Display.
     */
    public Displayable returnScreen = null;
    public TextBox textBox = null;

    public TextInputItem2() {
       
    }

    public final int getHeight3() {
        return this.height;
    }

    public TextInputItem2(String title, String text) {
        // Input mode 0 is TextField.ANY.
        this(title, text, 0);
    }

    public TextInputItem2(String title, String text, int inputMode) {
        this.title = title;
        this.text = text;
        // Going through setText fills maskedText; without it maskedText stays null and password
        // mode would show no text.
        if (text != null) setText(text);
        this.inputMode = inputMode;
    }

    public final void setText(String text) {
        // The mask is built by repeated concatenation, e.g. "abc" gives "***"; text must be
        // non-null or length() throws.
        this.maskedText = "";
        for (int i = 0; i < text.length(); i++) {
            this.maskedText += '*';
        }
        this.text = text;
    }

    /**
     * Binds the item to a parent screen: drops the add and cancel commands from it, makes this
     * item its command listener and hides it. extraCommand is stored even when parent is null, but
     * reset adds it to the TextBox only when an owner exists.
     */
    public final void attach(BaseScreen parent, Command cmd) {
        this.owner = parent;

        this.extraCommand = cmd;

        if (this.owner != null) {
            this.owner.removeCommand(addCommand);
            this.owner.removeCommand(cancelCommand);
            this.owner.commandListener = this;
            this.owner.visible = false;
        }
    }

    /**
     * Returns -1 without drawing when there is no style or Graphics. Otherwise the result is the
     * wrapped text height (one font line when empty) plus one font line plus 2, cached in height.
     */
    public final int draw(Graphics g, int x, int y, int w) {

        int h = 0;
        
        if (super.style == null || g == null) {
            return -1;
        }
        g.setColor(0x467F);
        g.setFont(UiUtils.boldFont);
        if (title != null) {
            System.out.println("TITLE: \"" + this.title + "\"");
            g.drawString(this.title, x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(UiUtils.mediumFont);
        if (this.text != null) {
            if (this.inputMode == TextField.PASSWORD) {
                if (this.maskedText != null) {
                    // Text starts one medium-font line plus 4 px below y, with 15 px kept free on
                    // the right.
                    h += TextWrapper.wrappedTextHeight(g, this.maskedText.toString(), x + 2, y + g.getFont().getHeight() + 4, w - 15);
                }
            } else {

                h += TextWrapper.wrappedTextHeight(g, this.text, x + 2, y + g.getFont().getHeight() + 4, w - 15);
            }
        }

        // Focus turns the frame red; otherwise the frame keeps the title colour.
        if (super.focused) {
            g.setColor(0xff0000);
        }


        // Empty or null text still gets a frame one line tall.
        if (h == 0) {
            h = g.getFont().getHeight();
        }
        g.drawRect(x, y + g.getFont().getHeight() - 2, w - 11, h + 4);

        // E.g. font height 12 and text height 24 give 24 + 12 + 2 = 38.
        this.height = h + g.getFont().getHeight() + 2;

        return this.height;
    }

    public final void reset() {
        if (this.textBox == null) {
            // The TextBox is created once and reused, so its commands are added only on the first
            // call; later calls just reload the current text. Input is capped at 255 characters.
            this.textBox = new TextBox(this.title, this.text, 255, this.inputMode);
            this.textBox.addCommand(this.saveCommand);
            this.textBox.addCommand(this.cancelCommand);
            if (this.extraCommand != null && this.owner != null) {
                this.textBox.addCommand(this.extraCommand);
            }
            textBox.setCommandListener(this);
        } else {
            this.textBox.setString(this.text);
        }

        // The Display is resolved lazily through the style's manager midlet. returnScreen is read
        // before the TextBox is made current, so it is the screen that was showing.
        if (this.display == null) {
            if (super.style != null) {
                BaseScreen f = (BaseScreen) super.style;
                if (f.manager != null) {
                    CommandListCanvas ds = (CommandListCanvas) f.manager;
                    if (ds.midlet != null) {
                        this.display = Display.getDisplay(ds.midlet);
                        if (this.returnScreen == null) {
                            this.returnScreen = this.display.getCurrent();
                        }
                    }
                }
            }
        }

        // If no Display was found, the TextBox is not shown.
        if (this.display != null) {
            this.display.setCurrent(this.textBox);
        }
    }

    /**
     * Every branch uses display, so reset must have found one first. Save closes the style screen,
     * stores the TextBox string through setText and restores returnScreen.
     */
    public final void commandAction(Command cmd, Displayable s) {
        //done
        if (cmd == this.saveCommand) {

            ((BaseScreen) super.style).closeScreen();

            this.setText(textBox.getString());

            this.display.setCurrent(this.returnScreen);

        } //return to screen
        else if (cmd == this.cancelCommand) {
            // Cancel while the TextBox is showing returns without saving; from any other screen it
            // reopens the TextBox.
            if (this.display.getCurrent() == this.textBox) {
                ((BaseScreen) super.style).closeScreen();
                this.display.setCurrent(this.returnScreen);
            } else {
                this.display.setCurrent(this.textBox);
            }
        } else if (cmd == this.addCommand) {
            this.display.setCurrent(this.textBox);
            // Outside append mode the owner's string replaces the TextBox contents; in append mode
            // it is joined to existing text with a semicolon.
            if (!this.appendMode) {
                textBox.setString(this.owner.toString());
            } else {
                //append
                if (textBox.getString() != null && textBox.getString().length() > 0) {
                    textBox.setString(textBox.getString() + ";" + this.owner.toString());
                } else {
                    textBox.setString(this.owner.toString());
                }
            }
        } else if (this.extraCommand != null) {
            // The extra command closes the style screen, restores returnScreen, makes owner the
            // manager's current screen and then closes owner.
            if (cmd == this.extraCommand && this.owner != null) {
                ((BaseScreen) super.style).closeScreen();
                this.display.setCurrent(this.returnScreen);
                ((BaseScreen) super.style).manager.setCurrentScreen(this.owner);
                this.owner.closeScreen();
            }
        }
    }
}

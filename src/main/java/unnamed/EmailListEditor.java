/*
 * Edits a list of e-mail addresses inside a form-like component, drawn as stacked boxes with one
 * extra empty box at the end for adding an address. UP and DOWN move selectedIndex between 0 and
 * the list size, where the size itself means the empty box. Activating opens a shared TextBox in
 * place of the current screen. Its Save command adds, replaces or, for blank text, removes the
 * selected entry, and both commands then restore the screen that was showing. joinEmails gives the
 * list as one semicolon-separated string.
 */
package unnamed;

import com.dalritia.MainMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class EmailListEditor extends Component implements CommandListener {
    /**
     * Holds the address strings; selectedIndex ranges from 0 to emails.size(), and the upper value
     * selects the empty add box.
     */
    public Vector emails = null;
    public String title = null;
    public Command saveCommand = new Command(Resources.get("C_SAVE"), Command.OK, 0);
    public Command cancelCommand = new Command(Resources.get("C_CANCEL"), Command.BACK, 0);
    public int contentHeight = 0;
    public int selectedIndex = 0;
    public Display display = null;
    public Displayable previousDisplayable = null;
    public TextBox textBox = null;

    public EmailListEditor(String title) {
        new Command(Resources.get("C_ADD"), Command.ITEM, 0);
        this.title = title;
        emails = new Vector(1);
        dirty = true;
    }

    public EmailListEditor() {
        this(null);
    }

    /**
     * Reports the height measured by the last paint, or 0 before the first paint.
     */
    public final int getHeight3() {
        return contentHeight;
    }

    public final String joinEmails() {
        StringBuffer str = new StringBuffer(20);
        for (int i = 0; i < emails.size(); i++) {
            str.append((String)emails.elementAt(i));
            if (i + 1 < emails.size()) str.append(';');
        }
        return str.toString();
    }

    /**
     * Returns -1 or 1 for a move inside the list and -2 or 2 when the selection is already at the
     * top or at the add box, clamping it there; other actions give 0. With 2 addresses at index 2,
     * DOWN makes 3, which is clamped back to 2, and returns 2.
     */
    public final int getExtraHeight(int action) {
        CommandCanvas rootCanvas = (CommandCanvas)((Widget)parent).screen;
        
        switch (rootCanvas.getGameAction(action)) {
        case Canvas.UP:        
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 0;
                return -2;
            }
            return -1;

        case Canvas.DOWN:
            selectedIndex++;
            if (selectedIndex > emails.size()) {
                selectedIndex = emails.size();
                return 2;
            }
            return 1;

        }

        return 0;
    }
    
    /**
     * Each box is as tall as the wrapped text plus 5 and advances by the text height plus 8;
     * contentHeight records the running total for getHeight3.
     */
    public final int paint(Graphics g, int x, int y, int width) {
        int  height = 0;
        g.setColor(0x467f);
        g.setFont(UiHelper.boldFont);
        if (title != null) {
            g.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
        }


// Draw every address, plus one empty field for adding a new one.
        for (int i = 0; i <= emails.size(); i++) {
            g.setFont(UiHelper.mediumFont);
            g.setColor(0x467f);
            // The first pass reserves one medium-font line for the title row before the first box.
            if (height == 0) {
                height = g.getFont().getHeight();
            }
            
            String text = null;
            if (i < emails.size()) {
                text = (String)emails.elementAt(i);
            }

            int textWrapHeight = 0;
            if (text != null) {
                textWrapHeight = TextWrapper.wrappedHeight(g, text, x + 2, y + height, width - 15);
            }

            // An empty box is sized by one medium-font line, while its placeholder text is drawn
            // in the small font.
            if (textWrapHeight == 0) {
                g.setColor(0x666666);
                textWrapHeight = g.getFont().getHeight();
                
                // Draw the empty watermark field
                g.setFont(UiHelper.smallFont);
                TextWrapper.wrappedHeight(g, Resources.get("S_EMAIL_FIELD_DEFAULT"), x + 2, y + height, width - 15);
            }

            if (highlighted && selectedIndex == i) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0x467f);
            }

            g.drawRect(x, y + height - 2, width - 11, textWrapHeight + 5);
            height += textWrapHeight + 8;
            contentHeight = height;
        }

        return height;
    }

    public final void activate() {
        editOrDelete(0);
    }

    /**
     * Key 1 removes the selected address and moves the selection up one, clamped at 0: deleting
     * index 2 of 3 leaves index 1. On the add box it does nothing. Any other key opens the editor
     * on the selected text, or on "" for the add box.
     */
    public final void editOrDelete(int key) {

        // Key 1 deletes the selected address, anything else opens the editor
        if (key == 1) {
            if (selectedIndex < emails.size()) {
                emails.removeElementAt(selectedIndex);
                selectedIndex--;
                if (selectedIndex < 0) selectedIndex = 0;
            }
            return;
        }

        if (textBox == null) {
            // Built once and reused, limited to 255 characters with the e-mail input constraint.
            textBox = new TextBox(title, "", 255, TextField.EMAILADDR);
            textBox.addCommand(saveCommand);
            textBox.addCommand(cancelCommand);
            textBox.setCommandListener(this);
        }
        if (selectedIndex == emails.size()) {
            textBox.setString("");
        } else if (selectedIndex < emails.size()) {
            textBox.setString((String)emails.elementAt(selectedIndex));
        }
        
        // The display and the screen to return to are captured only on the first edit, so later
        // edits return to that same screen.
        if (display == null && parent != null && ((Widget)parent).screen != null && ((CommandCanvas)((Widget)parent).screen).midlet != null) {
            display = Display.getDisplay(((CommandCanvas)((Widget)parent).screen).midlet);
            if (previousDisplayable == null) {
                previousDisplayable = display.getCurrent();
            }
        }

        if (display != null) {
            display.setCurrent(textBox);
        }
    }


    /**
     * Save trims the text; blank text removes the selected address, if there is one. Otherwise an
     * invalid address opens an error form, a new address is appended, or the selected one is
     * replaced.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {            
            ((Widget)parent).show();            

            String subject = textBox.getString();
            subject = subject.trim();
            if (subject == null || subject.equals("")) {
                // Delete the selected element, if there is one.
                if (emails.size() > 0 && selectedIndex < emails.size()) {
                    emails.removeElementAt(selectedIndex);
                    selectedIndex--;
                    if (selectedIndex < 0) selectedIndex = 0;
                }

                display.setCurrent(previousDisplayable);
                return;
            }

            if (!isValidEmail(subject)) {
                MainMIDlet midlet2 = (MainMIDlet)((CommandCanvas)((Widget)parent).screen).midlet;
                midlet2.showMessageWithForm(Resources.get("T_ERROR"), Resources.get("E_INVALID_DEST_EMAIL"), parent);
            } else if (selectedIndex == emails.size()) {
                // This is a new one
                if (subject != null && !subject.equals("")) {
                    emails.addElement(subject);
                    // Moving past the new entry keeps the selection on the add box: with 2
                    // addresses at index 2, adding one gives 3 addresses and index 3.
                    selectedIndex++;
                }
            } else {
                emails.setElementAt(subject, selectedIndex);
            }
            
            // Runs after every non-blank branch, the error branch included.
            display.setCurrent(previousDisplayable);
        } else if (command == cancelCommand) {
            ((Widget)parent).show();
            display.setCurrent(previousDisplayable);
        }
    }

    public final String toString() {
        return joinEmails();
    }
    
    /**
     * Looser than AppSettings.isValidEmail: it needs an '@' after the first character and a last
     * '.' at least two places after it, so "a@b." passes while "a@.c" and "ab@c" fail.
     */
    private static boolean isValidEmail(String emailAddress) {
		String value = emailAddress.trim();
		int atPos = value.indexOf('@');
		int dotPos = value.lastIndexOf('.');
		if (atPos > 0 && dotPos > atPos + 1) {
			return true;
		}

        return false;
	}
}

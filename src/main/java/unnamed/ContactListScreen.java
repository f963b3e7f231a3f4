/*
 * Shows a titled list of contact addresses inside a Widget, with one extra row after the last
 * contact for adding an address, and lets the user add or edit entries through a text form.
 * handleKey moves selectedIndex over contacts.size() + 1 rows, and activate either opens the form
 * for the selected contact's type or shows a menu of email, fax and mobile types with this object
 * as its option listener. commandAction builds the Form for a chosen type, and on save it
 * validates the text and then replaces, appends or removes the entry before restoring the previous
 * screen. selectedIndex, destinationType and contactKind are set before the form opens and read
 * again when it is saved, so they must not change in between.
 */
package unnamed;

import com.dalritia.AppUtils;
import com.dalritia.DebugLog;
import com.dalritia.MainMIDlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class ContactListScreen extends Widget implements CommandListener 
{
	/**
	 * Elements, each carrying text, a destination type and a contact kind; commandAction and
	 * update replace, append or remove them by selectedIndex.
	 */
	private Vector contacts = null;
    private String title;
    private OptionBox typeMenu;
    private Command emailCommand;
    private Command faxCommand;
    private Command mobileCommand;
    private Form editForm;
    private TextField addressField;
    private Display display;
	private Displayable previousScreen;
	
    /**
     * Ranges from 0 to contacts.size(); the value contacts.size() stands for the add-address row.
     */
    private int selectedIndex = 0;
    /**
     * Running total of row heights, left holding the full list height after each paint.
     */
    private int contentHeight = 0;
    /**
     * Set by commandAction to 103 for the email command or 115 for fax and mobile, and checked on
     * save to choose the validation.
     */
    private int destinationType;
    /**
     * Set to 4 for fax or 16 for mobile; the email command leaves the previous value in place.
     */
    private int contactKind;
        
	/**
	 * The title may be null; paint then skips drawing it but still reserves one title-font line.
	 */
	public ContactListScreen(String title) 
	{
        super();
        this.title = title;
        contacts = new Vector(1);
        super.markDirty(true);
        super.setEnabled(true);
	}

	public ContactListScreen()
    {
	     this(null);
    }

    public int getPaintedHeight() {
        return contentHeight;
    }
  
    /**
     * With the list empty, index 0 is the add row.
     */
    public void clearContacts()
    {
        contacts.removeAllElements();
        selectedIndex = 0;
    }
    
	/**
	 * Returns true only when the selection really moved; at either end it clamps and returns
	 * false. With 2 contacts, DOWN from 2 gives 3, which is clamped back to 2 and returns false;
	 * any other game action also returns false.
	 */
	public boolean handleKey(int game_action) 
    {
        switch (game_action)
        {
        case Canvas.UP:
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 0;
                return false;
            }
            return true;
        case Canvas.DOWN:
            selectedIndex++;
            if (selectedIndex > contacts.size()) {
                selectedIndex = contacts.size();
                return false;
            }
            return true;
        }
        return false;
    }
			
	/**
	 * Draws the title, then one row per contact plus the add row, and returns the total height
	 * used.
	 */
	public int paint(Graphics g, int x,int y, int width, int height) 
    {
        int ypos = 0;
        g.setColor(0x00467f);
        g.setFont(AppUtils.titleFont);
        if (title != null)
        	g.drawString(title, x, y, 20);

        // Measured while the title font is still set, before each row switches to the body font.
        int footprintHeight = g.getFont().getHeight();
        
        ypos += footprintHeight;
        
        Element e;
        
        if (contacts.size() > 0) {
        	ypos += 4;
        }
        // the row after the last contact is the "add address" option
        for (int i=0; i <= contacts.size(); i++) 
	        {
           	// Despite the name, this is true only for the extra add row past the last contact.
           	boolean hasContact = false;
           	g.setFont(AppUtils.bodyFont);
        	g.setColor(0x00467f);
        	String displayString = null;
        	int h = 0;
        	if (i < contacts.size()) {
        		e = (Element) contacts.elementAt(i);
        		displayString = e.getDisplayText();
	    	} else {
        		displayString = null;
        		hasContact = true;
        	}

            h = 0;
            int textX = x + 2;
            if (contacts.size() > 0)
            	textX += 3;
            if (displayString != null) {
	            // wrappedTextHeight both draws the wrapped text and returns lines times font
	            // height plus 2.
	            h = GraphicsUtil.wrappedTextHeight(
	            	g, 
	            	displayString,
	            	textX, 
	            	y + ypos, 
	            	width - 15
	            );
            }
             
        	// The add row is one body-font line high, and its label is drawn in grey only while it
        	// is selected.
        	if (hasContact) {
        		g.setColor(0xaaaaaa);
                h = g.getFont().getHeight();
            	if (isVisible() && selectedIndex == i) {
                    GraphicsUtil.wrappedTextHeight(
                    	g, 
                    	Resources.get("S_ADD_ADDRESS"),
                    	textX, 
                    	y + ypos, 
                    	width - 15
                    );
            	}
        	}
	            
	            g.setColor(0x00467f);
            	// With no contacts, the single add row gets a double frame whether or not it is
            	// selected.
            	if (isVisible() && contacts.size() == 0) {
               	    // nothing to show
               	    g.drawRect(x,y + ypos - 2, width - 11, h + 5);
                    g.drawRect(x-1,y + ypos - 3, width - 9, h + 7);
            	} else 
            	{
            	    
                    if ((isVisible() && selectedIndex == i) || (isVisible() && hasContact))
            	        g.drawRect(x+3,y + ypos - 2, width - 17, h + 5);
                    
                	if (isVisible() && selectedIndex == i) 
                	    g.drawRect(x+2,y + ypos - 3, width - 15, h + 7);
            	}
            	// Each row adds its height plus 8 pixels; a one-line contact in a 12-pixel font
            	// measures 14, so ypos grows by 22.
            	ypos += h + 8;
            	contentHeight = ypos;
        }
        
        // The outer frame spans from just under the title to the last row; it is skipped when the
        // list is empty and visible, where the double frame is drawn instead.
        if (contacts.size() > 0 || (contacts.size() == 0 && !isVisible())) {
        	g.drawRect(
            	x,
            	y + footprintHeight - 2, 
            	width - 11, 
            	ypos - footprintHeight
        	);
        }
        return ypos;
    }

    /**
     * Removes the selected contact and moves the selection up, clamping at 0 so removing index 0
     * keeps index 0; on the add row nothing is removed and only a repaint is requested.
     */
    public void update()
    {
        // it is ok to remove the current selection if it is beyond the 
        // end of the list (it is the add option)
    	if (selectedIndex < contacts.size()) {
	        contacts.removeElementAt(selectedIndex);
	        selectedIndex--;
	        if (selectedIndex < 0) 
	        	selectedIndex = 0;
	    }
    	container.requestRepaint();
	}
    
    public void activate()
    {
		// An existing contact reopens the form through the matching type command; email is matched
		// by destination type alone, and any other combination does nothing.
		if (selectedIndex >= 0 && selectedIndex < contacts.size()) 
		{
			// select one to edit
			Element e = (Element)
				contacts.elementAt(selectedIndex);
			
			contactKind    = e.getContactKind();	
			destinationType = e.getDestinationType();

			if (destinationType == 115 &&
				contactKind == 4)
			{
				commandAction(faxCommand, null);
			} 
			else 
			if (destinationType == 115 &&
				contactKind == 16)
			{
				commandAction(mobileCommand, null);
			}
			else if (destinationType == 103)
			{
				commandAction(emailCommand, null);
			}
		} 
		else 
		{
		    // menu of address types to add
		    if (typeMenu == null) {
		        typeMenu = new OptionBox();
		
		        emailCommand = new Command(Resources.get("C_ADDRESS_TYPE_EMAIL"),Command.ITEM,0);
		        faxCommand = new Command(Resources.get("C_ADDRESS_TYPE_FAX"),Command.ITEM,0);
		        mobileCommand = new Command(Resources.get("C_ADDRESS_TYPE_MOBILE"),Command.ITEM,0);
		
		        typeMenu.addOption(emailCommand);
		        typeMenu.addOption(faxCommand);
		        typeMenu.addOption(mobileCommand);
		        
		        typeMenu.setOptionListener(this);
		        typeMenu.setTitle(Resources.get("T_SELECT_TYPE"));
		        container.getDisplay().addItem(typeMenu, true);
		    } else {
		        typeMenu.show();
		    }
		}
	}
 
	/**
	 * Handles the form's save and cancel commands first, then the three type commands from the
	 * menu.
	 */
	public void commandAction(Command c, Displayable d)
	{
        /*
         *  SCREEN COMMANDS
         */
		if (c == EditField.saveCommand)
		{
			container.show(); 
			String newText = 
				addressField.getString().trim();
    			
			// Breaking out of this block skips the list update, but the previous screen is still
			// restored and the fax check still runs.
			save:
			{
    		if (newText != null && newText.length() != 0)
    		{
    	    	/*
    	    	 * contact info validation
    	    	 */
    			if (destinationType == 103) 
    	    	{
    	    		String s = newText;
    	    		s = s.trim();
    	    		int at = s.indexOf('@');
    	    		int dot = s.lastIndexOf('.');
    	    		boolean valid_address = 
    	    			( (at > 0) && 
    	    			(dot > at+1 ) && (dot < s.length()-2) );
    	    		
    	    		if (!valid_address)
    	    		{
    	    			MainMIDlet main = 
    	    				(MainMIDlet)
    	    					((AppContext) container.
    	    							getDisplay()).getMidlet();
    	    			main.showMessage(Resources.get(
    	    				"T_ERROR"), 
    	    				Resources.get(
    	    					"E_INVALID_DEST_EMAIL"));
    	    			break save;
    	    		}
    	    	} 
    	    	if (destinationType == 115) 
    	    	{
    	    		// A leading '+' raises the minimum from 8 to 9 characters, so "+4412345" (8
    	    		// characters) is rejected.
    	    		String digits = AppUtils.extractDigits(newText);
    	    		
    	    		boolean valid_number = false;
    	    		
    	    		if (digits.startsWith("+")) {
    	    			valid_number = (digits.length() > 8);
    	    		} else {
    	    			valid_number = (digits.length() > 7);
    	    		}
    	    		if (!valid_number)
    	    		{
    	    			MainMIDlet main = 
    	    				(MainMIDlet)
    	    				 	((AppContext) container.
    	    				 		getDisplay()).getMidlet();
    	    			if (contactKind == 4)
	    	    			main.showMessage(Resources.get(
	    	    				"T_ERROR"), 
	    	    				Resources.get(
	    	    					"E_INVALID_DEST_FAX"));
    	    			else if (contactKind == 16)
    	    				main.showMessage(Resources.get(
		    	    			"T_ERROR"), 
		    	    			Resources.get(
		    	    				"E_INVALID_DEST_MOBILE"));
    	    			break save;
    	    		}
    	    	}
    			
    			
    			/*
    			 *  save the contact
    			 */
    			if (selectedIndex == contacts.size()) {
    				if (newText != null && !newText.equals("")) {
	    				Element new_e = new Label();
	    				new_e.setText(newText);
	    				new_e.setDestinationType(destinationType);
	    				new_e.setContactKind(contactKind);
	    				contacts.addElement(new_e); 
	    				
	    				selectedIndex++;
    				}
    			}
    			else {
    				// An existing entry is replaced by a new Label rather than changed in place.
    				Element new_e = new Label();
    				new_e.setText(newText);
    				new_e.setDestinationType(destinationType);
    				new_e.setContactKind(contactKind);
    				contacts.setElementAt(new_e, selectedIndex);
    			}
    		} else {
    		    // if the field is empty then we remove this item from the 
    		    // contacts list
    		    DebugLog.debug("contacts.size()=" + 
    		    		contacts.size());
    		    // Empty text deletes the selected contact; on the add row there is nothing to
    		    // remove.
    		    if (contacts.size() > 0 &&
    		    	selectedIndex < contacts.size() ) {
                    contacts.removeElementAt(selectedIndex);
                    selectedIndex--;
                    if (selectedIndex < 0)
                    	selectedIndex = 0;
    		    }
    		}
			}
    			
    		// Runs even after a validation failure, behind the message that was shown.
    		display.setCurrent(previousScreen);
    		
    		// the scan type becomes fax as soon as 
    		// one of the contacts specified is for a fax
    		if (hasFaxContact())
    		{
    			MainMIDlet mainMIDlet = 
			 		(MainMIDlet) ((AppContext) 
			 				container.getDisplay()).getMidlet();
    	    	mainMIDlet.setScanType(1);
    	    	mainMIDlet.updateOverviewTitle();
    		}
    		return;
    	}
    	/*  cancel
    	 *    
    	 */
    	else if (c == EditField.cancelCommand)
    	{
    		// Cancel from the form returns to the previous screen; from any other screen the form
    		// is shown again.
    		if (display.getCurrent() == editForm) {
				container.show();
	    		display.setCurrent(previousScreen); // destination screen
	    		return;
    		} 
    		// otherwise bring the edit form back
    		display.setCurrent(editForm);
    		return;
    	}
		
		
        /*
         * MENU SCREEN COMMANDS
         */
        if (c == emailCommand || 
        	c == faxCommand || 
        	c == mobileCommand) 
        {
        	if (c == faxCommand) {
        		
        		MainMIDlet mainMIDlet = 
        			(MainMIDlet)((AppContext)container.
        					getDisplay()).getMidlet();
        		
        		// Fax is refused with an error for scan type 4 (photo), before any form is built.
        		if (mainMIDlet.getFileSystem().getScanType() == 4) {
        			
	    			// FAX IS ONLY AVAILABLE FOR 
	    			// DOCUMENTS
	        		mainMIDlet = (MainMIDlet) ((AppContext) container.getDisplay()).getMidlet();
	    			mainMIDlet.showErrorText(Resources.get("E_FAX_NOTES_ONLY"));
        			return;
        		}
        	}
        		
        	// A new form and field are built on every call, holding up to 255 characters; the
        	// constraints set below replace EMAILADDR for the phone types.
        	editForm = new Form("");          // create the Form   
            addressField = new TextField("", "", 255, TextField.EMAILADDR); 
            addressField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            editForm.addCommand(EditField.saveCommand);
            editForm.addCommand(EditField.cancelCommand);
            editForm.append(addressField);                // add the field to the Form 
            editForm.setCommandListener(this);
            
            if (c == emailCommand)
            {
                editForm.setTitle(
                	Resources.get(
                		"T_EMAIL_ADDRESS_FIELD"));
                addressField.setLabel(Resources.get("S_ENTER_ADDRESS"));
                addressField.setConstraints(TextField.EMAILADDR);
                destinationType = 
                	103;
            } else if (c == faxCommand)
            {
                editForm.setTitle(
                	Resources.get(
                		"T_FAX_NUMBER_FIELD"));
                addressField.setLabel(Resources.get("S_COUNTRY_CODE_REQUIRED"));
                addressField.setConstraints(TextField.PHONENUMBER);
                destinationType = 
                	115;
                contactKind      = 
                	4;
            } else if (c == mobileCommand)
            {
                editForm.setTitle(
                	Resources.get(
                		"T_MOBILE_NUMBER_FIELD"));
                addressField.setLabel(Resources.get("S_COUNTRY_CODE_REQUIRED"));
                addressField.setConstraints(TextField.PHONENUMBER);
                destinationType = 
                	115;
                contactKind      = 
                	16;
            }
            
            // The field starts empty for the add row or holds the selected contact's text.
            if (selectedIndex == contacts.size()) {
            	// new address
                addressField.setString("");
            } else if(selectedIndex < contacts.size())
            {
                Element e = 
                	(Element) contacts.elementAt(selectedIndex);
                addressField.setString(
                		e.getText());
            }
            
            // previousScreen is captured only on the first form opening and reused for every later
            // return.
            display = Display.getDisplay(((AppContext)container.
					getDisplay()).getMidlet());
            
            if (previousScreen == null)
            	previousScreen = display.getCurrent();
            
            if (display == null) return;
            display.setCurrent(editForm);
            return;
        }
    }
	
	public Vector getContacts()
	{
	    return contacts;
	}
	
	/**
	 * True as soon as any contact has kind 4; an empty list gives false.
	 */
	public boolean hasFaxContact()
	{
		Enumeration en = contacts.elements();
		while (en.hasMoreElements()) {
			Element e = 
				(Element) en.nextElement();
			if (e.getContactKind() == 4)
				return true;
		}
		return false;
	}
}

/*
 * On its own thread, uploads the scans with the title field's text, taking contacts from the share
 * field, or an empty Vector when there are none.
 */
package com.dalritia;

import java.util.Vector;

final class InfoFormThread extends Thread
{
    private final MainMIDlet midlet;
    
    
	InfoFormThread(MainMIDlet midlet)
	{
	    this.midlet = midlet;
	}

	public final void run()
	{
	    Vector v = null;
        if(MainMIDlet.getShareField(midlet) != null)
            v = MainMIDlet.getShareField(midlet).getContacts();
        if(v == null)
            v = new Vector();
        midlet.uploadScans(v, MainMIDlet.getTitleField(midlet).getText(), "");
	    
	}
}

package com.dalritia;

import java.io.ByteArrayInputStream;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * Imports a contact card downloaded from an alert into the phone's address book: findItem reads
 * the card, and commitContact stores the card last read.
 */
public final class ContactImporter
{
    private ContactList list;
    private Contact found;

    /**
     * Returns the first contact of the vCard data, or null when the data holds none or the
     * address book cannot be opened.
     */
    public final PIMItem findItem(byte[] vcard)
    {
        found = null;
        if (vcard == null) {
            return null;
        }
        try {
            PIMItem[] items = PIM.getInstance().fromSerialFormat(new ByteArrayInputStream(vcard), "UTF-8");
            if (items.length > 0 && items[0] instanceof Contact && getList() != null) {
                found = (Contact) items[0];
            }
        } catch (Exception e) {
            DebugLog.log("Reading vCard failed: " + e.getMessage());
        }
        return found;
    }

    /** The address book, opened on first use; null when the phone refuses it. */
    public final PIMList getList()
    {
        if (list == null) {
            try {
                list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
            } catch (Exception e) {
                DebugLog.log("Opening the address book failed: " + e.getMessage());
            }
        }
        return list;
    }

    /** Stores the contact last found in the address book. */
    public final void commitContact()
    {
        if (found == null || list == null) {
            return;
        }
        try {
            list.importContact(found).commit();
        } catch (Exception e) {
            DebugLog.log("Adding the contact failed: " + e.getMessage());
        }
    }
}

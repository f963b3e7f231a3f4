/* Stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator 2.0.4 lacks: the address
 * book. Only what the app calls. */
package javax.microedition.pim;

public interface ContactList extends PIMList {
    /** A copy of the contact that belongs to this list; commit stores it. */
    Contact importContact(Contact contact);
}

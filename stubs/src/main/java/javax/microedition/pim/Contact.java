/* Stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator 2.0.4 lacks: the address
 * book. Only what the app calls. */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
    int ATTR_FAX = 4;
    int ATTR_MOBILE = 16;
}

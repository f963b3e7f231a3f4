/* Stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator 2.0.4 lacks: the address
 * book. Only what the app calls. */
package javax.microedition.pim;

public interface PIMItem {
    int countValues(int field);
    String getString(int field, int index);
    String[] getStringArray(int field, int index);
    int getAttributes(int field, int index);
    void commit() throws PIMException;
}

/*
 * Shows stored text notes as a selectable list backed by a named record store: the constructor
 * loads every record, addNote appends a new unique note to both store and list, and key code 1002
 * opens a confirmation alert whose continue command deletes the selected note. Each store
 * operation opens the store, creating it if absent, and closes it in finally. Exceptions are
 * swallowed, and the list and recordIds change only after the store call succeeds, so a failed
 * write leaves both as they were.
 */
package unnamed;

import com.dalritia.DebugLog;

import com.dalritia.MenuCommands;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Note history kept in a record store, a row for each title sent, from which the title field
 * takes a value. recordIds holds the store id for each list item at the same index, so the two
 * must always change together.
 */
public final class Selectable extends VirtualList implements CommandListener
{
    public Selectable(String storeName)
    {
        this.storeName = storeName;
        setTitle(Resources.getString("T_NOTE_HISTORY"));
        // Must run after storeName is set, since loading opens the store by that name.
        loadNotes();
    }

    public final void onKey(int keyCode)
    {
        if (keyCode == 1002) {
            showDeleteConfirm();
        } else {
            super.onKey(keyCode);
        }
    }

    /** The text of the selected note, or null when there is none. */
    public final String getValue()
    {
        if (selectedIndex < 0 || selectedIndex >= getItemCount()) {
            return null;
        }
        return ((LabelledText) getItem(selectedIndex)).text;
    }

    private void showDeleteConfirm()
    {
        // The alert is built and added to the display only once; later calls show the same
        // instance.
        if (confirmDialog == null) {
            confirmDialog = new AlertScreen();
            confirmDialog.setTitle(Resources.getString("T_WARNING"));
            confirmDialog.setContent(Resources.getString("I_DELETE_NOTE"));
            confirmDialog.addCommand(MenuCommands.continueCommand);
            confirmDialog.addCommand(UiHelper.backCommand);
            confirmDialog.setCommandListener(this);
            getDisplay().addItem(confirmDialog, false);
        }

        confirmDialog.show();
    }

    public final void commandAction(Command cmd, Displayable d)
    {
        if (cmd == UiHelper.backCommand) {
            confirmDialog.detach();
            show();
        } else if (cmd == MenuCommands.continueCommand) {
            // Deletes whichever item is selected when continue is pressed, then returns from the
            // alert to the list.
            deleteNote(selectedIndex);
            confirmDialog.detach();
            show();
            reset();
        }
    }

    private void deleteNote(int index)
    {
        // Bounds are checked against recordIds, which stays the same length as the list.
        if (index < 0 || index >= recordIds.size()) {
            return;
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            Integer recId = (Integer) recordIds.elementAt(index);

            if (recId != null) {
                // The record is deleted first; only then are the list item and its id removed at
                // the same index, keeping both in step.
                store.deleteRecord(recId.intValue());
                removeItem(index);
                recordIds.removeElementAt(index);
            }
        } catch (Exception e) {

        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    public final void addNote(String note)
    {
        if (note == null || note.equals("")) {
            return;
        }

        // Don't add duplicates
        for (int i = 0; i < getItemCount(); i++) {
            LabelledText item = (LabelledText) getItem(i);

            if (item.text != null && item.text.equals(note)) {
                return;
            }
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Uses the platform default encoding, which loadNotes also uses when turning records
            // back into strings.
            byte[] recordBytes = note.getBytes();
            int id = store.addRecord(recordBytes, 0, recordBytes.length);

            // The item and id are appended only for a positive record id, so a note appears in the
            // list only once it is stored.
            if (id > 0) {
                addItem(new LabelledText(null, note));
                recordIds.addElement(new Integer(id));
            }

            DebugLog.log("Added record");
        } catch (Exception e) {

        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    private void loadNotes()
    {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // No filter and no comparator, so notes load in whatever order the record store
            // enumerates them.
            RecordEnumeration en = store.enumerateRecords(null, null, false);

            if (en == null) {
                // Returning here still runs the finally block, so the store is closed.
                return;
            }

            while (en.hasNextElement()) {
                int recordId = en.nextRecordId();
                byte[] recordBytes = store.getRecord(recordId);
                String scannedString = new String(recordBytes);

                addItem(new LabelledText(null, scannedString));
                recordIds.addElement(new Integer(recordId));
            }
        } catch (Exception e) {

        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    public Vector recordIds = new Vector();
    private final String storeName;
    public AlertScreen confirmDialog = null;
}

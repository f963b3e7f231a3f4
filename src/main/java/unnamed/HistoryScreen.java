package unnamed;

import com.dalritia.MainMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Note history kept in a record store. recordIds holds the store id for each list item at the same
 * index, so the two must always change together.
 */
public final class HistoryScreen extends ScrollMenu implements CommandListener
{
    public HistoryScreen(MainMIDlet midletRef)
    {
        setLabel(Strings.getString("T_NOTE_HISTORY"));
        loadNotes();
    }

    public final void handleKey(int keyCode)
    {
        // Key 1002 asks for confirmation before deleting the selected note.
        if (keyCode == 1002) {
            showDeleteConfirm();
        } else {
            super.handleKey(keyCode);
        }
    }

    private void showDeleteConfirm()
    {
        // The dialog is built and pushed only once; later calls show the same instance.
        if (confirmDialog == null) {
            confirmDialog = new ScrollingTextPanel();
            confirmDialog.setLabel(Strings.getString("T_WARNING"));
            confirmDialog.setBody(Strings.getString("I_DELETE_NOTE"));
            confirmDialog.addCommand(MainMIDlet.continueCommand);
            confirmDialog.addCommand(UiHelper.backCommand);
            confirmDialog.commandListener = this;
            screen.push(confirmDialog, false);
        }

        screen.show(confirmDialog);
    }

    public final void commandAction(Command cmd, Displayable d)
    {
        if (cmd == UiHelper.backCommand) {
            confirmDialog.hide();
            show();
        } else if (cmd == MainMIDlet.continueCommand) {
            deleteNote(selectedIndex);
            confirmDialog.hide();
            show();
            reset();
        }
    }

    private void deleteNote(int index)
    {
        // An index with no matching record id is ignored.
        if (index < 0 || index >= recordIds.size()) {
            return;
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            Integer recId = (Integer) recordIds.elementAt(index);

            // The record is deleted before the list entry. If the store throws, the list and
            // recordIds still match the store.
            if (recId != null) {
                store.deleteRecord(recId.intValue());
                removeItem(index);
                recordIds.removeElementAt(index);
            }
        } catch (Exception e) {

        } finally {
            // Closing in finally releases the store on every path, including the early return and
            // swallowed errors. Close failures are ignored.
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
            TextListItem item = (TextListItem) getItem(i);

            // Only an exact text match counts as a duplicate.
            if (item.subtitle != null && item.subtitle.equals(note)) {
                return;
            }
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Encoded with the platform default charset. loadNotes decodes the same way, so notes
            // round-trip on one device.
            byte[] recordBytes = note.getBytes();
            int id = store.addRecord(recordBytes, 0, recordBytes.length);

            // The item and its id are added only after the store accepts the record, which keeps
            // indexes aligned.
            if (id > 0) {
                addItem(new TextListItem(null, note, true));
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
            // No filter or comparator is used, so notes appear in whatever order the enumeration
            // yields.
            RecordEnumeration en = store.enumerateRecords(null, null, false);

            if (en == null) {
                return;
            }

            while (en.hasNextElement()) {
                int recordId = en.nextRecordId();
                byte[] recordBytes = store.getRecord(recordId);
                String scannedString = new String(recordBytes);

                addItem(new TextListItem(null, scannedString, true));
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
    private static String storeName = "dalritia_history";
    public ScrollingTextPanel confirmDialog = null;
}

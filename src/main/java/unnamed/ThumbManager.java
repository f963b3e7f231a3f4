/*
 * Keeps a list of JPEG file entries gathered by recursively scanning file-system paths. Entries
 * are deduplicated by a key made of the file name plus the size, and the list is sorted after a
 * scan. Selection lives on each entry through hasIcon and cycleIcon, while selectedCount and three
 * group vectors keyed by iconType track the selected entries, and callers keep these in step
 * through addToGroup and removeFromGroup. Deleting removes the entry from the list at once and
 * deletes the files on disk on a background thread.
 */
package unnamed;

import com.dalritia.MainMIDlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class ThumbManager {

    /**
     * Counts selected entries, but the group vectors are not always filled to match:
     * setAllSelected(true) sets the count without adding anything to a group.
     */
    public int selectedCount = 0;
    /**
     * False while scanPaths is running and true once it has finished.
     */
    public boolean scanning = false;
    /**
     * Static and shared by every instance, it becomes true once any scanned file reports a
     * positive lastModified, and no shown code ever resets it.
     */
    private static boolean hasModifiedDates = false;
    public Vector items = new Vector();
    /**
     * Both the key and the value are the file name followed by the size, so "a.jpg" of 120 bytes
     * gives "a.jpg120". Keys are never removed, even by deleteAt, so a file with the same name and
     * size is skipped afterwards.
     */
    public Hashtable seenKeys = new Hashtable();
    public ThumbnailCache loader = new ThumbnailCache(this);
    /**
     * Selected entries are grouped by iconType: 1 goes to groupOne, 2 to groupTwo and 3 to
     * groupThree, and getGroup reads them out.
     */
    private Vector groupTwo = new Vector();
    private Vector groupOne = new Vector();
    private Vector groupThree = new Vector();

    /**
     * The argument is not kept.
     */
    public ThumbManager(MainMIDlet aMid) {
    }

    public final FileEntry findByPath(String aPath) {
        if (aPath == null) {
            return null;
        }
        FileEntry e;
        Enumeration elements = items.elements();
        while (elements.hasMoreElements()) {
            e = (FileEntry) elements.nextElement();
            // Runs a linear search and returns the first entry whose path string is equal to the
            // argument.
            if (e.path.equals(aPath)) {
                return e;
            }
        }
        return null;
    }

    public final int size() {
        return items.size();
    }
    
    public final void addItem(FileEntry aItem, boolean aAtBeginning) {
        // Builds the same key as scanDirectory, so an entry added here and a file found by a scan
        // count as duplicates of each other.
        String comp = new StringBuffer().append(aItem.getFileName()).append(aItem.size).toString();
        if (seenKeys.containsKey(comp)) {
            return;
        }

        seenKeys.put(comp, comp);
        if (aAtBeginning) {
            items.insertElementAt(aItem, 0);
        } else {
            items.addElement(aItem);
        }
    }

    public final FileEntry itemAt(int aIndex) {
        if (aIndex >= items.size() || aIndex < 0) {
            return null;
        }
        return (FileEntry) items.elementAt(aIndex);
    }

    public final void setAllSelected(boolean aSelected) {
        for (int i = 0; i < items.size(); i++) {
            FileEntry e = (FileEntry) items.elementAt(i);
            if (e != null) {
                // Each entry gets cycleIcon with the requested state, but the groups are filled by
                // neither branch below.
                e.cycleIcon(aSelected);
            }
        }

        if (aSelected) {
            // The count is taken from the list size rather than from how many entries actually
            // report an icon.
            selectedCount = items.size();
        } else {
            selectedCount = 0;
            groupTwo.removeAllElements();
            groupOne.removeAllElements();
            groupThree.removeAllElements();
        }
    }

    public final boolean isSelectedAt(int aIndex) {
        if (aIndex < 0 || aIndex >= items.size()) {
            return false;
        }
        FileEntry e = (FileEntry) items.elementAt(aIndex);
        return e.hasIcon();
    }

    public final int indexOfItem(FileEntry aItem) {
        return items.indexOf(aItem);
    }

    public final boolean toggleAt(int aIndex) {
        if (aIndex < 0 || aIndex >= items.size()) {
            return false;
        }
        FileEntry e = (FileEntry) items.elementAt(aIndex);
        // The count changes only when hasIcon actually flips after cycleIcon. Group membership is
        // not updated here.
        boolean wasSelected = e.hasIcon();
        if (wasSelected) {
            e.cycleIcon(false);
        } else {
            e.cycleIcon(true);
        }

        if (!wasSelected) {
            if (e.hasIcon()) {
                selectedCount++;
            }
        } else {
            if (!e.hasIcon()) {
                selectedCount--;
            }
        }
        return e.hasIcon();
    }

    public final FileEntry deleteAt(final int aIndex) {
        // Allows aIndex equal to size(), but in that case itemAt returns null and the check below
        // ends the call.
        if (aIndex < 0 || aIndex > items.size()) {
            return null;
        }

        final FileEntry entryToRemove;
        if ((entryToRemove = itemAt(aIndex)) == null) {
            return null;
        }

        Thread deleteThread = new Thread() {

            private final FileEntry entry = entryToRemove;

            @Override
            public void run() {
                FileConnection file = null;
                FileConnection thumbnail = null;

                try {
                    file = (FileConnection) Connector.open(entry.path, Connector.READ_WRITE);
                    if (file.exists()) {
                        // Compares object references. When the label is a different object from
                        // the path, it is opened as a separate file and deleted before the main
                        // file.
                        if (entry.getLabel() != entry.path) {
                            thumbnail = (FileConnection) Connector.open(entry.getLabel(), Connector.READ_WRITE);
                            if (thumbnail.exists()) {
                                thumbnail.delete();
                            }
                        }
                        file.delete();
                    }
                } catch (Exception e) {
                } finally {
                    // Each connection is closed in its own try block, so a failure closing one
                    // still lets the other be closed.
                    try {
                        if (file != null) {
                            ((Connection) file).close();
                        }
                    } catch (Exception ex) {
                    }
                    try {
                        if (thumbnail != null) {
                            ((Connection) thumbnail).close();
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        };
        // The thread runs concurrently and is not joined. The list is updated and the entry is
        // returned while the files may still exist on disk.
        deleteThread.start();

        // removeFromGroup also lowers selectedCount, so the count stays in step for a selected
        // entry.
        if (entryToRemove.hasIcon()) {
            removeFromGroup(entryToRemove);
        }
        items.removeElement(entryToRemove);

        return entryToRemove;
    }

    private void scanDirectory(String aPath) throws IOException {
        Logger.logConsole(new StringBuffer().append("Process Directory: ").append(aPath).toString());
        
        if (aPath == null) {
            return;
        }

        // Any path that contains this substring is skipped, together with everything below it.
        if (aPath.indexOf("c:/pictures/dalritia/") >= 0) {
            return;
        }
        FileConnection enumerator = null;
        FileConnection child = null;
        try {
            enumerator = (FileConnection) Connector.open(aPath, Connector.READ);
            Enumeration children = enumerator.list();
            while (children.hasMoreElements()) {
                String cc = (String) children.nextElement();
                if ("@samsung.ess".equals(cc)) {
                    continue;
                }

                if (cc == null) {
                    continue;
                }

                String tmpPath = aPath;
                String tmpSep = "/";
                if (!aPath.endsWith(tmpSep)) {
                    tmpPath = new StringBuffer().append(aPath).append(tmpSep).toString();
                }
                String filePath = new StringBuffer().append(tmpPath).append(cc).toString();
                Logger.log(new StringBuffer().append("Found: ").append(filePath).toString());
                // One child variable is reused for every entry and closed at the end of each pass.
                // The finally block closes the last one again.
                child = (FileConnection) Connector.open(filePath, Connector.READ);
                if (child.isDirectory()) {
                    // A failure inside the recursive call is caught there, so only that
                    // subdirectory stops being listed and this loop goes on.
                    scanDirectory(filePath);
                } else {
                    long fsize = child.fileSize();
                    long tstamp;
                    if ((tstamp = child.lastModified()) > 0) {
                        hasModifiedDates = true;
                    }
                    String comp = new StringBuffer().append(cc).append(fsize).toString();

                    // The key is recorded for every file, including non-JPEG files, before the
                    // extension is checked.
                    if (!seenKeys.containsKey(comp)) {
                        seenKeys.put(comp, comp);

                        FileEntry e = null;
                        int pos = cc.lastIndexOf('.');
                        if (pos >= 0) {
                            // The extension check ignores case, so "IMG.JPG" is accepted, while
                            // names with no dot are skipped.
                            String ext = (cc.substring(pos + 1)).toLowerCase();
                            if (ext.equals("jpg") || ext.equals("jpeg")) {
                                e = new FileEntry(filePath);
                                e.timestamp = tstamp;
                                e.size = fsize;
                                items.addElement(e);
                            }
                        }
                    }
                }
                child.close();
            }

        } catch (SecurityException s) {
            Logger.log("SecurityException");
        } catch (IOException ex) {
            Logger.log("IOException");
            Logger.logConsole(ex.getMessage());
        } catch (Exception ex) {
            Logger.log(new StringBuffer().append("Exception in FileManager: ").append(ex.getClass()).toString());
            ex.printStackTrace();
        } finally {
            if (enumerator != null) {
                enumerator.close();
            }
            if (child != null) {
                child.close();
            }
        }
    }

    public final void scanPaths(String[] aPaths) {
        this.scanning = false;
        try {
            // Only an IOException thrown by a close in the finally block can get out of
            // scanDirectory, and it stops the remaining paths.
            for (int i = 0; i < aPaths.length; i++) {
                if (aPaths[i] == null) {
                    continue;
                }
                scanDirectory(aPaths[i]);
            }
        } catch (IOException io) {
            io.printStackTrace();
        }

        // Sorting is skipped for an empty list, because quickSort would read element 0 of it.
        if (items.size() > 0) {
            sortThumbs();
        }
        this.scanning = true;
    }

    public final void sortThumbs() {
        Logger.log("Sorting thumbs");
        // Sorts the whole list in ascending order using FileEntry.compareWith.
        quickSort(items, 0, items.size() - 1, true);
    }

    private static void quickSort(Vector aThumbs, int left, int right, boolean aAsc) {
        int l_hold, r_hold;
        l_hold = left;
        r_hold = right;
        FileEntry pivot = null;
        // The pivot is the middle element, so for left=0 and right=4 it is the element at index 2.
        pivot = (FileEntry) aThumbs.elementAt(( (left + right)) / 2);
        do {
            // Moves the two cursors inward until each rests on an element that is out of order
            // relative to the pivot, then swaps them and steps both on.
            while ( ((FileEntry) aThumbs.elementAt(left)).compareWith(pivot, aAsc) < 0) {
                left++;
            }
            while (pivot.compareWith((FileEntry) aThumbs.elementAt(right), aAsc) < 0) {
                right--;
            }
            if (left <= right) {
                FileEntry temp = (FileEntry) aThumbs.elementAt(left);
                aThumbs.setElementAt(aThumbs.elementAt(right), left);
                aThumbs.setElementAt(temp, right);
                left++;
                right--;
            }
        } while (left < right);
        // After the partition, the elements between l_hold and right and those between left and
        // r_hold are sorted recursively, each only when it holds more than one element.
        if (l_hold < right) {
            quickSort(aThumbs, l_hold, right, aAsc);
        }
        if (left < r_hold) {
            quickSort(aThumbs, left, r_hold, aAsc);
        }
    }

    /**
     * Wraps FileSystemRegistry.listRoots call in try/catch block; returns null
     * when a SecurityException is thrown.
     */
    public static Enumeration listRoots() {
        try {
            return FileSystemRegistry.listRoots();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Ids 1 to 3 map to the group vectors, and any other id returns null.
     */
    public final Vector getGroup(int aLabelID) {
        switch (aLabelID) {
            case 1:
                return groupOne;
            case 2:
                return groupTwo;
            case 3:
                return groupThree;
        }
        return null;
    }

    public final void removeFromGroup(FileEntry aItem) {
        // If iconType is outside 1 to 3, no group changes, but the count is still lowered.
        if (aItem.iconType == 2) {
            groupTwo.removeElement(aItem);
        } else if (aItem.iconType == 1) {
            groupOne.removeElement(aItem);
        } else if (aItem.iconType == 3) {
            groupThree.removeElement(aItem);
        }
        selectedCount--;
    }

    public final void addToGroup(FileEntry aItem) {
        if (aItem.iconType == 2) {
            groupTwo.addElement(aItem);
        } else if (aItem.iconType == 1) {
            groupOne.addElement(aItem);
        } else if (aItem.iconType == 3) {
            groupThree.addElement(aItem);
        }
        // The count is raised even when iconType matches no group.
        selectedCount++;
    }

    /**
     * Reports whether any scan so far found a file with a positive last-modified time.
     */
    public static boolean hasModifiedDates() {
        return hasModifiedDates;
    }
}

/*
 * Keeps a list of images waiting for upload, both in memory and in the record store
 * "dalritia_pending", and draws them as a scrollable list of thumbnail rows. Record 1 holds a
 * header with the upload type, title and path written by startUpload. Each later record holds one
 * item's icon type and path; addItem writes these records and removeItem deletes them.
 * storeThumbnail writes nothing until a header exists, so startUpload has to come before addItem
 * for items to persist. loadPending reads the header back and rebuilds items by looking each
 * stored path up in the ThumbManager. onAttach sizes the rows, onKey moves selectedIndex and
 * topIndex, and paintContent reads them to draw the visible window.
 */
package unnamed;

import com.dalritia.DebugLog;

import com.dalritia.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Simple menu for Pending Upload files
 *
 * Handles thumbnail images
 */
public final class PendingUploadList extends BaseScreen implements CommandListener
{
    /**
     * List of pending uploads
     */
    public Vector pending = null;


    /**
     * Header values of the current upload, set by startUpload or readHeader and reset by
     * destroyStore.
     */
    public int uploadType;
    public String uploadTitle;
    public String uploadPath;

    public ThumbManager repository = null;
    public ImageLoader thumbnailLoader = null;

    /**
     * selectedIndex is the highlighted position in pending and topIndex the first position drawn;
     * onKey shifts topIndex so the selection scrolls into view.
     */
    public int selectedIndex = 0;
    public int topIndex = 0;

    /**
     * Width of a thumbnail in this list
     */
    public int thumbWidth = 0;

    /**
     * Height of a thumbnail in this list
     */
    public int thumbHeight = 0;

    /**
     * The font height
     */
    public int fontHeight = 0;

    /**
     * The number of visible rows and also the
     *  height of a single row.
     */
    public int visibleRows = 1;
    /**
     * Until onAttach recomputes it from the real font and thumbnail sizes, fontHeight is still 0
     * here, so this starts at 5.
     */
    public int rowHeight = fontHeight * 2 + 5;

    public PendingUploadList(ThumbManager repository, ImageLoader loader)
    {
        this.repository = repository;
        thumbnailLoader = loader;
        pending = new Vector(10);
    }

    public final boolean hasPending()
    {
        if (pending == null)
            return false;
        if (pending.isEmpty())
            return false;
        return true;
    }

    /**
     * Returns true only when the store opened, held at least one record and was read without an
     * exception; the store is created if missing, so a first run returns false and leaves an empty
     * store behind.
     */
    public final boolean loadPending()
    {
        DebugLog.log("RS: Start loading pending");
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("dalritia_pending", true);
            if (rs.getNumRecords() < 1)
            {
                DebugLog.log("No Pending Uploads");
                return false;
            }

            // Read header Record
            byte[] record = rs.getRecord(1);
            System.out.println("RS: Load header " + record.length);
            if (record != null)
            {
                readHeader(record);
            }
            else
                System.out.println("Header is null");

            System.out.println("RS: PendingList creation");
            if (pending == null)
                pending = new Vector(10);
            System.out.println("RS: Enum started");
            // With no filter or comparator the record store defines no order; each decoded item is
            // put at the front, reversing whatever order it returns, and is added to anything
            // already in pending rather than replacing it.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement())
            {
                int index = re.nextRecordId();
                ThumbnailItem item = decodeItem(rs.getRecord(index));
                if (item != null)
                {
                    pending.insertElementAt(item, 0);
                    // Keeping the record id lets removeItem delete exactly this record later.
                    item.index = index;
                }
            }
            re.destroy();
            return true;
        }
        catch (Exception e)
        {
            DebugLog.log("Load Pending Exception:"+ e.getClass());
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.closeRecordStore();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Destroys all stored items and the header
     */
    public final void destroyStore()
    {
        // Memory state is cleared before the delete, so it is reset even if deleting fails;
        // deleting the whole store drops the header and every item record, and a newly created
        // store numbers records from 1 again.
        if (pending != null)
            pending.removeAllElements();
        uploadTitle = uploadPath = null;
        uploadType = 0;
        selectedIndex = topIndex = 0;
        try
        {
            RecordStore.deleteRecordStore("dalritia_pending");
        }
        catch (Exception e)
        {
            System.out.println("DESTROYING RECORDSTORE FAILED");
            e.printStackTrace();
        }
    }

    /**
     * Encodes an item of class <code>ThumbnailItem</code> to a
     * simple Byte Array.
     */
    private static byte[] encodeItem(ThumbnailItem item)
    {
        // The layout is a 4-byte int, then writeUTF's 2-byte length and the modified UTF-8 bytes,
        // so a 7-character ASCII path gives 4 + 2 + 7 = 13 bytes. A null path makes writeUTF
        // throw, and null is returned.
        byte[] message = null;
        try
        {
            ByteArrayOutputStream bin = new ByteArrayOutputStream();
            DataOutputStream din = new DataOutputStream(bin);

            // Write the icon type and path
            din.writeInt(item.iconType);
            din.writeUTF(item.path);

            din.close();
            bin.close();
            message = bin.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Encodes the given data into a byte array
     */
    private static byte[] encodeRecord(int iconType, String title, String path)
    {
        // Same layout as an item but with the title between the int and the path, the order
        // readHeader expects; a null string, or one whose encoding exceeds 65535 bytes, makes
        // writeUTF throw, and null is returned.
        byte[] message = null;
        try
        {
            ByteArrayOutputStream bin = new ByteArrayOutputStream();

            DataOutputStream din = new DataOutputStream(bin);

            // Write the icon type, title and path
            din.writeInt(iconType);
            din.writeUTF(title);
            din.writeUTF(path);

            din.close();
            message = bin.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Decodes an item into a <code>ThumbnailItem</code>
     *  from the given byte array
     */
    private ThumbnailItem decodeItem(byte[] data)
    {
        try
        {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(bin);

            int type = din.readInt();
            String path = din.readUTF();

            // Close streams
            din.close();
            bin.close();

            // Get the item from the repository
            ThumbnailItem item = (ThumbnailItem)repository.findByPath(path);
            // Only paths the repository knows become items; the stored icon type is set on the
            // result of copy(), not on the repository's item.
            if (item == null)
                return null;

            ThumbnailItem copy = null;
            if (item != null)
            {
                copy = item.copy();
                copy.iconType = type;
            }
            return copy;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Error
        return null;
    }

    /**
     * Decodes and saves the pending uploads header information
     */
    private boolean readHeader(byte[] src)
    {
        System.out.println();
        for (int i = 0; i < src.length; i++)
        {
            System.out.print("" + (char)(src[i]&0xFF) + " ");
        }
        try
        {
            System.out.println("RS2: create bin");
            ByteArrayInputStream bin = new ByteArrayInputStream(src);
            DataInputStream din = new DataInputStream(bin);

            System.out.println("RS2: read int");
            // Fields are read in the order encodeRecord writes them. A short or corrupt record
            // throws part way, leaving the fields already read updated while false is returned.
            uploadType = din.readInt();
            System.out.println("Got: " + uploadType);

            System.out.println("RS2: read utf");
            uploadTitle = din.readUTF();

            System.out.println("RS2: read utf 2");
            uploadPath = din.readUTF();

            System.out.println("RS2: close din & bin");
            din.close();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts a new upload and enters the upload to the pending uploads
     *
     * @param iconType The type of the upload
     * @param title The title for the upload
     * @param filepath the path to the file to upload
     */
    public final void startUpload(int iconType, String title, String filepath)
    {
        System.out.println("RS: Initing uploading");
        // The in-memory header is set before the store is touched, so it holds the new values even
        // when writing fails.
        uploadType = iconType;
        uploadTitle = title;
        uploadPath = filepath;

        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("dalritia_pending", true);
            byte[] record = encodeRecord(iconType, title, filepath);
            if (record != null)
            {
                for (int i = 0; i < record.length; i++)
                    System.out.print(record[i]);
                System.out.println();

                // Store this
                System.out.println("NEXT REC:"+rs.getNextRecordID());
                // Record ids start at 1 and are not reused, so a next id of 1 means nothing was
                // ever added and the header becomes record 1; otherwise record 1 is overwritten in
                // place.
                if (rs.getNextRecordID() == 1)
                {
                    rs.addRecord(record, 0, record.length);
                }
                else
                    rs.setRecord(1, record, 0, record.length);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.closeRecordStore();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores a single thumbnail item
     *
     * @param item The item to store
     */
    private void storeThumbnail(ThumbnailItem item)
    {
        System.out.println("RS Storing thumbnail:" + item.path);
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("dalritia_pending", true);
            // With no record ever added there is no header yet, and the item is not written, so
            // its index is left as it was.
            if (rs.getNextRecordID()==1)
                return;

            // Append the encoded item
            byte[] data = encodeItem(item);
            if (data == null)
                return;
            System.out.println("Adding record");

            // The id returned by addRecord is kept on the item so removeItem can delete this
            // record.
            item.index = rs.addRecord(data, 0, data.length);
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                System.out.println("RS: Closing recordstore");
                if (rs != null)
                    rs.closeRecordStore();
            }
            catch (Exception e){}
        }
    }

    /**
     * Adds a single ThumbnailItem
     */
    public final void addItem(ThumbnailItem item)
    {
        if (item == null)
            return;
        if (pending == null)
            pending = new Vector(10);

        // Copy the item to the storage
        // The main thumbnail has other references
        // and the targeted type can be changed later
        ThumbnailItem stored = item.copy();
        // The copy is what is listed and persisted, and removeItem later finds it through
        // Vector.indexOf, which compares with equals.
        pending.addElement(stored);

        storeThumbnail(stored);
        addCommand(MainMIDlet.removePendingCommand);
    }

    public final boolean isEmpty()
    {
        if (pending == null)
            return true;
        return pending.isEmpty();
    }

    /**
     * Removes a single item
     */
    public final void removeItem(ThumbnailItem item)
    {
        if (pending == null)
            return;

        if (item == null)
            return;

        // Find it in the pending list
        int index = pending.indexOf(item);
        // An item not found in pending is ignored without touching the store.
        if (index < 0)
            return;

        item = (ThumbnailItem)pending.elementAt(index);
        if (item == null)
            return;

        // Items without a record id stay in the list untouched.
        if (item.index < 0)
            return;
        // The element leaves pending before the delete is tried, so a failed delete still drops it
        // from memory.
        pending.removeElementAt(index);

        RecordStore rs = null;

        // Delete the stored record of this item
        try
        {
            // Opened without create, so a missing store throws and is only logged.
            rs = RecordStore.openRecordStore("dalritia_pending", false);
            rs.deleteRecord(item.index);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.closeRecordStore();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Removing the last item deletes the whole store, header included, and resets the header
        // fields and selection.
        if (pending.isEmpty())
        {
            destroyStore();

            setDefaultCommand(MainMIDlet.removePendingCommand);
        }
    }

    /**
     * Removes the selected item
     */
    public final void removeSelected()
    {
        if (selectedIndex >= 0 && selectedIndex < pending.size())
        {
            System.out.println("Going to remove it!");
            removeItem((ThumbnailItem)pending.elementAt(selectedIndex));

            // Adapt selection data
            if (selectedIndex > 0)
            {
                // Selection steps back one row: selectedIndex 3 with topIndex 3 becomes 2 with
                // topIndex 2. At index 0 it stays, and the next item moves into that slot.
                selectedIndex--;
                if ((selectedIndex-topIndex) < 0)
                    topIndex--;
            }
        }

        if (pending.isEmpty())
        {
            setDefaultCommand(MainMIDlet.removePendingCommand);
        }
    }

    public final void paintContent(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);

        if (pending == null)
            return;

        int count = pending.size();
        // Draws at most visibleRows rows starting at topIndex; row i starts at y i*rowHeight, so
        // with rowHeight 46 the third row (i 2) starts at 92.
        for (int i = 0; i < visibleRows; i++)
        {
            // Skip after last
            if (i + topIndex >= count)
                break;

            // the item index
            int itemIndex = i + topIndex;

            // Draw the selection
            if (selectedIndex == itemIndex)
            {
                // Fill rectangle
                g.setColor(0xD0E8FF);
                // The selected row gets a filled background and black outline and text; other rows
                // keep a grey-blue outline and text.
                g.fillRect(2, i*rowHeight, w-8, rowHeight);
                g.setColor(0);
            }
            else
                g.setColor(0x6F82A2);

            // Likewise the rectangle
            g.drawRect(2, i*rowHeight, w-8, rowHeight);

            if (i < count)
            {
                // A missing icon is handed to thumbnailLoader on every paint until it is set; the
                // frame is drawn either way, so the row keeps its layout.
                ThumbnailItem thumb = (ThumbnailItem)pending.elementAt(topIndex+i);
                if (thumb != null)
                {
                    // Draw the thumbnail
                    if (thumb.icon != null)
                        g.drawImage(thumb.icon, 6, i * rowHeight + 4, Graphics.TOP|Graphics.LEFT);
                    else
                    {
                        // Hand the item to the thumbnail loader
                        thumbnailLoader.enqueue(thumb);
                    }
                    // Draw a rectangle
                    g.drawRect(6, i * rowHeight + 4, thumbWidth, thumbHeight);

                    // Draw the text
                    g.setFont(UiUtils.mediumFont);
                    String typeStr = "";

                    // Icon types 1, 2 and 3 get a resource label; any other type shows an empty
                    // string.
                    if (thumb.iconType == 1)
                        typeStr = Resources.get("S_DOCUMENT");
                    else if (thumb.iconType == 2)
                        typeStr = Resources.get("S_WHITEBOARD");
                    else if (thumb.iconType == 3)
                        typeStr = Resources.get("S_BUSINESS_CARD");

                    // The size goes on the first text line only when it is non-zero; the type
                    // label sits one fontHeight lower, both starting at thumbWidth + 10.
                    if (thumb.size != 0)
                        g.drawString(thumb.getSizeText(), thumbWidth + 10, i*rowHeight + 2, Graphics.TOP|Graphics.LEFT);
                    g.drawString(typeStr, thumbWidth + 10, i*rowHeight + 4 + fontHeight, Graphics.TOP|Graphics.LEFT);
                }
            }
        }
        // A scroll bar appears only when rows overflow or the view is scrolled, placed by
        // selectedIndex out of count - 1.
        if (count > visibleRows || topIndex > 0)
        {
            // Draw a scroll bar
            ScrollBarPainter.drawScrollBar(g, 0, selectedIndex, count-1, w-2, y, h);
        }
    }

    /**
     * Attaches this object to the given ScreenManager
     */
    public final void onAttach(ScreenManager manager)
    {
        if (manager == null)
            return;
        // Sizes come from the manager and the thumbnail loader, so this has to run before painting
        // or key handling.
        height = manager.getHeight();
        width = manager.getWidth();

        if (thumbnailLoader != null)
        {
            thumbHeight = thumbnailLoader.height;
            thumbWidth = thumbnailLoader.width;
        }

        fontHeight = Font.getDefaultFont().getHeight();
        // A row fits either two lines of the default font plus 6 or a thumbnail plus 6, whichever
        // is taller: fontHeight 16 gives 38, but a 40-pixel thumbnail raises it to 46.
        rowHeight = fontHeight * 2 + 6;
        if (rowHeight < thumbHeight + 6)
            rowHeight = thumbHeight + 6;

        // Integer division drops a partial row, so 300 / 46 gives 6; a view shorter than one row
        // gives 0 and nothing is drawn.
        visibleRows = getHeight2() / rowHeight;
    }

    public final void onKey(int keyEvent)
    {
        // Key code -8 sends removePendingCommand to commandListener with the manager as source,
        // then still goes through the game-action switch.
        if (manager == null)
            return;
        if (pending == null)
            return;

        // Handle the key input
        if (keyEvent == -8)
            commandListener.commandAction(MainMIDlet.removePendingCommand, manager);

        switch (manager.getGameAction(keyEvent))
        {
            case Canvas.UP:
            {
                System.out.println("UP");
                System.out.println("" + selectedIndex + " > ");
                // UP moves back one row and wraps from the first to the last; when the list is
                // longer than the view, 10 items and 6 rows give selectedIndex 9 and topIndex 4.
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    // Wrap to end
                    selectedIndex = pending.size()-1;

                    if (selectedIndex >= visibleRows)
                        topIndex = pending.size() - visibleRows;
                }
                else if ((selectedIndex - topIndex) < 0)
                    topIndex--;

            } break;
            case Canvas.DOWN:
            {
                System.out.println("DOWN");
                System.out.println("" + selectedIndex + " > ");
                // DOWN wraps from the last row to the top and otherwise scrolls once the selection
                // passes the bottom: topIndex 0, 6 rows and selectedIndex 5 to 6 give topIndex 1.
                selectedIndex++;
                if (selectedIndex >= pending.size())
                {
                    selectedIndex = 0;
                    topIndex = 0;
                }
                else if ((selectedIndex - topIndex) >= visibleRows)
                    topIndex++;
            } break;
            default:
                break;
        }
        // Repaints after every key, including keys that changed nothing.
        refresh();
    }

    /**
     * Commands sent to this object as a listener are ignored.
     */
    public final void commandAction(Command c, Displayable d) {}
}

/*
 * Keeps an in-memory list of pending outbox items mirrored in the record store "dalritia_pending",
 * and draws it as a scrolling list of rows showing a thumbnail, date, type and page count.
 * loadPending fills the list from the store and skips record 1. addUpload and updateRecord write
 * items back, and removeUpload hands store deletion to a background PendingRecordDeleter. Key
 * handling, painting and removal all share the selection state in selected and scrollTop. Row
 * geometry is computed in onAttach, so paintContent and scrolling rely on it having run first.
 */
package com.dalritia;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.AppContext;
import unnamed.FileManager;
import unnamed.GraphicsUtil;
import unnamed.OutboxItem;
import unnamed.PageCanvas;
import unnamed.Resources;
import unnamed.ScanItem;
import unnamed.Screen;
import unnamed.ThumbnailLoader;

/**
 * Screen listing pending outbox items, newest first, backed by record store "dalritia_pending", where
 * record 1 always holds the store's version record.
 */
public final class PendingUploadList
extends Screen
{
	/**
	 * addUpload inserts new items at index 0, which keeps the newest upload at the top of the
	 * list.
	 */
	private Vector items = null;
    private FileManager fileManager = null;
    private ThumbnailLoader imageLoader = null;

    /**
     * selected is the index into items of the highlighted row, and scrollTop is the index of the
     * first row drawn; key handling and removal keep selected - scrollTop between 0 and
     * visibleRows - 1.
     */
    private int selected = 0;
    private int scrollTop = 0;   

    /**
     * Copied from imageLoader in onAttach; zero until then.
     */
    private int thumbWidth = 0, thumbHeight = 0;
    /**
     * These defaults are replaced in onAttach by values scaled to the screen size.
     */
    private int margin = 6, rowPadding = 12;
    private int lineHeight = 0;
    private Font font = AppUtils.boldFont;
    //rows on a display
    private int visibleRows = 1;
    //pageRows = visibleRows + 1 (if showing part of row)
    private int pageRows = 1;
    
    //we'll calculate this at onAttach so as to support multiple thumbnail sizes
    private int rowHeight = 0;

    public PendingUploadList(FileManager fc, ThumbnailLoader imageLoader)
    {
	this.fileManager = fc;
        this.imageLoader = imageLoader;
        items = new Vector(10);
    }

    public final boolean hasItems()
    {
        if (items == null || items.isEmpty())
        {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the store holds more than the version record and the enumeration
     * finishes without an exception. Loaded items are appended without clearing the current list,
     * so call reset first if the list should hold only the stored items.
     */
    public final boolean loadPending() 
    {
        DebugLog.log(
                          "RS: Start loading pending");


        // When the version check fails, the whole store is dropped and a fresh version record is
        // written. The store then holds only that record, so the count check below returns false.
        if (! AppUtils.shouldUpdateVersion("dalritia_pending", "2.0.24"))
        {
            DebugLog.log("Pending record store is in an old format.  Deleting!");

            try {
                //delete records
                RecordStore.deleteRecordStore("dalritia_pending");
            }
            catch (RecordStoreNotFoundException err) {
                
                err.printStackTrace();
            }
            catch (RecordStoreException err) {
                
                err.printStackTrace();
            }
                
            //save a new version record
            AppUtils.saveVersionRecord("dalritia_pending");
            //this will return false below anyways
        }


        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("dalritia_pending", true);
            
            // A count of one or less means the store holds at most the version record.
            if (rs.getNumRecords() <= 1)
            {
                DebugLog.log("No Pending Uploads");
                return false;
            }

            DebugLog.debug("RS: PendingList creation");

            if (items == null)
            {
                items = new Vector(10);
            }

            DebugLog.debug("RS: Enum started");

            // No filter or comparator is given, so records come back in the store's own order
            // rather than sorted by id.
            RecordEnumeration e = rs.enumerateRecords(null, null, false);

            while (e.hasNextElement()) {
                OutboxItem r = null;
                int rsID = e.nextRecordId();
                //the first record is a version record
                if (rsID != 1)
                {
                    r = new OutboxItem();
                    // Records whose load returns false are skipped and never reach the list.
                    if (r.load(rs.getRecord(rsID), rsID, fileManager))
                    {
                        items.addElement(r);
                    }
                }
            }

            DebugLog.debug("Loaded all outbox items.");

            e.destroy();
        } catch (Exception err) {
            DebugLog.log("Load Pending Exception:" 
                              + err.getClass());
            err.printStackTrace();
            return false;
        } finally {
            try {
                if ( rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception rce) {
                
                rce.printStackTrace();
            }
        }
        
        return true;
    }

    public final void reset()
    {
        if (items != null) {
            items.removeAllElements();
        }
        selected = 0;
        scrollTop = 0; 

    }

    
    
    
    /**
     * Update the record store with the current information in the pending upload
     *
     * 
     */
    
    public static void updateRecord(OutboxItem up)
    {
        // Overwrites the stored record under the item's existing record id. The item must already
        // have an id assigned by addUpload or load, and any failure is only logged.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("dalritia_pending", true);
            
            byte[] record = up.serialize();
            // A null serialization writes nothing, and the finally block still closes the store.
            if (record == null) {
                return;
            }

            
            
            
            
            DebugLog.debug("Setting persistent upload record: "
                              + up.getRecordId());
            
            
            rs.setRecord(up.getRecordId(), record, 0, record.length);
            
        }
        catch (Exception e)
        {
            DebugLog.log("Store upload exception: " 
                              + e.getClass());
            
        }
        finally
        {
            DebugLog.debug("RS: Closing recordstore");
            try {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception err)
		{
		}
        }



    }

    

    public final void addUpload(OutboxItem up)
    {
        if (items == null) {
            items = new Vector(10);
        }

        // The item goes into the list before the store write, so it appears on screen even if
        // serialization or storage fails.
        items.insertElementAt(up,0);
        
        RecordStore rs = null;
        
        try {
            rs = RecordStore.openRecordStore("dalritia_pending", true);
            
            byte[] record = up.serialize();
            if (record == null) {
                return;
            }
            
            DebugLog.debug("Adding persistent upload record");

            // A positive id means the item is already stored and its record is overwritten.
            // Otherwise a new record is added and its id is stored on the item, so later updates
            // and deletes target that record.
            if (up.getRecordId() > 0) {
                rs.setRecord(up.getRecordId(), record, 0, record.length);
            }
            else
            {
                int rsID = rs.addRecord(record, 0, record.length);
                DebugLog.log(
                                  "Pending ID: " + rsID);
                up.setRecordId(rsID);
            }
            
        }
        catch (Exception e)
        {
            DebugLog.log("Store upload exception: " 
                              + e.getClass());
            
        }
        finally
        {
            DebugLog.debug("RS: Closing recordstore");

            try {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception err)
		{
		}
        }
        
        
    }

    public final boolean isEmpty()
    {
        if (items == null)
        {
            return true;
        }
        return items.isEmpty();
    }

    
    public final void removeUpload(OutboxItem up)
    {
        if (items == null) { 
            return;
        }
        
        if (up == null) { 
            return;        
        }
        
        // indexOf matches by equals. An item not found in the list is left in the store as well.
        int itemIndex = items.indexOf(up);
        
        DebugLog.log("Deleting pending " +  itemIndex + " at RS#" + up.getRecordId());
        
        if (itemIndex < 0) { 
            return;
        }
        
        //remove it
        items.removeElementAt(itemIndex);
        
        // Resetting when the list becomes empty also returns selection and scroll to the top.
        if (items.isEmpty()) {
            reset();
        }
        
        //now, asyncronously delete the pending
        PendingRecordDeleter dr = new PendingRecordDeleter(this,up);
        dr.start();

    }
        

    /**
     * Get the selected item
     *
     * 
     * @return      null if none
     */
    public final OutboxItem getCurrent()
    {
        if (selected >= 0 && selected < items.size())
        {
            return (OutboxItem)items.elementAt(selected);
        }
        else
        {
            return null;
        }
    }

    /**
     * Delete the selected upload
     *
     * 
     */
    
    public final void removeCurrent()
    {
        // When selected is 0 it stays 0 and lands on the item that moves up. Otherwise it moves up
        // one so it stays on a valid row; for example, removing the last of three items at index 2
        // leaves selected at 1.
        if (selected >= 0 && selected < items.size())
        {
            DebugLog.debug("Going to remove it!");
            removeUpload((OutboxItem)items.elementAt(selected));
            if (selected > 0)
            {
                selected--;
                // If the remaining items all fit on screen the view scrolls to the top; otherwise
                // it scrolls up one row when the selection would sit above the first visible row.
                if (items.size() < visibleRows) {
                    scrollTop = 0;
                }
                else if (selected - scrollTop < 0)
                {
                    scrollTop--;   
                }
            }
        }

        if (items.isEmpty()) {
            reset();
        }
        
    }


    /**
     * Clearing is left entirely to the PendingStoreCleaner thread; this method does not touch the
     * list or the selection.
     */
    public final void removeAll()
    {
        PendingStoreCleaner cl = new PendingStoreCleaner(this);
        cl.start();
    }

    public final void paintContent(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(0x00ffffff);
        g.fillRect(x,y,width,height);
        int left = 0; 


        if (items == null)
        {
            return;
        }

        int itemCount = items.size();
        
        // Draws at most pageRows rows starting at scrollTop. For example, with 5 items, scrollTop
        // 3 and pageRows 3, only i = 0 and 1 run, drawing items 3 and 4.
        for (int i = 0; i < pageRows && i< (itemCount - scrollTop); i++)
        {
            int rowTop = y + (i * rowHeight);
            
            // The highlight box is inset by half the margin horizontally and half the row padding
            // vertically.
            if (selected == i + scrollTop)
            {
               g.setColor(0x00dfffff);
               
               g.fillRoundRect(left + margin/2,rowTop + rowPadding/2,
                                   getWidth() - 15 - margin/2,rowHeight - rowPadding,3,3);
               
               g.setColor(0x0000467f); 
               
               g.drawRoundRect(left + margin/2,rowTop + rowPadding/2,
                                   getWidth() - 15 - margin/2,rowHeight - rowPadding,3,3);
                       
            }
            
            g.setColor(0);
            
            if (i < itemCount) {
                OutboxItem item = null;
                ScanItem page = null;
                
                item = (OutboxItem)items.elementAt(i + scrollTop);

                // An item's first page supplies the thumbnail; an item with no pages gets no text
                // or thumbnail, only its highlight if selected.
                if (item.getItems().size() > 0)
                {
                    page = (ScanItem)item.getItems().elementAt(0);
                }

                if (page != null) {
                    if (page.getThumbnail() != null) {
                        g.drawImage(page.getThumbnail(), left + margin, rowTop
                                        + rowPadding, Graphics.LEFT | Graphics.TOP);
                    }
                    else
                    {
                        // A missing thumbnail is queued for loading, and this row shows only the
                        // empty bounding box until the thumbnail is set.
                        imageLoader.enqueue(page);
                    }
                    //mark a bounding box around the thumbnail area
                    g.drawRect(left + margin, rowTop + rowPadding, thumbWidth, thumbHeight);
                    
                    
                    //draw the text
                    g.setFont(font);

                    g.setColor(0x0000467f); 
                    
                    String type = AppUtils.getItemTypeLabel(item.getScanType());
                    // Moves the text up by half the font's descent (height minus baseline) so the
                    // three lines sit centred against the padding.
                    int startY = rowTop + rowPadding
                        - ((font.getHeight() 
                            - font.getBaselinePosition()) / 2);
                    
                    // The date line is drawn only when the first page has a nonzero modified
                    // value. The type and page count always occupy the second and third lines, the
                    // third at 2 × lineHeight.
                    if (page.getModified() != 0)
                    {	
                        long time = item.getTimestamp();
                        String dateVal = AppUtils.formatDate(time, "%Y-%m-%d");
                        g.drawString(dateVal, left + margin + thumbWidth + 10, startY,
                                       Graphics.LEFT | Graphics.TOP);
                    }
                    
                    
                    g.drawString(type, left + margin + thumbWidth + 10, 
                                   startY + lineHeight, Graphics.LEFT | Graphics.TOP);
                    
                    String pages = item.getItems().size() + " " 
                        + Resources.getString("S_PAGES");
                    
                    // One page takes the singular label instead of the count with the plural
                    // label.
                    if (item.getItems().size() == 1)
                    {
                        pages = "1 " + Resources.getString("S_PAGE");
                    }
                    g.drawString(pages, left + margin + thumbWidth + 10, 
                                   startY + (lineHeight<<1), Graphics.LEFT | Graphics.TOP);
                    
                    
                    //draw the separation bar
                    if (i > 0)
                    {
                        g.setColor(0x00aaaaaa); 
                        g.drawLine(x, rowTop, getWidth() - margin/2 - 3, rowTop);
                    }

                }
            }
        }
        
        // The scroll bar appears when more items exist than fit, or when the view is scrolled. Its
        // thumb position is scrollTop × rowHeight out of a total of itemCount × rowHeight.
        if (itemCount > visibleRows || (scrollTop > 0))
        {
            GraphicsUtil.drawScrollBar(g,0x0000467f,scrollTop * rowHeight, getHeight(), itemCount * rowHeight, width - margin/2, y, height);
        }
  

    }

    public final void onAttach(PageCanvas parent)
    {
        if (parent == null) {
            return;
        }
        setHeight(parent.getContentHeight());
        setWidth(parent.getWidth());

        if (imageLoader != null) {
            thumbHeight = imageLoader.getHeight();
            thumbWidth = imageLoader.getWidth();
        }
        lineHeight = font.getHeight();

        int screenWidth = getWidth();
        int screenHeight = getHeight();

        // Wider screens use smaller proportions. For example, 240×320 gives margin 13 and
        // rowPadding 13, while 128×160 gives margin 10 and rowPadding 13.
        if (screenWidth > 170)
        {
            margin = screenWidth / 18;
            rowPadding = screenHeight / 24;
        }
        else
        {
            margin = screenWidth/12;
            rowPadding = screenHeight/12;
        }
       
        // Fits three text lines plus padding above and below, minus one descent. For example, font
        // height 16 with baseline 13 and rowPadding 13 gives 26 + 48 - 3 = 71.
        rowHeight = rowPadding * 2 + font.getHeight() * 3 - (font.getHeight() 
                                                               - font.getBaselinePosition());

        // The row is raised so the thumbnail plus padding fits; a 64-pixel thumbnail with
        // rowPadding 13 turns 71 into 90.
        if (rowHeight < thumbHeight + 2 * rowPadding)
        {
            rowHeight = thumbHeight + 2 * rowPadding;
        }

        // Counts whole rows only; for example, 320 / 90 gives 3.
        visibleRows =  getHeight()/ rowHeight;

        pageRows = visibleRows;

        // Adds a partial row when the fractional part of (screenHeight - rowPadding) / rowHeight
        // exceeds 10%. For example, 307 × 100 / 90 = 341, and 341 % 100 = 41, so pageRows becomes
        // 4.
        if ( (100 * (screenHeight - rowPadding) / rowHeight % 100) > 10) { 
            pageRows++;
        }

	
    }

    public final void onKey(final int keyCode)
    {
        Displayable display = getDisplay();
        if (display == null) {
            return;
        }

        if (items == null)
        {
            return;
        }

	// Key code 1002 sends the delete-pending command to the listener, and the key still goes
	// through the game-action handling below.
	if (keyCode == 1002) {
	    getCommandListener().commandAction(MenuCommands.deletePendingCommand, display);
	}
	
        int dir = ((AppContext) display).getGameAction(keyCode);

        switch(dir)
        {
	case AppContext.UP:
	    // UP clamps at the first item and scrolls up one row when the selection moves above
	    // scrollTop.
	    selected--;
	    if (selected < 0)
		{
		    selected = 0;
		    scrollTop = 0;
		}
	    else
		{
		    if (selected - scrollTop < 0)
			{
			    scrollTop--;
			}
		}
	    break;
	case AppContext.DOWN:
	    // DOWN stops at the last item and scrolls down one row when the selection passes the
	    // visible rows. For example, with visibleRows 3 and scrollTop 0, moving from 2 to 3 sets
	    // scrollTop to 1.
	    selected++;
	    if (selected >= items.size())
		{
		    selected--;
		}
	    else
		{
		    if (selected - scrollTop >= visibleRows)
			{
			    scrollTop++;
			}
		    
		}
	    break;
	default: 
	    break;
	}
	
	// A repaint is requested after every key, including keys that changed nothing.
	requestRepaint();
    }


    public final Vector getItems()
    {
        // Returns the list object itself, so changes the caller makes show up on this screen.
        return items;
    }


    public final boolean containsPage(ScanItem page)
    {
        if (items == null) {
            return false;              
        }

        Enumeration e = items.elements();

        while (e.hasMoreElements())
        {
            OutboxItem item = (OutboxItem)e.nextElement();

            // Matching uses Vector.contains on each item's page list, which compares pages by
            // equals.
            if (item.getItems().contains(page))
            {
                return true;
            }
        }
        return false;
        
    }

    public final void removeItemsWithPage(ScanItem page)
    {
        if (items == null) {
            return;              
        }
        
        // Matches are collected first and removed afterwards, because removeUpload changes items
        // and this keeps removal out of the enumeration over items.
        Vector itemsToRemove = new Vector();
        
        Enumeration e = items.elements();
        
        while (e.hasMoreElements())
        {
            OutboxItem item = (OutboxItem)e.nextElement();
            
            if (item.getItems().contains(page))
            {
                itemsToRemove.addElement(item);
            }
        }

        e = itemsToRemove.elements();
        
        while (e.hasMoreElements())
        {
            removeUpload((OutboxItem)e.nextElement());

            // After each removal the selection and scroll are pulled back in range by the same
            // rules as removeCurrent.
            if (selected >= items.size()) {
                selected--;
            }

            if (items.size() < visibleRows) {
                scrollTop = 0;
            }
            else if (selected - scrollTop < 0)
            {
                scrollTop--;   
            }
        }
    }

    public final int getItemCount()
    {
        if (items == null)
        {
            return 0;
        }
        else
        {
            return items.size();
        }
    }
}

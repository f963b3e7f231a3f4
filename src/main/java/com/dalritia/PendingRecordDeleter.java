/*
 * Removes one outbox entry's stored record on a separate thread. Any failure in opening, deleting
 * or closing is only printed and never reported back, so the caller cannot tell whether it
 * succeeded.
 */
package com.dalritia;

import javax.microedition.rms.RecordStore;

import unnamed.OutboxItem;

/**
 * Deletes the entry's record from "dalritia_pending" on its own thread.
 */
final class PendingRecordDeleter extends Thread
{
    private final OutboxItem entry;

    PendingRecordDeleter(PendingUploadList  list, OutboxItem entry)
    {
        this.entry = entry;
    }

    public final void run()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("dalritia_pending", true);
            rs.deleteRecord(entry.getRecordId());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                // rs stays null when opening fails, so close is skipped in that case.
                if(rs != null)
                    rs.closeRecordStore();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
    }
    
}

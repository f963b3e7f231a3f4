package com.dalritia;

import javax.microedition.rms.RecordStore;

final class PendingStoreCleaner extends Thread
{
    private final PendingUploadList owner;
    
    PendingStoreCleaner(PendingUploadList owner)
    {
        this.owner = owner;
    }

    /**
     * The owner's list is reset before the "dalritia_pending" store is deleted; a failed delete is
     * only printed.
     */
    public final void run()
    {
        owner.reset();
	        
        try
        {
            RecordStore.deleteRecordStore("dalritia_pending");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}

/*
 * An outbox entry: scan type, label, note, optional name, three contact lists (faxes, emails,
 * mobile numbers) and the ScanItems to send, with a job key and a selected flag per item.
 * serialize writes these fields in a fixed order, and load reads the same order back, turning each
 * saved path into a ScanItem through FileManager.findFile. updateItems stamps every item with this
 * entry's scan type and one shared send time, then saves its thumbnail. recordId is -1 until
 * setRecordId or load sets it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.dalritia.DebugLog;
import com.dalritia.ThumbnailCache;

public  final class OutboxItem {
    
    
    private String name;
    private String label=null, note=null;
    private Vector faxes;
    
    private Vector emails;
    private Vector mobileNumbers;
    
    private int scanType;
    /**
     * Defaults to the creation time; load replaces it with the saved value.
     */
    private long timestamp = System.currentTimeMillis();
    private Vector itemList=new Vector();
    /**
     * Keys are ScanItem objects. ScanItem does not override equals or hashCode, so a key matches
     * only the same instance, and the same holds for selectedItems.contains.
     */
    private Hashtable jobKeys=new Hashtable();
    private Vector selectedItems = new Vector();
    
    // Record id in the outbox store, -1 until stored
    private int recordId;
    
    public OutboxItem() {
        faxes=new Vector(1);
        emails = new Vector();
        mobileNumbers=new Vector(1);
        recordId=-1;
    }
    
    
    public  OutboxItem(int scanType,Vector faxes,Vector emails, Vector mobileNumbers, String label, String note) {
        // this() runs first, so recordId is -1 and the default vectors are made; the given vectors
        // then replace them by reference, not as copies.
        this();
        this.scanType=scanType;
        this.emails=emails;
        this.faxes=faxes;
        this.mobileNumbers = mobileNumbers;
        this.label=label;
        this.note=note;
        
        
    }
    
    public  final void setName(String name) {
        this.name=name;
    }
    
    public  final String getName() { return this.name; }
    
    public  final String getLabel() { return this.label; }
    public  final String getNote() { return this.note; }
    public  final int getScanType() {  return this.scanType;
    }
    
    public final long getTimestamp() { return timestamp; }
    
    public  final int getRecordId() { return this.recordId; }
    
    public  final void setRecordId(int recordId) {
        this.recordId=recordId;
    }
    
    
    public  final void addItem(ScanItem item) {
        itemList.addElement(item);
    }
    
    public  final Vector getItems() { return itemList; }
    
    
    /**
     * Update item statuses
     *
     */
    public  final void updateItems(FileManager fm) {
        // Read once before the loop, so every item gets the same sent time.
        long time=System.currentTimeMillis();
        Enumeration e = itemList.elements();
        
        // Update sent timestamp
        while (e.hasMoreElements()) {
            final ScanItem item = (ScanItem) e.nextElement();
            item.setScanType(scanType);
            item.setSentTime(time);
            
            // Thumbnail cache
            boolean cached = false;
            // Items whose FileManager index is below ThumbnailCache.cacheLimit are saved as
            // cached. With a limit of 10, index 3 is cached and index 12 is not.
            final int index = fm.indexOfFile(item);
            if (index<ThumbnailCache.cacheLimit) cached=true;
            
            ThumbnailCache.saveThumbnail(item, cached);
        }
    }
    
    /**
     * Reads timestamp, scanType, label, note and name, then counted lists of faxes, emails and
     * mobile numbers, then a path, job key and selected flag per item. Returns false on a read
     * error or when no saved path matches a file. Fields read before a failure stay set.
     */
    public  final boolean load(byte data[], int recordId, FileManager fm) {
        // Set before parsing, so the id stays even when load returns false.
        this.recordId=recordId;
        
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream in  = new DataInputStream(bais);
            
            timestamp=in.readLong();
            scanType=in.readInt();
            label=in.readUTF();
            note = in.readUTF();
            
            name=in.readUTF();
            // A blank name becomes null again, which undoes serialize writing "" for a null name.
            if(name.trim().length()==0)
                name=null;
            
            String fax=null;
            String addr=null;
            int num = in.readInt();
            
            DebugLog.debug("Found "+num+" faxes");
            
            // Entries are appended to the vectors already held, which are not cleared first.
            for (int k=0;k<num;k++) {
                
                fax = in.readUTF();
                faxes.addElement(fax);
            }
            
            addr=null;
            num = in.readInt();
            
            DebugLog.debug("Found "+num+" emails");
            
            for (int k=0;k<num;k++) {
                
                addr = in.readUTF();
                emails.addElement(addr);
            }
            
            String mobileNum = null;
            int mob=in.readInt();
            
            DebugLog.debug("Found "+mob+" mobile numbers");
            
            for(int i=0;i<mob;i++) {
                mobileNum =  in.readUTF();
                mobileNumbers.addElement(mobileNum);
            }
            
            // Read file names
            num=in.readInt();
            for (int i=0;i<num;i++) {
                final String path=in.readUTF();
                String key = in.readUTF();
                final boolean sel = in.readBoolean();
                ScanItem item = null;
                // The sample image is added to FileManager before the lookup of its path.
                if("/sample.jpg".equals(path)) fm.addSampleImage();
                if ((item=fm.findFile(path))!=null) {
                    addItem(item);
                    // Blank keys, which serialize writes for items without a key, are not stored.
                    if (key !=null&&key.trim().length()>0){
                        DebugLog.debug("Job Item Key: "+key);
                        setJobKey(item, key);
                    }
                  
                }
                if (sel) selectedItems.addElement(item);
            }
            
            
            // False when no saved path matched a file, even if the whole record was read.
            if (itemList.size()<=0) return false;
            
            in.close();
            bais.close();
            
        }catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        
        DebugLog.debug("Outbox Item Loaded.");
        
        return true;
    }
    
    /**
     * Writes exactly the field order that load reads: timestamp, scanType, label, note, name, the
     * three counted contact lists, then path, key and flag per item. Returns null on an
     * IOException.
     */
    public  final byte[] serialize() {
        try {
            ByteArrayOutputStream saved_audit = new ByteArrayOutputStream();
            
            DataOutputStream dos = new DataOutputStream(saved_audit);
            
            dos.writeLong(timestamp);
            dos.writeInt(scanType);
            dos.writeUTF(label);
            dos.writeUTF(note);
            
            
            // A null name is stored as "" and load turns a blank name back into null.
            if(name!=null)
                dos.writeUTF(name);
            else
                dos.writeUTF("");
            
            int num=faxes.size();
            dos.writeInt(num);
            
            for (int i=0;i<num;i++) {
                final String obj = (String) faxes.elementAt(i);
                dos.writeUTF(obj);
            }
            
            num = emails.size();
            dos.writeInt(num);
            for (int i=0;i<num;i++) {
                final String obj = (String) emails.elementAt(i);
                dos.writeUTF(obj);
            }
            
            num=mobileNumbers.size();
            dos.writeInt(num);
            
            for(int i=0;i<num;i++) {
                final String obj = (String)mobileNumbers.elementAt(i);
                dos.writeUTF(obj);
            }
            
            // Save item paths
            num=itemList.size();
            dos.writeInt(num);
            for (int i=0;i<num;i++) {
                final ScanItem item = (ScanItem) itemList.elementAt(i);
                
                if (item!=null) {
                    dos.writeUTF(item.getPath());
                    // Items without a job key get "", which load skips when it rebuilds the keys.
                    if (jobKeys.containsKey(item))
                        dos.writeUTF((String) jobKeys.get(item));
                    else
                        dos.writeUTF("");
                    
                    // The flag is membership in selectedItems at save time.
                    dos.writeBoolean(selectedItems.contains(item));
                } else {
                    
                    dos.writeUTF("");
                    dos.writeUTF("");
                }
            }
            
            dos.close();
            saved_audit.close();
            
            
            // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after
            // close.
            return saved_audit.toByteArray();
            
        }catch (IOException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    
    
    public  final void setJobKey(ScanItem item,String key) {
        jobKeys.put(item, key);
    }
    
    public  final String getJobKey(ScanItem item) { return (String) jobKeys.get(item); }
    
    public  final Vector getEmails() { return this.emails; }
    
    
    
    public  final Vector getFaxes() { return faxes; }
    
    public  final Vector getMobileNumbers() { return mobileNumbers; }
    
    
    /**
     * Empties the vectors in place, so any vector handed out by a getter or passed to the
     * constructor is emptied as well.
     */
    public  final void clearContacts() {
        emails.removeAllElements();
        mobileNumbers.removeAllElements();
        faxes.removeAllElements();
    }
    
    public  final void markSelected(final ScanItem item) {
        // Appends without a duplicate check; isSelected stays true while any copy remains.
        selectedItems.addElement(item);
    }
    public  final boolean isSelected(final ScanItem item) { return selectedItems.contains(item); }    
}

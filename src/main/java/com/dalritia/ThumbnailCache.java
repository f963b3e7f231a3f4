/*
 * Keeps thumbnails and per-file metadata across runs in the "thumb_cache_rs" record store, one
 * record per file. loadThumbnails walks the records, restores metadata onto the matching
 * FileManager item, and fills the path-keyed images and timestamps tables. It deletes records
 * whose file is missing, whose stored size differs, or whose index is past 100. saveThumbnail
 * writes the layout loadThumbnail reads and keeps the record id in item.position, so later saves
 * overwrite that record. getCachedImage serves an image only while the caller's value equals the
 * long stored for that path.
 */
package com.dalritia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.FileManager;
import unnamed.ScanItem;

public final class ThumbnailCache
{
    // Recordstore Thumbnail Caching -- Cache 100 at a time
    private FileManager fileManager;
    /**
     * images holds only paths saved with pixel data, while timestamps holds every loaded path, so
     * a path can have a timestamp but no image.
     */
    private Hashtable images = new Hashtable();
    private Hashtable timestamps = new Hashtable();
    
    /**
     * Index past which a loaded thumbnail's record is rewritten without pixels; it is a mutable
     * static, so a change affects later loads.
     */
    public static int cacheLimit = 32;
    
    public ThumbnailCache(FileManager fileManager) {
        this.fileManager = fileManager;
    }
    
    /**
     * Each record is matched with findFile and deleted when no item is found, so the FileManager's
     * files must be listed before this runs or the whole cache is wiped.
     */
    public final void loadThumbnails() {
        DebugLog.log("Loading thumbnails from RS:" + System.currentTimeMillis());
        
        // Check if thumb_cache_rs is at the latest version
        if (!AppUtils.shouldUpdateVersion("thumb_cache_rs", "2.0.20")) {
            DebugLog.log("Thumbnail record store is in an old format.  Deleting!");
            try {
                RecordStore.deleteRecordStore("thumb_cache_rs");
            } catch (RecordStoreNotFoundException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            AppUtils.saveVersionRecord("thumb_cache_rs");
            return;
        }
        
        // recordstore thumb_cache_rs
        RecordStore rs = null;
        RecordEnumeration re = null;
        // The outer try catches the RecordStoreException that closeRecordStore in the finally can
        // throw.
        try {
            try {
                rs = RecordStore.openRecordStore("thumb_cache_rs", true);
                re = rs.enumerateRecords(null, null, false);
                byte[] data;
                int i;
                while (re.hasNextElement()) {
                    // Record id 1 is never parsed as a thumbnail; every other id goes to
                    // loadThumbnail with its id, which becomes item.position.
                    if ((i = re.nextRecordId()) != 1) {
                        data = rs.getRecord(i);
                        loadThumbnail(data, i);
                    }
                }
            } catch (RecordStoreFullException e) {
                DebugLog.log("RecordStoreFull in loadThumbs()");
            } catch (RecordStoreNotFoundException e) {
                DebugLog.log("RecordStoreNotFound in loadThumbs()");
            } catch (RecordStoreException e) {
                DebugLog.log("RecordStoreException in loadThumbs()");
                e.printStackTrace();
            } finally {
                if (re != null) re.destroy();
                if (rs != null) rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            DebugLog.log("Big RSE error:" + System.currentTimeMillis());
        }
    }
    
    // Only called from loadThumbnails()
    private void loadThumbnail(byte[] data, int index) {
        // Reads must follow saveThumbnail's write order: path, size, thumbnail w and h, item width
        // and height, modified, scale, rotation, scanType, sentTime, sourceId, a boolean, then
        // w*h*3 RGB bytes if it is true.
        DebugLog.log("Loading-ThumbnailCache:" + System.currentTimeMillis());
        try {
            // Read saved thumbnail information
            ByteArrayInputStream thumbBis = new ByteArrayInputStream(data);
            DataInputStream thumbDis = new DataInputStream(thumbBis);
            int h, w, width, height, scale, rotation, scanType, sourceId;
            long modified, sentTime;
            String path;
            byte[] rgb;
            boolean hasThumbnail;
            int[] rgbImage;
            Image img = null;

            path = thumbDis.readUTF();
            Long cacheTimestamp = new Long(thumbDis.readLong());

            ScanItem item = null;

            if ((item = fileManager.findFile(path)) == null) {
                DebugLog.debug("Found null filename in FileManager");
                deleteThumbnail(index);
                return;
            }

            // Drop the record if the stored value no longer matches the file
            if (item.getSize() != cacheTimestamp.longValue()) {
                item.position = -1;
                deleteThumbnail(index);
                return;
            }
            
            // This is a stopgap method for removing thumbnails that are in the FileManager
            // not in the first 100 files.
            if (fileManager.indexOfFile(item) > 100) {
                item.position = -1;
                deleteThumbnail(index);
                return;
            }
            
            DebugLog.log("Cached:" + path);

            w = thumbDis.readInt();
            h = thumbDis.readInt();
            width = thumbDis.readInt();
            height = thumbDis.readInt();
            modified = thumbDis.readLong();
            scale = thumbDis.readInt();
            rotation = thumbDis.readInt();
            scanType = thumbDis.readInt();
            sentTime = thumbDis.readLong();
            sourceId = thumbDis.readInt();
            hasThumbnail = thumbDis.readBoolean();

            // Load image from data
            if (hasThumbnail) {
                DebugLog.debug("Image stored");
                // Three bytes per pixel, so a 20x15 thumbnail reads 900 bytes; a short record
                // makes readFully throw, and that is only logged.
                rgb = new byte[w*h*3];
                thumbDis.readFully(rgb);
                // Convert byte array to int array
                rgbImage = new int[w*h];
                int rgbI = 0;
                // Each pixel is rebuilt as 0xRRGGBB from three bytes in order; bytes 0x12, 0x34,
                // 0x56 give 0x123456.
                for (int i = 0; i < w*h; i++)
                    rgbImage[i] = (((rgb[rgbI++] & 0xFF) << 16) + ((rgb[rgbI++] & 0xFF) << 8) + (rgb[rgbI++] & 0xFF));
                // Add image to image vector
                img = Image.createRGBImage(rgbImage,w,h,false);
                images.put(path, img);
            }
            // Add timestamp to vector
            timestamps.put(path, cacheTimestamp);
            // Set up filemanager image
            item.setWidth(width);
            item.setHeight(height);
            item.setScale(scale);
            item.setRotation(rotation);
            item.setScanType(scanType);
            item.setSentTime(sentTime);
            item.setSourceId(sourceId);
            if (hasThumbnail)
                item.setThumbnail(img);
            item.setModified(modified);
            item.position = index;
        
            // With cacheLimit 32, an item at index 40 keeps its image in memory but has its record
            // rewritten at the same position with no pixel data, shrinking the store.
            if (hasThumbnail && fileManager.indexOfFile(item) > ThumbnailCache.cacheLimit) {
                saveThumbnail(item, false);
            }
            
            thumbDis.close();
            thumbBis.close();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.log("Load thumb error:" + System.currentTimeMillis());
        }
    }
    
    // Writes the item's record, replacing the one at item.position or adding a new one
    public static void saveThumbnail(ScanItem item, boolean addImage) {
        // A null item is a no-op; when addImage is false, metadata is still written even without a
        // thumbnail.
        if (item == null) return;
        DebugLog.debug("Preparing cache for: " + item.getPath() + " - " + item.getSize());
        // Double check that thumbnail data should be saved
        if (addImage && item.getThumbnail() == null) return;
        
        DebugLog.log("Caching:" + item.getPath());
        RecordStore rs = null;
        try {
            try {
                rs = RecordStore.openRecordStore("thumb_cache_rs", true);

                // Setup the DataOutputStream
                ByteArrayOutputStream baw = new ByteArrayOutputStream();
                DataOutputStream daw = new DataOutputStream(baw);
                int h = 0;
                int w = 0;
                int[] rgbImage = null;
                if (item.getThumbnail() != null) {
                    h = item.getThumbnail().getHeight();
                    w = item.getThumbnail().getWidth();
                    rgbImage = new int[w*h];
                    item.getThumbnail().getRGB(rgbImage,0,w,0,0,w,h);
                } else {
                    // With no thumbnail, w and h stay 0 and the record stores metadata only.
                    addImage = false;
                }

                // If the image is being saved, convert int array to byte array
                byte[] rgb = null;
                if (addImage) {
                    rgb = new byte[w*h*3];
                    int rgbI = 0;
                    for (int i = 0; i < w*h; i++) {
                        // Only the low 24 bits survive, so 0xFF123456 is written as 0x12, 0x34,
                        // 0x56 and the alpha is dropped.
                        rgb[rgbI++] = (byte)(rgbImage[i] >> 16);
                        rgb[rgbI++] = (byte)(rgbImage[i] >> 8);
                        rgb[rgbI++] = (byte)(rgbImage[i]);
                    }
                }

                // Store image data
                daw.writeUTF(item.getPath());
                daw.writeLong(item.getSize());
                daw.writeInt(w);
                daw.writeInt(h);
                daw.writeInt(item.getWidth());
                daw.writeInt(item.getHeight());               
                daw.writeLong(item.getModified());
                daw.writeInt(item.getScale());
                daw.writeInt(item.getRotation());
                daw.writeInt(item.getScanType());
                daw.writeLong(item.getSentTime());
                daw.writeInt(item.getSourceId());                   
                // This flag is addImage after any override above, and it tells loadThumbnail
                // whether w*h*3 pixel bytes follow.
                daw.writeBoolean(addImage);
                if (addImage)
                    daw.write(rgb);
                daw.close();
                baw.close();
                
                // Update the thumbnail in the recordstore
                byte[] thumbnailData = baw.toByteArray();
                // Record ids start at 1, so a position of 0 or -1 adds a new record and stores its
                // id back into item.position.
                if (item.position > 0)				
                    rs.setRecord(item.position, thumbnailData, 0, thumbnailData.length);
                else
                    item.position = rs.addRecord(thumbnailData, 0, thumbnailData.length);
            } catch (RecordStoreFullException e) {
                    DebugLog.log("RecordStoreFull in addThumbnail()");
            } catch (RecordStoreNotFoundException e) {
                DebugLog.log("RecordStoreNotFound in addThumbnail()");
            } catch (RecordStoreException e) {
                DebugLog.log("RecordStoreException in addThumbnail()");
            } catch (IOException e) {
                DebugLog.log("IOException adding thumbnail to RS");
            } finally {
                if (rs != null) rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }
    
    // Only called from loadThumbnail()
    private static void deleteThumbnail(int index) {
        DebugLog.log("Removing cached:" + index);
        RecordStore rs = null;
        try {
            try {
                rs = RecordStore.openRecordStore("thumb_cache_rs", true);
                // An id no longer in the store raises a RecordStoreException subclass, which is
                // only logged.
                rs.deleteRecord(index);
            } catch (RecordStoreFullException e) {
                DebugLog.log("RecordStoreFull in removeThumbnail()");
            } catch (RecordStoreNotFoundException e) {
                DebugLog.log("RecordStoreNotFound in removeThumbnail()");
            } catch (RecordStoreException e) {
                DebugLog.log("RecordStoreException in removeThumbnail()");
            } finally {
                if (rs != null) rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }
    
    /**
     * Only the store is deleted; the images and timestamps tables and each item's position are
     * left as they are.
     */
    public static void removeThumbnailCache() {
        DebugLog.log("Removing thumbnail cache.");
        try {
            RecordStore.deleteRecordStore("thumb_cache_rs");
        } catch (RecordStoreFullException e) {
            DebugLog.log("RecordStoreFull in removeThumbnail()");
        } catch (RecordStoreNotFoundException e) {
            DebugLog.log("RecordStoreNotFound in removeThumbnail()");
        } catch (RecordStoreException e) {
            DebugLog.log("RecordStoreException in removeThumbnail()");
        }
    }

    // Returns the cached thumbnail when the stored value matches timestamp
    public final Image getCachedImage(String pathname, long timestamp) {
        Long timestampId;

        DebugLog.debug("Checking cache for: " + pathname + " - " + timestamp);
        timestampId = (Long) timestamps.get(pathname);

        // A null result means there is no entry for the path, the stored long differs, or the
        // record was loaded without pixels.
        if(timestampId != null && timestampId.longValue() == timestamp) {
            DebugLog.debug("Found a cache record.");
            return (Image) images.get(pathname);
        } else {
            return null;
        }
    }
}

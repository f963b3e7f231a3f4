package unnamed;

import com.dalritia.DebugLog;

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

/**
 * Thumbnails are held in memory by path and backed by the "THUMB_CACHE_RS" record store. The
 * timestamps table holds the stored size used to check that a cached image is still current.
 */
public final class ThumbnailCache {
  private Hashtable images = new Hashtable();
  private Hashtable timestamps =  new Hashtable();
  private ThumbManager fileManager;

  public ThumbnailCache(ThumbManager fileManager) {
    this.fileManager = fileManager;
  }

  /**
  * Load the cached thumbnails from local storage.
  **/
  public final void loadThumbnails() {
    DebugLog.log("Loading thumbnails from RS:" + System.currentTimeMillis());
    // On a version mismatch the whole store is dropped and the new version recorded, so nothing is
    // loaded on this run.
    if (!UiHelper.checkStoredVersion("THUMB_CACHE_RS", "1.1.5")) {
      DebugLog.log("Thumbnail record store is in an old format.  Deleting!");
      // Delete the outdated cache and save the new version string.
      try {
        RecordStore.deleteRecordStore("THUMB_CACHE_RS");
      } catch (RecordStoreNotFoundException rsnfe) {
        rsnfe.printStackTrace();
      } catch (RecordStoreException rse) {
        rse.printStackTrace();
      }
      UiHelper.saveVersion("THUMB_CACHE_RS");
      return;
    }
    try {
      RecordStore store = null;
      RecordEnumeration enumeration = null;
      try {
        store = RecordStore.openRecordStore("THUMB_CACHE_RS", true);
        enumeration = store.enumerateRecords(null, null, false);
        while (enumeration.hasNextElement()) {
          int record = enumeration.nextRecordId();
          // Record id 1 is never parsed as a thumbnail, so thumbnail data must not live there.
          if (record == 1) continue;
          byte[] data = store.getRecord(record);
          // This call may delete the current record. The enumeration was built with keepUpdated
          // false, so it keeps walking its original snapshot.
          loadThumbnailRecord(data, record);
        }
      } catch (RecordStoreFullException rsfe) {
        DebugLog.log("RecordStoreFull in loadThumbs()");
      } catch (RecordStoreNotFoundException rsnfe) {
        DebugLog.log("RecordStoreNotFound in loadThumbs()");
      } catch (RecordStoreException rse) {
        DebugLog.log("RecordStoreException in loadThumbs()");
      } finally {
        if (enumeration != null) enumeration.destroy();
        if (store != null) {
          store.closeRecordStore();
        }
      }
    } catch (RecordStoreException rse) {
      DebugLog.log("Big RSE error:" + System.currentTimeMillis());
    }
  }

  /**
  * Load a single thumbnail from local storage and cache it.
  *
  * @param data RMS storage data
  * @param recordId RecordStore record id to remove in case of a problem
  **/
  private void loadThumbnailRecord(byte[] data, int recordId) {
    DebugLog.log("Loading-ThumbnailCache:" + System.currentTimeMillis());
    try {
      ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(byteIn);

      // Get the filename and make sure it's still in our FileManager.
      String filename = in.readUTF();
      // Despite its name, this is the entry.size value written by saveThumbnail, and it is
      // compared against the file's current size.
      Long timestamp = new Long(in.readLong());
      Entry entry = fileManager.findByPath(filename);
      if (entry == null) {
        DebugLog.logConsole("Found null filename in FileManager");
        removeThumbnail(recordId);
      } else {
        if (entry.size != timestamp.longValue()) {
          // The stored value no longer matches the file.  Remove this thumbnail.
          removeThumbnail(recordId);
        } else {
          // Index 32 itself is still kept; only higher positions are dropped.
          if (fileManager.indexOfItem(entry) > 32) {
            // Items past position 32 are dropped from the cache.
            removeThumbnail(recordId);
          } else {
            DebugLog.log("Cached:" + filename);
            // Get the rest of our metadata...
            int width = in.readInt();
            int height = in.readInt();
            int origHeight = in.readInt();
            int origWidth = in.readInt();
            long modified = in.readLong();
            int rank = in.readInt();
            int depth = in.readInt();

            // Create the thumbnail to store in our memory HashTable.
            int numPixels = width * height;
            // Each pixel takes 3 bytes with no alpha. For example, a 40x30 icon has 1200 pixels
            // and 3600 bytes.
            byte[] byteData = new byte[numPixels * 3];
            in.readFully(byteData);  // Read it all into memory.
            int[] rgbData = new int[numPixels];
            int z = 0;  // rgbData byte index.
            for (int k = 0; k < numPixels; k++) {
              // The z++ operands run left to right, so the bytes are R, G, B. Alpha stays 0, which
              // is ignored because createRGBImage is called with processAlpha false.
              rgbData[k] = ((byteData[z++] & 0xFF) << 16) + ((byteData[z++] & 0xFF) << 8) + (byteData[z++] & 0xFF);
            }
            // Decoded into RGB format, create an Image.
            Image newImg = Image.createRGBImage(rgbData, width, height, false);
            images.put(filename, newImg);
            timestamps.put(filename, timestamp);
            entry.height = origHeight;
            entry.width = origWidth;
            entry.rank = rank;
            entry.depth = depth;
            entry.icon = newImg;
            entry.timestamp = modified;;
          } //end if (fileManager.indexOfItem(entry) > 32) else
        }  // end if (entry.size != timestamp.longValue()) else
      } // end if (entry == null) else

      // Clean up.
      in.close();
      byteIn.close();
    } catch (Exception e) {
      e.printStackTrace();
      DebugLog.log("Load thumb error:" + System.currentTimeMillis());
    }
  }

  /**
  * Save the newly loaded thumbnail to local storage for future use.
  *
  * @param entry Entry containing an icon that was just loaded.
  **/
  public static void saveThumbnail(Entry entry) {
    // Each call appends a new record, and any older record for the same path stays. This method is
    // static and does not fill the in-memory tables, so getCachedImage only sees images from
    // loadThumbnails.
    if (entry == null) {
      return;
    }
    DebugLog.logConsole("Preparing cache for: " + entry.path + " - " + entry.size);
    if (entry.icon == null) {
      return;
    }

    DebugLog.log("Caching:" + entry.path);
    try {
      RecordStore store = null;
      try {
        store = RecordStore.openRecordStore("THUMB_CACHE_RS", true);
        // Store the information needed to build our thumbnails...
        // 1. Save the filename.
        // 2. Save the dimensions of our newly scaled image.
        // 3. Save the original image's dimensions.
        // 4. Save the pixel data from the new icon.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);

        int height = entry.icon.getHeight();
        int width = entry.icon.getWidth();
        int[] rgbData = new int[width * height];
        entry.icon.getRGB(rgbData, 0, width, 0, 0, width, height);

        byte[] byteData = new byte[rgbData.length * 3];
        int z = 0;  // byteData index.
        for (int k = 0; k < rgbData.length; k++) {
          // The alpha byte is dropped; only the low 24 bits of each pixel are stored.
          byteData[z++] = (byte)(rgbData[k] >> 16);
          byteData[z++] = (byte)(rgbData[k] >> 8);
          byteData[z++] = (byte)(rgbData[k]);
        }
        out.writeUTF(entry.path);
        out.writeLong(entry.size);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(entry.height);
        out.writeInt(entry.width);
        out.writeLong(entry.timestamp);
        out.writeInt(entry.rank);
        out.writeInt(entry.depth);
        out.write(byteData);

        out.close();  // DataOutputStream.close also flushed.
        byteOut.close();

        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after
        // close.
        byte[] buffer = byteOut.toByteArray();
        store.addRecord(buffer, 0, buffer.length);
      } catch (RecordStoreFullException rsfe) {
        DebugLog.log("RecordStoreFull in addThumbnail()");
      } catch (RecordStoreNotFoundException rsnfe) {
        DebugLog.log("RecordStoreNotFound in addThumbnail()");
      } catch (RecordStoreException rse) {
        DebugLog.log("RecordStoreException in addThumbnail()");
      } catch (IOException ioe) {
        DebugLog.log("IOException adding thumbnail to RS");
      } finally {
        if (store != null) {
          store.closeRecordStore();
        }
      }
    } catch (RecordStoreException rse) {}
  }

  /**
  * Remove the stored thumbnail with record id <code>index</code>, used when
  * its file is gone or no longer matches.
  *
  * @param index RecordStore record id.
  **/
  private static void removeThumbnail(int index) {
    DebugLog.log("Removing cached:" + index);
    try {
      RecordStore store = null;
      try {
        store = RecordStore.openRecordStore("THUMB_CACHE_RS", true);
        // An unknown id throws InvalidRecordIDException, which is a RecordStoreException and is
        // logged below.
        store.deleteRecord(index);
      } catch (RecordStoreFullException rsfe) {
        DebugLog.log("RecordStoreFull in removeThumbnail()");
      } catch (RecordStoreNotFoundException rsnfe) {
        DebugLog.log("RecordStoreNotFound in removeThumbnail()");
      } catch (RecordStoreException rse) {
        DebugLog.log("RecordStoreException in removeThumbnail()");
      } finally {
        if (store != null) {
          store.closeRecordStore();
        }
      }
    } catch (RecordStoreException rse) {}
  }

  /**
  * Return an Image if it's in the cache at the correct timestamp.
  *
  * @param filename The filename of the image we're looking for.
  * @param timestamp Expected timestamp for the suggested <code>filename</code>.
  **/
  public final Image getCachedImage(String filename, long timestamp) {
    DebugLog.logConsole("Checking cache for: " + filename + " - " + timestamp);
    Long size = (Long)timestamps.get(filename);
    // The caller's timestamp is compared with the stored size value, so it must carry the same
    // quantity.
    if ((size == null) || (size.longValue() != timestamp)) {
      return null;
    } else {
      // Good timestamp - our cached resource is still current.
      return (Image)images.get(filename);
    }
  }

}

package unnamed;

import com.dalritia.DebugLog;

import com.dalritia.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * This class obtains the thumbnails of images. It does this using a single worker thread that loads the images
 * item by item and repaints the listening screens after each item.
 */
public final class ThumbnailLoader extends Thread {
    /** Object used for synchronization */

    private Object lock = new Object();
    /** Items waiting for a thumbnail */
    private ObjectQueue queue = new ObjectQueue();    
    /** True if we are still running */
    private boolean running = true;
    /** The image manager we're loading for */
    private FileManager imageSource;
    /** List of screens listening to this loader */
    private Vector listeners = new Vector();
    private int width = 52;
    private int height = 39;
    /**
     * Creates a new instance.
     * @param midlet the application
     * @param mgr the image manager we're loading for
     */
    public ThumbnailLoader(MainMIDlet midlet, FileManager mgr) {
        new ObjectQueue();
        imageSource = mgr;
    }

    /**
     * Enqueues an item to be processed
     * @param item item to be processed
     */
    public final void enqueue(ScanItem item) {
        if (item == null) {
            return;
        }
        
        if (running) {
            synchronized (lock) {
                queue.enqueue(item);
                lock.notifyAll();
            }
        }
    }
    
    public final int getHeight() {
        return this.height;
    }
    
    public final int getWidth() {
        return this.width;
    }
    
    public final void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }
    
    /**
     * The main loop. Picks up items from the queue and retrieves thumbnails for them.
     */
    public final void run() {
        while (running) {
            ScanItem item = null;
            synchronized (lock) {
                if (queue.isEmpty()) {
                    try { lock.wait(); } catch (InterruptedException e) { e.printStackTrace(); } continue;
                } else {
                    item = (ScanItem) queue.dequeue();
                }
            }

            // If the item has no thumbnail, try to load the thumbnail
            if (item != null) {
                if (item.getThumbnail() == null) {
                        Image t;
                        if ((t = imageSource.getThumbnailCache().getCachedImage(item.getPath(), item.getSize())) == null) {
                            int thumbWidth = width;
                            int thumbHeight = height;
                            ScanItem localItem = item;
                            if (item != null && localItem.getThumbnail() == null) {
                                localItem.setThumbnail(loadImage(localItem, thumbWidth, thumbHeight, true));
                            }
                            if (imageSource.indexOfFile(item) < com.dalritia.ThumbnailCache.cacheLimit)
                                com.dalritia.ThumbnailCache.saveThumbnail(item, true);
                        } else {
                            item.setThumbnail(t);
                        }
                }

                for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
                    Screen s = (Screen) e.nextElement();
                    if (s.getDisplay().isShown()) {
                        s.getDisplay().repaint();
                    }
                }
            }            
        }
    }

    private static int bytesToInt(byte[] data, int offset, int length, boolean bigEndian) {
        if (data.length < offset + length) {
            return -1;
        }
        int result = 0;
        if (bigEndian) {
            // Big endian (Motorola) bytes to int
            for (int i = 0; i < offset + length; ++i) {
                if (i > 0) {
                    result <<= 8;
                }
                result += data[i] & 0xFF;
            }
        } else {
            // Little endian (Intel) bytes to int
            for (int i = offset + length - 1; i >= 0; --i) {
                result <<= 8;
                result += data[i] & 0xFF;
            }
        }
        return result;
    }

    private static byte[] extractExifThumbnail(ScanItem image, InputStream strm) {

        boolean jfif = false;
        boolean bigEndian = true;
        // Positions of the high and low byte of a two-byte tag
        int hiByte = 0;
        int loByte = 1;
        byte[] tmp = new byte[2];
        byte[] tmp2 = new byte[2];
        byte[] fourBytes = new byte[8];

        // File position, counted as if the EXIF segment directly follows the start marker
        int byteFetch = 0;
        // Try to read the start marker of the JPG file
        try {
            strm.read(tmp, 0, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ((tmp[0] & 0xFF) != 0xFF || (tmp[1] & 0xFF) != 0xD8) {
            return null;
        }
        // Check whether the second marker is the EXIF marker or the JFIF marker
        // If it is the JFIF marker, skip to the next marker
        try {
            strm.read(tmp, 0, 2);
        } catch (Exception e) {}
        if ((tmp[0] & 0xFF) == 0xFF && (tmp[1] & 0xFF) == 0xE0) {
            jfif = true;
            try {
                strm.read(fourBytes, 0, 2);
                strm.skip(bytesToInt(fourBytes, 0, 2, true) - 2);
                strm.read(tmp, 0, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Check that this is an EXIF marker
        if ((tmp[0] & 0xFF) != 0xFF || (tmp[1] & 0xFF) != 0xE1) {
            return null;
        }

        // Skip length field
        try {
            strm.skip(2);
            strm.skip(6); // Skip Exif\0\0 header
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // See if Intel or Motorola, Intel starts with II, Motorola with MM
        try {
            strm.read(fourBytes, 0, 2);
            if ((fourBytes[0] & 0xFF) == 'I' && (fourBytes[1] & 0xFF) == 'I') {
                bigEndian = false;
                hiByte = 1;
                loByte = 0;
            }
            strm.skip(2);
            strm.read(fourBytes, 0, 4);
            int offsetToZeroIFDEntry = bytesToInt(fourBytes, 0, 4, bigEndian);
            strm.skip(offsetToZeroIFDEntry - 8);
            byteFetch = 20 + (offsetToZeroIFDEntry - 8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Read number of fields in the 0 IFD entry
        int numFields = 0;
        try {
            strm.read(fourBytes, 0, 2); byteFetch += 2;
            numFields = bytesToInt(fourBytes, 0, 2, bigEndian);    
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Sanity check
        if (numFields > 100) {
            return null;
        }
        int exifOffset = 0x0C;
        try {
            // Read each field
            for (int j = 0; j < numFields; ++j) {
                strm.read(tmp, 0, 2);
                if ((tmp[hiByte] & 0xFF) == 0x87 && (tmp[loByte] & 0xFF) == 0x69) {
                    // Read offset of the EXIF sub-IFD
                    strm.skip(6);
                    strm.read(fourBytes, 0, 4);
                    exifOffset += bytesToInt(fourBytes, 0, 4, bigEndian);
                } else {
                    strm.skip(10); // Skip to next field
                }
                byteFetch += 12;
            }
            // Read offset to next IFD
            strm.read(fourBytes, 0, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int endOfInfo = bytesToInt(fourBytes, 0, 4, bigEndian) + 12;
        byteFetch += 4;

        int offsetToDateIFD = -1;
        int N;
        try {
            strm.skip(exifOffset - byteFetch);
            strm.skip(2);
            N = exifOffset + 2;
            int numExifFields = (endOfInfo - N) / 12;

            int fieldCount = 0;
            for (int j = 0; j < numExifFields; ++j) {
                strm.read(tmp, 0, 2);
                if ((tmp[hiByte] & 0xFF) == 0xA0 && (tmp[loByte] & 0xFF) == 0x02) {
                    // Pixel width
                    strm.read(tmp2, 0, 2);
                    if ((tmp2[hiByte] & 0xFF) == 0x00 && (tmp2[loByte] & 0xFF) == 0x03) {
                        strm.skip(4);
                        strm.read(fourBytes, 0, 2);
                        image.setWidth(bytesToInt(fourBytes, 0, 2, bigEndian));
                        strm.skip(2);
                    } else {
                        strm.skip(4);
                        strm.read(fourBytes, 0, 4);
                        image.setWidth(bytesToInt(fourBytes, 0, 4, bigEndian));
                    }
                    ++fieldCount;
                } else if ((tmp[hiByte] & 0xFF) == 0xA0 && (tmp[loByte] & 0xFF) == 0x03) {
                    // Pixel height
                    strm.read(tmp2, 0, 2);
                    if ((tmp2[hiByte] & 0xFF) == 0x00 && (tmp2[loByte] & 0xFF) == 0x03) {
                        strm.skip(4);
                        strm.read(fourBytes, 0, 2);
                        image.setHeight(bytesToInt(fourBytes, 0, 2, bigEndian));
                        strm.skip(2);
                    } else {
                        strm.skip(4);
                        strm.read(fourBytes, 0, 4);
                        image.setHeight(bytesToInt(fourBytes, 0, 4, bigEndian));
                    }
                    ++fieldCount;
                } else if ((tmp[hiByte] & 0xFF) == 0x90 && (tmp[loByte] & 0xFF) == 0x03) {
                    strm.skip(6);
                    strm.read(fourBytes, 0, 4);
                    offsetToDateIFD = bytesToInt(fourBytes, 0, 4, bigEndian) + 12;
                    ++fieldCount;
                } else {
                    strm.skip(10); // Skip to next field
                }
                N += 12;
                if (fieldCount >= 3) break;
            }

            // Go to the field that that has the creation date of the photo
            if (offsetToDateIFD > 0) {
                strm.skip(offsetToDateIFD - N);
                byte[] dateArray = new byte[20];
                strm.read(dateArray, 0, 20);
                StringBuffer dateString = new StringBuffer();
                for (int i = 0; i < 20; ++i) dateString.append((char)dateArray[i]);
                com.dalritia.DebugLog.log("Date:" + dateString.toString());
                // Parse date string
                N = offsetToDateIFD + 20;
                int year, month, day, hours, mins, secs;
                String s = dateString.toString();
                year = Integer.parseInt(s.substring(0,4));
                month = Integer.parseInt(s.substring(5,7));
                day = Integer.parseInt(s.substring(8, 10));
                hours = Integer.parseInt(s.substring(11, 13));
                mins = Integer.parseInt(s.substring(14, 16));
                secs = Integer.parseInt(s.substring(17, 19));

                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month-1);
                c.set(Calendar.DATE, day);
                c.set(Calendar.HOUR_OF_DAY, hours);
                c.set(Calendar.MINUTE, mins);
                c.set(Calendar.SECOND, secs);
                Date d = c.getTime();
                // Only set the date if none is known yet
                if (image.getModified() == 0L) {
                    image.setModified(d.getTime());
                }
            }

            // Skip to the next IFD
            strm.skip(endOfInfo - N);
            N = endOfInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Get information about where the JPEG preview for the photo is found
        int thumbnailFieldCount = 0;
        try {
            strm.read(fourBytes, 0, 2);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        thumbnailFieldCount = bytesToInt(fourBytes, 0, 2, bigEndian);
        N += 2;

        if (thumbnailFieldCount > 100) {
            return null;
        }

        int offsetToJFIFDIFD = -1;
        int lengthOfJFIFDData = -1;
        for (int j = 0; j < thumbnailFieldCount; ++j) {
            try {
                strm.read(tmp, 0, 2);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            if ((tmp[hiByte] & 0xFF) == 0x02 && (tmp[loByte] & 0xFF) == 0x01) {
                try {
                    // Seek to JPEG preview field and read offset location
                    strm.skip(6);
                    strm.read(fourBytes, 0, 4);
                    offsetToJFIFDIFD = bytesToInt(fourBytes, 0, 4, bigEndian);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else if ((tmp[hiByte] & 0xFF) == 0x02 && (tmp[loByte] & 0xFF) == 0x02) {
                try {
                    // Read length of JPEG preview
                    strm.skip(6);
                    strm.read(fourBytes, 0, 4);
                    lengthOfJFIFDData = bytesToInt(fourBytes, 0, 4, bigEndian);            
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                try { strm.skip(10);} catch (Exception e) {e.printStackTrace(); return null;} // Skip to next field
            }
            N += 12;
        }

        // Check data sanity
        if (offsetToJFIFDIFD > 0 && lengthOfJFIFDData > 0) {
            // Extract JPEG preview and return it
            try {
                strm.skip(offsetToJFIFDIFD - N + 12);
                if (jfif) lengthOfJFIFDData += 2;
                ByteArrayOutputStream jpegData = new ByteArrayOutputStream();
                for (int i = 0; i < lengthOfJFIFDData; ++i) {
                    int b = strm.read();
                    if (b < 0) {
                        break;
                    }
                    jpegData.write(b);
                }
                return jpegData.toByteArray();
            } catch (Exception e)  {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }
    
    public static Image loadImage(ScanItem item, int width, int height, boolean exif) {
        FileConnection inputFile = null;
        InputStream inputStream = null;
        
        Image output = null;
        if (item == null) return null;
        String path = item.getPath();
        if (path == null) return null;
        try {
            // Open specified file
            if (!item.isUploaded()) {
                inputFile = (FileConnection) Connector.open(path, Connector.READ);
                // Return null for directories
                if (inputFile.isDirectory()) {
                    return null;
                }
            }
            // Try to decode image using platform's JPEG decoder class
            if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg")) {
                if (exif) {
                    byte[] jpegBuffer = null;

                    if (item.isUploaded()) {
                        inputStream = Runtime.getRuntime().getClass().getResourceAsStream(path);
                    } else {
                        inputStream = inputFile.openInputStream();
                    }
                    jpegBuffer = extractExifThumbnail(item, inputStream);
                    inputStream.close();
                    
                    if (item.getWidth() == 0 || item.getHeight() == 0) {
                        if (item.isUploaded()) {
                            inputStream = Runtime.getRuntime().getClass().getResourceAsStream(path);
                        } else {
                            inputStream = inputFile.openInputStream();
                        }
                        int[] size = ImageDecoder.readDimensions(inputStream);
                        inputStream.close();
                        item.setWidth(size[0]);
                        item.setHeight(size[1]);
                    }
                    if (jpegBuffer != null) {
                        try {
                            Image jpeg = Image.createImage(jpegBuffer, 0, jpegBuffer.length);
                            int pixels[] = new int[jpeg.getWidth() * jpeg.getHeight()];
                            jpeg.getRGB(pixels, 0, jpeg.getWidth(), 0, 0, jpeg.getWidth(), jpeg.getHeight());
                            item.setRotation(jpeg.getHeight());
                            item.setScale(jpeg.getWidth());
                            com.dalritia.DebugLog.log("EXIF thumb: " + item.getScale() + "x" + item.getRotation());
                            output = ImageDecoder.scaleSpeed(pixels, jpeg.getWidth(), jpeg.getHeight(), width, height, 7);
                        } catch (IllegalArgumentException e) {
                            com.dalritia.DebugLog.log("JPEG not supported, using IJG");
                            if (item.getRotation() <= 0 || item.getScale() <= 0) {
                                inputStream = new ByteArrayInputStream(jpegBuffer);
                                int[] size = ImageDecoder.readDimensions(inputStream);
                                inputStream.close();
                                item.setScale(size[0]); item.setRotation(size[1]);
                            }

                            inputStream = new ByteArrayInputStream(jpegBuffer);
                            output = ImageDecoder.loadThumbnail(inputStream, width, height);
                            inputStream.close();
                        }
                    }
                } if (output == null) {
                    // Decode image
                    if (item.isUploaded()) {
                        inputStream = Runtime.getRuntime().getClass().getResourceAsStream(path);
                    } else {
                        inputStream = inputFile.openInputStream();
                    }
                    output = ImageDecoder.loadThumbnail(inputStream, width, height);   
                    inputStream.close();
                }
            } else {                
                return null;
            }
        } catch (Exception e) {
            com.dalritia.DebugLog.log(e.getClass() + "");
            com.dalritia.DebugLog.log("ImgMgr: " + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            // Free image file object
            if (inputStream != null) {
                try { inputStream.close(); } catch (Exception e) {}
            }
            if (inputFile != null) {
                try { inputFile.close(); } catch (Exception e) {}
            }
        }

        return output;
    }
    
    /**
     * Shut down this background loader. Restart by creating a new thread.
     */
    public final void shutdown() {
        if (running) {
            synchronized (lock) {
                running = false;
                lock.notifyAll();
            }
        }
    }

    /**
     * Adds a screen to the list of listeners (screens that are listening to repaint events of this loader).
     * @param s screen that is listening
     */
    public final void addListener(Screen s) {
        listeners.addElement(s);
    }
}

/*
 * Runs a background thread that turns queued FileEntry items into scaled icons. Callers push
 * entries with enqueue. run waits on the shared queue, pops one entry at a time and, outside the
 * lock, either takes a cached image from store.loader or decodes the file through loadImage.
 * loadImage first tries the thumbnail embedded in a JPEG's EXIF block, which extractExifThumbnail
 * parses with readUnsigned, and otherwise decodes the whole file with ImageDecoder. After each
 * entry the owner's screen is repainted, and stop ends the loop.
 */
package unnamed;

import com.dalritia.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/** Thread that loads/decodes JPEG thumbnails from the file system into FileEntry icons */
public final class ImageLoader extends Thread {

    /**
     * Pending FileEntry items; the worker, enqueue and stop all synchronize on this object and use
     * it for wait and notify.
     */
    public ObjectQueue queue;
    /**
     * Cleared by stop; once it is false, run leaves its loop and enqueue drops new entries.
     */
    public boolean running;
    public Widget owner;
    /**
     * Supplies cached images and each entry's position in the list, which decides whether a
     * freshly decoded thumbnail is saved.
     */
    public ThumbManager store;
    /**
     * Icon size passed to loadImage; run reads both fields for each entry it decodes, so
     * setTargetSize affects entries decoded after it.
     */
    public int targetWidth;
    public int targetHeight;

    static {
        // Lookup table that is never read
        int[] typeSizes = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};
    }

    /**
     * Starts with a 52x39 target until setTargetSize is called; the thread is not started here, so
     * the creator must call start.
     */
    public ImageLoader(Widget w, ThumbManager tm) {
        queue = new ObjectQueue();
        running = true;
        targetWidth = 52;
        targetHeight = 39;
        owner = w;
        store = tm;
    }

    /**
     * Returns false only for a null entry. An entry that already has an icon is left as it is and
     * still returns true; otherwise the EXIF path of loadImage fills icon, possibly with null.
     */
    private static boolean decodeIfNeeded(FileEntry entry, int w, int h) {
        if (entry == null) {
            return false;
        }
        if (entry.icon == null) {
            entry.icon = loadImage(entry, w, h, true);
        }
        return true;
    }

    /**
     * Null entries, and entries offered after stop, are dropped; notifyAll wakes the worker if it
     * is waiting on an empty queue.
     */
    public final void enqueue(FileEntry entry) {
        if (entry == null) {
            return;
        }
        if (running) {
            synchronized (queue) {
                queue.push(entry);
                queue.notifyAll();
            }
        }
    }

    public final void setTargetSize(int w, int h) {
        targetWidth = w;
        targetHeight = h;
    }

    /**
     * Each pass takes one entry under the queue lock and handles it outside the lock; an entry
     * that already has an icon only causes a repaint.
     */
    public final void run() {
        while (running) {
            Object entry = null;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    try {
                        // After any wakeup, whether from enqueue, stop or an interrupt, the loop
                        // starts over so that running and the queue are checked again.
                        queue.wait();
                    } catch (InterruptedException e) {
                        ((InterruptedException) (e)).printStackTrace();
                    }
                    continue;
                }
                if ((entry = (FileEntry) queue.pop()) == null) {
                    continue;
                }
            }
            // Decoded outside the lock, so enqueue does not wait for the file read.
            if (((FileEntry) (entry)).icon == null) {
                // A cached image matched by path and size is used as is; the file is decoded only
                // on a miss.
                Image cached = store.loader.getCachedImage(((FileEntry) (entry)).path, ((FileEntry) (entry)).size);
                if (cached == null) {
                    decodeIfNeeded(((FileEntry) (entry)), targetWidth, targetHeight);
                    // Only entries whose index in the store is below 32 get their new thumbnail
                    // saved.
                    if (store.indexOfItem(((FileEntry) (entry))) < 32) {
                        ThumbnailCache.saveThumbnail(((FileEntry) (entry)));
                    }
                } else {
                    ((FileEntry) (entry)).icon = cached;
                }
            }
            ((Canvas) owner.screen).repaint();
        }

    }

    // Reads a multi-byte value from buffer; big=true for big-endian
    private static int readUnsigned(byte buf[], int offset, int size, boolean big) {
        // Returns -1 when the buffer is null, the offset is negative or offset + size runs past
        // the end.
        if (buf == null) {
            return -1;
        }
        if (offset < 0) {
            return -1;
        }
        if (buf.length < offset + size) {
            return -1;
        }
        int result = 0;
        int i;
        // Each earlier byte is shifted up by eight bits, so bytes 0x01, 0x02 give 0x0102 = 258.
        if (big) {
            for (i = offset; i < offset + size; i++) {
                if (i > offset) {
                    result <<= 8;
                }
                result += buf[i] & 0xff;
            }

        } else {
            // Bytes are taken from the highest index downwards, so the first byte ends up lowest;
            // with offset 0, which every shown caller passes, bytes 0x02, 0x01 give 0x0102 = 258.
            for (i = (offset + size) - 1; i >= 0; i--) {
                result <<= 8;
                result += buf[i] & 0xff;
            }

        }
        return result;
    }

    // Parses EXIF data from JPEG to find embedded thumbnail bytes + date + dimensions
    private static byte[] extractExifThumbnail(FileEntry fileEntry, InputStream stream) {
        // Reads the stream strictly forwards and never seeks back, so totalRead tracks the
        // position and every jump is a skip of a target minus totalRead. Dimensions and capture
        // time are written into fileEntry along the way. The thumbnail bytes are returned, or null
        // when the file is not JPEG, has no usable EXIF thumbnail or a step fails.
        byte[] thumbBytes = null;
        boolean bigEndian = true;
        // Indices for comparing two-byte tags and types: 0 and 1 for big-endian data, swapped for
        // little-endian, so the same byte constants match either byte order.
        int swapByteIndices = 0;
        int swapByteIndices2 = 1;
        int totalRead = 0;
        byte[] b = new byte[2];
        byte[] tmp = new byte[2];
        byte[] buf = new byte[8];
        try {
            stream.read(b, 0, 2);
        } catch (Exception e) {
            ((Exception) (e)).printStackTrace();
        }
        // The file must start with the JPEG start-of-image marker 0xFF 0xD8.
        if ((b[0] & 0xff) != 255 || (b[1] & 0xff) != 216) {
            return null;
        }
        try {
            stream.read(b, 0, 2);
        } catch (Exception e) {
        }
        int extraBytes = 0;
        // An APP0 segment (0xFF 0xE0) is skipped using its big-endian length, which counts the two
        // length bytes themselves, and the next marker is read; extraBytes records that APP0 was
        // present.
        if ((b[0] & 0xff) == 255 && (b[1] & 0xff) == 224) {
            extraBytes = 1;
            try {
                stream.read(buf, 0, 2);
                int size = readUnsigned(buf, 0, 2, true);
                stream.skip(size - 2);
                stream.read(b, 0, 2);
            } catch (Exception e) {
                ((Exception) (e)).printStackTrace();
            }
        }
        // Only an APP1 segment (0xFF 0xE1) is parsed; any other marker leads to returning null.
        if ((b[0] & 0xff) == 255 && (b[1] & 0xff) == 225) {
            try {
                // Skips the segment length and the six-byte EXIF identifier, which leaves the
                // stream at the TIFF header, 12 bytes into the file when there is no APP0.
                stream.skip(2L);
                stream.skip(6L);
                stream.read(buf, 0, 2);
                // A byte-order mark of 'II' (73, 73) switches every later read to little-endian.
                if ((buf[0] & 0xff) == 73 && (buf[1] & 0xff) == 73) {
                    bigEndian = false;
                    swapByteIndices = 1;
                    swapByteIndices2 = 0;
                }
                // Skips the TIFF magic number and reads the first IFD's offset, measured from the
                // TIFF header; 8 header bytes are already consumed, hence size - 8.
                stream.skip(2L);
                stream.read(buf, 0, 4);
                int size = readUnsigned(buf, 0, 4, bigEndian);
                stream.skip(size - 8);
                // Positions are counted as offsets from the start of the file
                totalRead = 20 + (size - 8);
            } catch (Exception e) {
                ((Exception) (e)).printStackTrace();
                return null;
            }
            try {
                stream.read(buf, 0, 2);
                totalRead += 2;
            } catch (Exception e) {
                ((Exception) (e)).printStackTrace();
                return null;
            }
            // Number of 12-byte entries in the first IFD; a count above 100 is rejected.
            int nCounts = readUnsigned(buf, 0, 2, bigEndian);
            if (nCounts > 100) {
                return null;
            }
            // Stays 12 unless the entry with tag bytes 0x87 0x69 is found; its value is a
            // TIFF-relative offset, and adding 12 turns it into a file position.
            int exifIfdPos = 12;
            try {
                for (int i = 0; i < nCounts; i++) {
                    stream.read(b, 0, 2);
                    // Each entry is 12 bytes: the 2-byte tag already read, then type and count (6
                    // bytes, skipped here) and a 4-byte value.
                    if ((b[swapByteIndices] & 0xff) == 135 && (b[swapByteIndices2] & 0xff) == 105) {
                        stream.skip(6L);
                        stream.read(buf, 0, 4);
                        exifIfdPos += readUnsigned(buf, 0, 4, bigEndian);
                    } else {
                        stream.skip(10L);
                    }
                    totalRead += 12;
                }

                // The four bytes after the last entry hold the next IFD's offset, which becomes
                // ifd1Pos.
                stream.read(buf, 0, 4);
            } catch (Exception e) {
                ((Exception) (e)).printStackTrace();
            }
            int ifd1Pos = readUnsigned(buf, 0, 4, bigEndian) + 12;
            totalRead += 4;
            int datePos = -1;
            try {
                // Moves to the IFD found above and skips its entry count. The number of entries
                // scanned is the distance to ifd1Pos divided by 12, so 120 bytes apart gives 10
                // entries.
                stream.skip(exifIfdPos - totalRead);
                totalRead += exifIfdPos - totalRead;
                stream.skip(2L);
                totalRead += 2;
                int iterCnt = (ifd1Pos - totalRead) / 12;
                int foundTags = 0;
                for (int i = 0; i < iterCnt; i++) {
                    stream.read(b, 0, 2);
                    totalRead += 2;
                    // The matched entry's type is read. Type 3 keeps a 16-bit value in the first
                    // two value bytes followed by two padding bytes; other types are read as a
                    // 4-byte value. Both branches consume 12 bytes.
                    if ((b[swapByteIndices] & 0xff) == 160 && (b[swapByteIndices2] & 0xff) == 2) {
                        stream.read(tmp, 0, 2);
                        totalRead += 2;
                        if ((tmp[swapByteIndices] & 0xff) == 0 && (tmp[swapByteIndices2] & 0xff) == 3) {
                            stream.skip(4L);
                            totalRead += 4;
                            stream.read(buf, 0, 2);
                            totalRead += 2;
                            fileEntry.height = readUnsigned(buf, 0, 2, bigEndian);
                            stream.skip(2L);
                            totalRead += 2;
                        } else {
                            stream.skip(4L);
                            totalRead += 4;
                            stream.read(buf, 0, 4);
                            fileEntry.height = readUnsigned(buf, 0, 4, bigEndian);
                            totalRead += 4;
                        }
                        foundTags++;
                    } else if ((b[swapByteIndices] & 0xff) == 160 && (b[swapByteIndices2] & 0xff) == 3) {
                        stream.read(tmp, 0, 2);
                        totalRead += 2;
                        if ((tmp[swapByteIndices] & 0xff) == 0 && (tmp[swapByteIndices2] & 0xff) == 3) {
                            stream.skip(4L);
                            totalRead += 4;
                            stream.read(buf, 0, 2);
                            totalRead += 2;
                            fileEntry.width = readUnsigned(buf, 0, 2, bigEndian);
                            stream.skip(2L);
                            totalRead += 2;
                        } else {
                            stream.skip(4L);
                            totalRead += 4;
                            stream.read(buf, 0, 4);
                            fileEntry.width = readUnsigned(buf, 0, 4, bigEndian);
                            totalRead += 4;
                        }
                        foundTags++;
                    } else if ((b[swapByteIndices] & 0xff) == 144 && (b[swapByteIndices2] & 0xff) == 3) {
                        stream.skip(6L);
                        totalRead += 6;
                        stream.read(buf, 0, 4);
                        totalRead += 4;
                        datePos = readUnsigned(buf, 0, 4, bigEndian) + 12;
                        foundTags++;
                    } else {
                        stream.skip(10L);
                        totalRead += 10;
                    }
                    // Stops once three matches have been counted; the later skip to ifd1Pos still
                    // lands right because it is relative to totalRead.
                    if (foundTags >= 3) {
                        break;
                    }
                }

                // datePos stays -1 when no date entry was found.
                if (datePos > 0) {
                    stream.skip(datePos - totalRead);
                    totalRead += datePos - totalRead;
                    // The substrings expect digits at 0-3, 5-6, 8-9, 11-12, 14-15 and 17-18; a
                    // non-numeric field throws NumberFormatException, and the catch below returns
                    // null.
                    byte date[] = new byte[20];
                    stream.read(date, 0, 20);
                    StringBuffer s = new StringBuffer();
                    for (int i = 0; i < 20; i++) {
                        s.append((char) date[i]);
                    }

                    DebugLog.log("Date:" + s.toString());
                    totalRead += 20;
                    String sdate = s.toString();
                    int year = Integer.parseInt(sdate.substring(0, 4));
                    int month = Integer.parseInt(sdate.substring(5, 7));
                    int day = Integer.parseInt(sdate.substring(8, 10));
                    int hour = Integer.parseInt(sdate.substring(11, 13));
                    int min = Integer.parseInt(sdate.substring(14, 16));
                    int sec = Integer.parseInt(sdate.substring(17, 19));
                    Calendar cal = Calendar.getInstance();
                    // Fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DATE, HOUR_OF_DAY, MINUTE and
                    // SECOND. MONTH is zero-based, hence month - 1. Milliseconds keep the current
                    // time's value.
                    cal.set(1, year);
                    cal.set(2, month - 1);
                    cal.set(5, day);
                    cal.set(11, hour);
                    cal.set(12, min);
                    cal.set(13, sec);
                    Date dt = cal.getTime();
                    // A timestamp already on the entry is kept; the EXIF time only fills a zero
                    // one.
                    if (fileEntry.timestamp == 0L) {
                        fileEntry.timestamp = dt.getTime();
                    }
                }
                stream.skip(ifd1Pos - totalRead);
                totalRead += ifd1Pos - totalRead;
            } catch (Exception e) {
                ((Exception) (e)).printStackTrace();
                return null;
            }
            try {
                stream.read(buf, 0, 2);
                totalRead += 2;
            } catch (Exception e) {
                ((Exception) (e)).printStackTrace();
                return null;
            }
            // In the second IFD, every entry is scanned for the thumbnail offset (tag bytes 0x02
            // 0x01) and length (0x02 0x02), each read as a 4-byte value.
            nCounts = readUnsigned(buf, 0, 2, bigEndian);
            if (nCounts > 100) {
                return null;
            }
            int thumbLength = -1;
            int thumbOffset = -1;
            for (int i = 0; i < nCounts; i++) {
                try {
                    stream.read(b, 0, 2);
                    totalRead += 2;
                } catch (Exception e) {
                    ((Exception) (e)).printStackTrace();
                    return null;
                }
                if ((b[swapByteIndices] & 0xff) == 2 && (b[swapByteIndices2] & 0xff) == 1) {
                    try {
                        stream.skip(6L);
                        totalRead += 6;
                        stream.read(buf, 0, 4);
                        totalRead += 4;
                        thumbOffset = readUnsigned(buf, 0, 4, bigEndian);
                    } catch (Exception e) {
                        ((Exception) (e)).printStackTrace();
                        return null;
                    }
                } else if ((b[swapByteIndices] & 0xff) == 2 && (b[swapByteIndices2] & 0xff) == 2) {
                    try {
                        stream.skip(6L);
                        totalRead += 6;
                        stream.read(buf, 0, 4);
                        totalRead += 4;
                        thumbLength = readUnsigned(buf, 0, 4, bigEndian);
                    } catch (Exception e) {
                        ((Exception) (e)).printStackTrace();
                        return null;
                    }
                } else {
                    try {
                        stream.skip(10L);
                        totalRead += 10;
                    } catch (Exception e) {
                        ((Exception) (e)).printStackTrace();
                        return null;
                    }
                }
            }

            // Both values must be positive. The offset is TIFF-relative, so adding 12 gives a file
            // position before totalRead is subtracted.
            if (thumbOffset > 0 && thumbLength > 0) {
                try {
                    stream.skip(thumbOffset - totalRead + 12);
                    if (extraBytes == 1) {
                        // When APP0 preceded APP1, two more bytes than the stored length are
                        // copied.
                        thumbLength += 2;
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    int remaining = thumbLength;
                    // Copies in chunks of at most 1024 bytes because read may return fewer than
                    // asked; a 5000-byte thumbnail takes four full chunks and one of 904. Reaching
                    // end of stream early gives null.
                    while (remaining > 0) {
                        int n = stream.read(chunk, 0, Math.min(chunk.length, remaining));
                        if (n < 0) {
                            return null;
                        }
                        out.write(chunk, 0, n);
                        remaining -= n;
                    }
                    thumbBytes = out.toByteArray();

                } catch (Exception e) {
                    ((Exception) (e)).printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        }
        return thumbBytes;
    }

    /**
     * Returns a w x h image for a .jpg or .jpeg file. It returns null for a null entry, a null
     * URL, a directory, another extension or any exception. With fromExif the EXIF thumbnail is
     * tried first, and the full file is decoded only if that yields no image.
     */
    public static Image loadImage(FileEntry fileEntry, int w, int h, boolean fromExif) {
        Image img = null;
        InputStream st = null;
        FileConnection con = null;
        if (fileEntry == null) {
            return null;
        }
        String path = fileEntry.getFileUrl();
        if (path == null) {
            return null;
        }
        try {
            // Mode 1 is Connector.READ.
            con = (FileConnection) Connector.open(path, 1);
            if (con.isDirectory()) {
                return null;
            }

            if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg")) {
                if (fromExif) {
                    st = con.openInputStream();
                    byte fileData[] = extractExifThumbnail(fileEntry, st);
                    st.close();
                    // Dimensions that the EXIF data did not supply are read from the full file on
                    // a second stream; d[0] goes to height and d[1] to width.
                    if (fileEntry.height == 0 || fileEntry.width == 0) {
                        st = con.openInputStream();
                        int d[] = ImageDecoder.readDimensions(st);
                        st.close();
                        if (d != null) {
                            fileEntry.height = d[0];
                            fileEntry.width = d[1];
                        }
                    }
                    try {
                        if (fileData != null) {
                            // The platform decodes the thumbnail. Its pixels are copied out as
                            // ARGB for ImageDecoder.scaleImage to shrink to w x h, and the
                            // thumbnail's own size is kept in depth (height) and rank (width).
                            Image nImg = Image.createImage(fileData, 0, fileData.length);
                            int rgbData[] = new int[nImg.getWidth() * nImg.getHeight()];
                            nImg.getRGB(rgbData, 0, nImg.getWidth(), 0, 0, nImg.getWidth(), nImg.getHeight());
                            fileEntry.depth = nImg.getHeight();
                            fileEntry.rank = nImg.getWidth();

                            DebugLog.log("EXIF thumb: " + fileEntry.rank + "x" + fileEntry.depth);
                            img = ImageDecoder.scaleImage(rgbData, nImg.getWidth(), nImg.getHeight(), w, h);
                        }
                    } catch (IllegalArgumentException e) {
                        // The platform rejected the thumbnail bytes, so ImageDecoder decodes the
                        // same bytes, first reading their size if depth or rank is not yet known.
                        DebugLog.log("JPEG not supported, using IJG");
                        if (fileEntry.depth <= 0 || fileEntry.rank <= 0) {
                            st = new ByteArrayInputStream(fileData);
                            int dims[] = ImageDecoder.readDimensions(st);
                            st.close();
                            if (dims != null) {
                                fileEntry.rank = dims[0];
                                fileEntry.depth = dims[1];
                            }
                        }
                        st = new ByteArrayInputStream(fileData);
                        img = ImageDecoder.loadImage(st, w, h);
                        st.close();
                    }
                }
                // Reached without an image when fromExif is false, no thumbnail was found or
                // decoding it failed; the whole file is then decoded.
                if (img == null) {
                    st = con.openInputStream();
                    Image image2 = ImageDecoder.loadImage(st, w, h);
                    st.close();
                    img = image2;
                }
                con.close();
                return img;
            }
        } catch (Exception ex) {
            DebugLog.log(ex.getClass() + "");
            DebugLog.log("ImgMgr: " + ex.getMessage());
            ex.printStackTrace();
            return null;
        } finally {
            // Runs on every exit, including early returns and exceptions; errors from close are
            // ignored.
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Clears running under the queue lock and wakes the worker; an entry already being decoded is
     * finished and repainted before run sees the flag and exits.
     */
    public final void stop() {
        if (!running) {
            return;
        }
        synchronized (queue) {
            running = false;
            queue.notify();
        }
    }

}

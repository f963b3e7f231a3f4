/*
 * Counts the thumbnail-cache reads reported in the captured output across restarts of the debug
 * build, before and after a gallery reset.
 */
package com.dalritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Test;

/** Job 5: the thumbnail cache is read back on the next start, and Reset Gallery clears it. */
public class CacheTest {

    int cachedThumbnailsRead() {
        synchronized (Emulator.printed) {
            String all = Emulator.printed.toString();
            Emulator.printed.reset();
            // With limit -1, split keeps trailing empty pieces, so the count is pieces minus one:
            // "aLoading-ThumbnailCache" gives 2 pieces, so 1 read.
            return all.split("Loading-ThumbnailCache", -1).length - 1;
        }
    }

    @Test
    public void thumbnailsAreReadFromTheCacheOnTheNextStartUntilTheGalleryIsReset() throws Exception {
        Emulator.capturePrinting();
        Emulator phone = new Emulator();
        phone.addPhoto("page1.jpg", Paths.get("src/main/resources/sample.jpg"));
        phone.startToMainMenu("dalritia-debug.jad");
        phone.command("photosCommand");
        phone.waitForTitle("T_MARK_PICTURES");
        Thread.sleep(2000);
        phone.command("exitCommand");
        // Discards what the first run printed, so the next count covers only the restart.
        cachedThumbnailsRead();

        phone.restart("dalritia-debug.jad");
        assertTrue(cachedThumbnailsRead() > 0);

        phone.command("resetGalleryCommand");
        phone.command("exitCommand");
        cachedThumbnailsRead();
        phone.restart("dalritia-debug.jad");
        assertEquals(0, cachedThumbnailsRead());
    }
}

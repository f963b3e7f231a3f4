/*
 * Drives the photo-marking screen of an emulated phone whose photo folder holds eleven copies of
 * the sample page and two generated pictures. It checks the marking rules, the page limit, zoom
 * and pan, deletion and the business-card size rule. Every test shares one phone started in
 * start(), so each leaves state the next relies on, and name-ascending order fixes the sequence: b
 * sets scan type 1, d clears its marks, f removes big11.jpg and g switches to scan type 3.
 */
package com.dalritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5 to 9 on a phone with eleven large photos and one too small for a note. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotosTest {
    /**
     * One emulator for the whole class, never reset between tests, so a test that stops midway can
     * leave a dialog or marks behind for the next one.
     */
    static Emulator phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Emulator();
        // Eleven copies of the same sample file let the limit test try one page more than the ten
        // it accepts.
        for (int i = 1; i <= 11; i++) {
            phone.addPhoto("big" + i + ".jpg", Paths.get("src/main/resources/sample.jpg"));
        }
        // 640 by 480 is 307,200 pixels; ImageIO writes the blank buffer as an all-black JPEG.
        BufferedImage small = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(small, "jpeg", phone.photos.resolve("small.jpg").toFile());
        // 1000 by 900 is landscape but nearly square, for the last test's fit check.
        ImageIO.write(new BufferedImage(1000, 900, BufferedImage.TYPE_INT_RGB), "jpeg", phone.photos.resolve("square.jpg").toFile());
        phone.startToMainMenu("dalritia.jad");
        phone.command("photosCommand");
        phone.waitForTitle("T_MARK_PICTURES");
    }

    Object files() throws Exception {
        return Emulator.get(phone.midlet(), "fileSystem");
    }

    int marked() throws Exception {
        return (Integer) Emulator.call(files(), "getSelectedCount");
    }

    @Test
    public void a_theGridShowsEachPhotosThumbnailDecodedFromTheFile() throws Exception {
        for (final String name : new String[] { "big1.jpg", "small.jpg" }) {
            phone.selectPhoto(name);
            // Thumbnails are decoded in the background, so the check polls getFile at the photo's
            // index until its thumbnail is set, for both a sample copy and the generated picture.
            Emulator.waitFor(new Emulator.Check() {
                public boolean ok() throws Exception {
                    return Emulator.call(Emulator.call(files(), "getFile", phone.indexOf(name)), "getThumbnail") != null;
                }
            }, "the thumbnail of " + name);
        }
    }

    @Test
    public void b_markingRefusesAPhotoTooSmallForANote() throws Exception {
        // Scan type is set directly on the file system, not through a menu, and it stays at 1
        // until test g changes it.
        Emulator.call(files(), "setScanType", 1);
        phone.selectPhoto("small.jpg");
        phone.command("markCommand");
        phone.waitForTitle("T_ERROR");
        assertEquals(0, marked());
        phone.press(Emulator.LEFT_SOFT); // Close
    }

    @Test
    public void c_fireMarksAndUnmarkAndUnmarkAllClear() throws Exception {
        phone.selectPhoto("big1.jpg");
        phone.press(Emulator.FIRE);
        assertEquals(1, marked());
        phone.command("unmarkCommand");
        assertEquals(0, marked());
        phone.selectPhoto("big2.jpg");
        phone.command("markCommand");
        phone.selectPhoto("big3.jpg");
        phone.command("markCommand");
        assertEquals(2, marked());
        phone.command("unmarkAllCommand");
        assertEquals(0, marked());
    }

    @Test
    public void d_anEleventhPageIsRefused() throws Exception {
        // With a limit of ten, the first ten marks succeed and the eleventh raises the error
        // screen that is awaited after the loop.
        for (int i = 1; i <= 11; i++) {
            phone.selectPhoto("big" + i + ".jpg");
            phone.command("markCommand");
        }
        assertEquals(10, marked());
        phone.waitForTitle("T_ERROR");
        phone.press(Emulator.LEFT_SOFT); // Close
        phone.command("unmarkAllCommand");
    }

    @Test
    public void e_theHashKeyZoomsAndTheArrowsPan() throws Exception {
        phone.selectPhoto("big1.jpg");
        // Key code 35 is the '#' key, which opens the selected photo full screen.
        phone.press(35);
        final Object canvas = Emulator.get(Emulator.get(phone.midlet(), "preview"), "canvas");
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                return phone.display().getCurrent() == canvas && Emulator.get(canvas, "fullImage") != null;
            }
        }, "the zoomed photo");
        phone.press(-7); // the zoom key
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                // The next level counts as reached once the canvas is not busy and its scaled
                // width exceeds 240.
                return !(Boolean) Emulator.get(canvas, "busy") && (Integer) Emulator.get(canvas, "scaledWidth") > 240;
            }
        }, "the next zoom level");
        int x = (Integer) Emulator.get(canvas, "panX");
        phone.press(Emulator.RIGHT);
        assertTrue((Integer) Emulator.get(canvas, "panX") > x);
        phone.press(-6); // back
        phone.waitForTitle("T_MARK_PICTURES");
    }

    @Test
    public void f_deletingAPhotoRemovesItsFile() throws Exception {
        phone.selectPhoto("big11.jpg");
        phone.command("deletePhotoCommand");
        phone.waitForTitle("T_WARNING");
        phone.command("deletePhotoConfirmCommand");
        // The file is removed asynchronously, so the test polls the folder before expecting
        // indexOf to give -1.
        final Path file = phone.photos.resolve("big11.jpg");
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return !Files.exists(file);
            }
        }, "the file to go");
        assertEquals(-1, phone.indexOf("big11.jpg"));
    }

    @Test
    public void g_aBusinessCardNeedsTwoMegapixels() throws Exception {
        phone.selectPhoto("big1.jpg");
        phone.command("markCommand");
        phone.command("selectBusinessCardCommand");
        phone.waitForTitle("T_OPTIONS");
        phone.command("mainMenuCommand");
        phone.command("photosCommand");
        phone.command("unmarkAllCommand");
        // Under scan type 3, small.jpg at 307,200 pixels is below two megapixels, so marking
        // leaves the count at 0.
        Emulator.call(files(), "setScanType", 3);
        phone.selectPhoto("small.jpg");
        phone.command("markCommand");
        assertEquals(0, marked());
    }

    @Test
    public void h_aNearlySquarePhotoFitsTheScreenAndAZoomWhoseFileIsGoneEnds() throws Exception {
        phone.selectPhoto("square.jpg");
        phone.press(35);
        final Object canvas = Emulator.get(Emulator.get(phone.midlet(), "preview"), "canvas");
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                return phone.display().getCurrent() == canvas && Emulator.get(canvas, "fullImage") != null
                    && !(Boolean) Emulator.get(canvas, "busy");
            }
        }, "the zoomed-out photo");
        // Landscape on a portrait screen, it is turned: its height lies across the screen's width.
        Object image = Emulator.get(canvas, "fullImage");
        // Turned sideways, the 900-pixel height must fit within the canvas width.
        assertTrue((Integer) Emulator.call(image, "getHeight") <= (Integer) Emulator.call(canvas, "getWidth"));

        // With its file deleted, the zoom key must still finish: the wait needs only zoomLevel
        // above 0 and busy cleared.
        Files.delete(phone.photos.resolve("square.jpg"));
        phone.press(-7); // the zoom key
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                return (Integer) Emulator.get(canvas, "zoomLevel") > 0 && !(Boolean) Emulator.get(canvas, "busy");
            }
        }, "the zoom to end");
        phone.press(-6); // back
        phone.waitForTitle("T_MARK_PICTURES");
    }
}

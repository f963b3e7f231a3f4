package com.dalritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalritia.stubs.ApiServer;

/** Job 4: the first run's tutorial, by keys, through marking, type choice, overview and send. */
public class TutorialTest {
    static ApiServer server;
    static Emulator phone;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.serve();
        phone = new Emulator();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    int tab() throws Exception {
        Object helper = Emulator.get(phone.midlet(), "tutorialHelper");
        return (Integer) Emulator.get(Emulator.get(helper, "header"), "selectedTab");
    }

    /**
     * Paints the canvas over red: the last rows of the area between the top strip and the soft
     * keys must be painted white by the shown screen, with nothing of another screen in them.
     */
    void assertBottomRowsBlank() throws Exception {
        Object canvas = Emulator.get(phone.midlet(), "canvas");
        int width = (Integer) Emulator.call(canvas, "getWidth");
        int bottom = (Integer) Emulator.get(canvas, "headerHeight")
            + (Integer) Emulator.call(canvas, "getContentHeight");
        Image image = Image.createImage(width, bottom);
        Graphics g = image.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, width, bottom);
        Emulator.call(canvas, "paint", g);
        int[] rgb = new int[width * 4];
        image.getRGB(rgb, 0, width, 0, bottom - 4, width, 4);
        for (int i = 0; i < rgb.length; i++) {
            assertEquals("pixel " + (i % width) + "," + (bottom - 4 + i / width), 0xffffff,
                rgb[i] & 0xffffff);
        }
    }

    @Test
    public void theTutorialWalksThroughOneScanAndStartsAgainFromHelp() throws Exception {
        // MicroEmulator's small phone, where the help list reaches down to the soft keys.
        phone.start("dalritia.jad", "--device", "org/microemu/device/default/device.xml",
            "--impl", Emulator.FILE_API);
        phone.waitForTitle("T_PERMISSIONS");
        phone.press(Emulator.RIGHT_SOFT);
        phone.waitForTitle("T_WELCOME_TO_DALRITIA");
        phone.press(Emulator.RIGHT_SOFT); // Continue
        phone.waitForTitle("T_MARK_PICTURES");
        assertEquals(1, tab());
        // The bundled sample page is there before the intro is done; FIRE marks it.
        phone.selectPhoto("sample.jpg");
        phone.press(Emulator.FIRE);
        phone.waitForTitle("T_SELECT_TYPE");
        assertEquals(2, tab());
        phone.press(Emulator.FIRE); // Note or document
        phone.waitForTitle("T_OPTIONS");
        assertEquals(3, tab());
        assertBottomRowsBlank();
        phone.press(Emulator.RIGHT_SOFT); // Send
        phone.waitForTitle("T_NO_SCANS_REMAINING");
        assertNotNull(server.uploadedFile("sample.jpg"));
        phone.press(Emulator.LEFT_SOFT); // Close
        phone.waitForTitle("T_MAIN_MENU");
        assertEquals(Boolean.TRUE, Emulator.call(Emulator.get(phone.midlet(), "config"), "isTutorialDone"));

        phone.command("helpCommand");
        phone.command("tutorialCommand");
        phone.waitForTitle("T_WELCOME_TO_DALRITIA");
        assertBottomRowsBlank();
    }
}

package com.dalritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

    @Test
    public void theTutorialWalksThroughOneScanAndStartsAgainFromHelp() throws Exception {
        phone.start("dalritia.jad");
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
        phone.press(Emulator.RIGHT_SOFT); // Send
        phone.waitForTitle("T_NO_SCANS_REMAINING");
        assertNotNull(server.uploadedFile("sample.jpg"));
        phone.press(Emulator.LEFT_SOFT); // Close
        phone.waitForTitle("T_MAIN_MENU");
        assertEquals(Boolean.TRUE, Emulator.call(Emulator.get(phone.midlet(), "config"), "isTutorialDone"));

        phone.command("helpCommand");
        phone.command("tutorialCommand");
        phone.waitForTitle("T_WELCOME_TO_DALRITIA");
    }
}

package com.dalritia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1 and 2: the start, the permissions screen, the tutorial on first run, the main menu. */
public class StartTest {

    @Test
    public void firstRunGoesFromThePermissionsScreenThroughTheTutorialToTheMainMenu() throws Exception {
        Emulator phone = new Emulator();
        phone.start("dalritia.jad");
        // MicroEmulator answers "ask the user" for the file permission: the app explains first.
        phone.waitForTitle("T_PERMISSIONS");
        phone.press(Emulator.RIGHT_SOFT); // Continue
        phone.waitForTitle("T_WELCOME_TO_DALRITIA");
        phone.press(Emulator.LEFT_SOFT); // Close
        phone.waitForTitle("T_MAIN_MENU");
        assertEquals(Boolean.FALSE, Emulator.get(phone.midlet(), "firstTime"));
    }
}

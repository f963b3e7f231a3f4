package com.dalritia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1 and 2: the start, the permissions screen, the tutorial on first run, the main menu. */
public class StartTest {

    @Test
    public void firstRunGoesFromThePermissionsScreenThroughTheTutorialToTheMainMenu() throws Exception {
        final Emulator phone = new Emulator();
        phone.start("dalritia.jad");
        // MicroEmulator answers "ask the user" for the file permission: the app explains first.
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                return phone.text("T_PERMISSIONS").equals(phone.screenTitle());
            }
        }, "the permissions screen");
        phone.press(Emulator.RIGHT_SOFT); // Continue
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                return phone.text("T_WELCOME_TO_DALRITIA").equals(phone.screenTitle());
            }
        }, "the tutorial's welcome page");
        phone.press(Emulator.LEFT_SOFT); // Close
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                return phone.text("T_MAIN_MENU").equals(phone.screenTitle());
            }
        }, "the main menu");
        assertEquals(Boolean.FALSE, Emulator.get(phone.midlet(), "firstTime"));
    }
}

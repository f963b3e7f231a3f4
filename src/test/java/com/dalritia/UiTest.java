package com.dalritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 18 and 19 by key presses on the debug build: options popup, help, debug menu, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UiTest {
    static Emulator phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Emulator();
        phone.startToMainMenu("dalritia-debug.jad");
    }

    Object canvas() throws Exception {
        return Emulator.get(phone.midlet(), "canvas");
    }

    @Test
    public void a_theOptionsPopupOpensHelpAndFireOpensATopic() throws Exception {
        phone.press(Emulator.LEFT_SOFT);
        assertEquals(Boolean.TRUE, Emulator.get(canvas(), "overlayActive"));
        phone.press(Emulator.DOWN); // past "Debug >" to Help
        phone.press(Emulator.FIRE);
        phone.waitForTitle("T_HELP");
        phone.press(Emulator.FIRE); // the first topic
        phone.waitForTitle("T_HELP_WHAT_DOES_DALRITIA_DO");
        phone.press(Emulator.LEFT_SOFT); // Close
        phone.waitForTitle("T_HELP");
        phone.command("aboutCommand");
        phone.waitForTitle("T_ABOUT");
        String about = (String) Emulator.get(Emulator.get(phone.screen(), "messageField"), "text");
        assertTrue(about, about.contains("v 2.1.0") && about.contains(phone.text("I_IJG_COPYRIGHT")));
        phone.press(Emulator.LEFT_SOFT);
        phone.command("helpBackCommand");
        phone.waitForTitle("T_MAIN_MENU");
    }

    @Test
    public void b_theDebugSettingsAreSaved() throws Exception {
        phone.press(Emulator.LEFT_SOFT);
        phone.press(Emulator.RIGHT); // the Debug submenu
        phone.press(Emulator.FIRE); // Settings
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                return phone.screen() == Emulator.get(phone.midlet(), "settingsForm");
            }
        }, "the settings");
        Emulator.call(Emulator.get(phone.midlet(), "baseUrlField"), "setText", "http://127.0.0.1:1/api");
        phone.command("saveSettingsCommand");
        phone.waitForTitle("T_MAIN_MENU");
        assertEquals("http://127.0.0.1:1/api/Default.aspx", phone.staticField("unnamed.AppSettings", "serviceUrl"));
    }

    @Test
    public void c_theLogFormIsLeftWithBack() throws Exception {
        phone.command("logCommand");
        final Object form = phone.staticField("com.dalritia.DebugLog", "debugForm");
        phone.waitForShown(form, "the log form");
        Emulator.call(phone.midlet(), "commandAction", phone.staticField("unnamed.UiHelper", "backCommand"), form);
        phone.waitForShown(canvas(), "the canvas again");
        phone.waitForTitle("T_MAIN_MENU");
    }

    @Test
    public void cc_resetAccountClearsTheStoredSettings() throws Exception {
        Object config = Emulator.get(phone.midlet(), "config");
        assertEquals(Boolean.TRUE, Emulator.call(config, "isTutorialDone"));
        phone.command("resetAccountCommand");
        assertEquals(Boolean.FALSE, Emulator.call(config, "isTutorialDone"));
        assertEquals(null, Emulator.call(config, "getAccountKey"));
    }

    @Test
    public void cd_aResumedProgramShowsItsScreenAgain() throws Exception {
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(phone.midlet());
        access.pauseApp();
        phone.display().setCurrent(new javax.microedition.lcdui.Form("another program"));
        access.startApp();
        phone.waitForShown(canvas(), "the canvas again");
        phone.waitForTitle("T_MAIN_MENU");
    }

    @Test
    public void d_exitStopsTheWorkers() throws Exception {
        Object midlet = phone.midlet();
        phone.command("exitCommand");
        assertEquals(Boolean.FALSE, Emulator.get(Emulator.get(midlet, "uploader"), "running"));
        assertEquals(Boolean.FALSE, Emulator.get(Emulator.get(midlet, "fileBrowser"), "running"));
    }
}

/*
 * Walks the debug build's menus by key presses and direct command calls on one emulated phone: the
 * options popup and help, saving debug settings, the log form, account reset, pause and resume,
 * list keys, wrapped text and exit. The tests share the phone and run in name order. The c_, cc_,
 * cd_, ce_ and cf_ names all sort before d_, so exit runs last.
 */
package com.dalritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        // The left soft key opens an overlay on the canvas, not a new screen, so overlayActive is
        // checked instead of a title.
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
        // The About text must contain the version string and the localized I_IJG_COPYRIGHT text.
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
        // The saved base URL becomes the static serviceUrl with "/Default.aspx" appended.
        assertEquals("http://127.0.0.1:1/api/Default.aspx", phone.staticField("unnamed.AppSettings", "serviceUrl"));
    }

    @Test
    public void c_theLogFormIsLeftWithBack() throws Exception {
        phone.command("logCommand");
        final Object form = phone.staticField("com.dalritia.DebugLog", "debugForm");
        phone.waitForShown(form, "the log form");
        // Back is delivered straight to the program's commandAction with the log form as its
        // source.
        Emulator.call(phone.midlet(), "commandAction", phone.staticField("unnamed.UiHelper", "backCommand"), form);
        phone.waitForShown(canvas(), "the canvas again");
        phone.waitForTitle("T_MAIN_MENU");
    }

    @Test
    public void cc_resetAccountClearsTheStoredSettings() throws Exception {
        Object config = Emulator.get(phone.midlet(), "config");
        // Expects the tutorial to be marked done already, from reaching the main menu at start.
        assertEquals(Boolean.TRUE, Emulator.call(config, "isTutorialDone"));
        phone.command("resetAccountCommand");
        assertEquals(Boolean.FALSE, Emulator.call(config, "isTutorialDone"));
        assertEquals(null, Emulator.call(config, "getAccountKey"));
    }

    @Test
    public void cd_aResumedProgramShowsItsScreenAgain() throws Exception {
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(phone.midlet());
        // Another program takes the screen: pause, show an unrelated form, resume; startApp must
        // put the canvas back.
        access.pauseApp();
        phone.display().setCurrent(new javax.microedition.lcdui.Form("another program"));
        access.startApp();
        phone.waitForShown(canvas(), "the canvas again");
        phone.waitForTitle("T_MAIN_MENU");
    }

    @Test
    public void ce_sidewaysKeysLeaveTheListSelection() throws Exception {
        Object menu = Emulator.get(phone.midlet(), "mainMenuForm");
        phone.press(Emulator.DOWN);
        phone.press(Emulator.DOWN);
        // Two DOWN presses move the selection; RIGHT then LEFT must leave that row unchanged.
        Object row = Emulator.call(menu, "getSelectedIndex");
        phone.press(Emulator.RIGHT);
        phone.press(Emulator.LEFT);
        assertEquals(row, Emulator.call(menu, "getSelectedIndex"));
    }

    /** Whether any pixel of the box is dark, on an image that was white before the text. */
    static boolean inked(Image img, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, x, y, w, h);
        for (int p : rgb) {
            // Only the low byte, the blue channel, is compared with 0x80: text is drawn in colour
            // 0 on a mutable image, which starts white, so ink shows as low blue.
            if ((p & 0xff) < 0x80) {
                return true;
            }
        }
        return false;
    }

    /** The texts of alerts and help pages: their line breaks and last characters are drawn. */
    @Test
    public void cf_wrappedTextKeepsItsLineBreaksAndItsEnd() throws Exception {
        Class<?> util = phone.midlet().getClass().getClassLoader().loadClass("unnamed.GraphicsUtil");
        Font font = Font.getDefaultFont();
        // One wrapped line is taken as the font height plus 2 pixels.
        int line = font.getHeight() + 2;
        int w5 = font.stringWidth("abcde"), w6 = font.stringWidth("abcdef");
        String[] texts = { "Hello,", "ab\ncd", "abcdef" };
        // The third width is one pixel narrower than "abcdef", so that word no longer fits its
        // line.
        int[] widths = { 200, 200, w6 - 1 };
        Image[] drawn = new Image[3];
        for (int i = 0; i < 3; i++) {
            drawn[i] = Image.createImage(240, 100);
            Graphics g = drawn[i].getGraphics();
            g.setColor(0);
            g.setFont(font);
            util.getMethod("drawWrappedText", Graphics.class, String.class, int.class, int.class, int.class,
                int.class, int.class).invoke(null, g, texts[i], 0, 0, widths[i], 100, 0);
        }
        assertTrue("a text ending in a comma", inked(drawn[0], 0, 0, 200, line));
        assertTrue("the line before a newline", inked(drawn[1], 0, 0, 200, font.getHeight()));
        // The box begins after the width of "abcde" and spans the width of "f" on the first line.
        assertTrue("the last character", inked(drawn[2], w5, 0, w6 - w5, line));

        // "i" on the first line, then the word that is as wide as the width on two.
        Graphics g = Image.createImage(240, 100).getGraphics();
        g.setFont(font);
        assertEquals(3 * line, util.getMethod("wrappedTextHeight", Graphics.class, String.class, int.class,
            int.class, int.class).invoke(null, g, "i WWW", 0, 0, font.stringWidth("WWW")));
    }

    @Test
    public void d_exitStopsTheWorkers() throws Exception {
        // The program is captured before exit so its workers can still be read afterwards.
        Object midlet = phone.midlet();
        phone.command("exitCommand");
        // Exit must leave both background workers stopped.
        assertEquals(Boolean.FALSE, Emulator.get(Emulator.get(midlet, "uploader"), "running"));
        assertEquals(Boolean.FALSE, Emulator.get(Emulator.get(midlet, "thumbnailLoader"), "running"));
    }
}

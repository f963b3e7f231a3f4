/*
 * Checks that recipients entered on the overview go out with a scan. A paid server, one photo and
 * two recipients typed in through the share field lead to a successful upload, after which the
 * failed fax comes back as an alert.
 */
package com.dalritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalritia.stubs.ApiServer;

/** Job 11: recipients entered on the overview go out with the scan (paid, set here). */
public class RecipientsTest {
    static ApiServer server;
    static Emulator phone;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.serve();
        // Paid, so the upload succeeds instead of being refused.
        server.setPaid(true);
        phone = new Emulator();
        phone.addPhoto("page1.jpg", Paths.get("src/main/resources/sample.jpg"));
        phone.startToMainMenu("dalritia.jad");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Adds a recipient through the share field: FIRE, the type, the address, Save. */
    void addRecipient(int typeRow, String address) throws Exception {
        // Acts on whatever screen is current, so it must be called while the overview is shown.
        Object overview = phone.screen();
        Emulator.set(overview, "selectedIndex", 0); // the share field
        phone.press(Emulator.FIRE);
        phone.waitForTitle("T_SELECT_TYPE");
        // typeRow counts DOWN presses from the first row of the type list; the test uses 0 and 1.
        for (int i = 0; i < typeRow; i++) {
            phone.press(Emulator.DOWN);
        }
        phone.press(Emulator.FIRE);
        final Object share = Emulator.get(phone.midlet(), "shareField");
        // The address form opens asynchronously, so the test polls for it before typing.
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                return phone.display().getCurrent() == Emulator.get(share, "editForm");
            }
        }, "the address form");
        Emulator.call(Emulator.get(share, "addressField"), "setString", address);
        // Save is fired by passing the static saveCommand straight to the display's commandAction
        // with the current screen as source.
        Command save = (Command) phone.staticField("unnamed.EditField", "saveCommand");
        phone.display().commandAction(save, (Displayable) phone.display().getCurrent());
        // A fixed pause gives the overview time to take the new recipient before the next call.
        Thread.sleep(300);
    }

    @Test
    public void anEmailAndAFaxGoOutWithTheScan() throws Exception {
        phone.command("photosCommand");
        phone.selectPhoto("page1.jpg");
        phone.command("markCommand");
        phone.command("uploadMenuCommand");
        phone.waitForTitle("T_SELECT_TYPE");
        phone.command("selectNoteCommand");
        phone.waitForTitle("T_OPTIONS");
        addRecipient(0, "ada@example.org");
        addRecipient(1, "+15550100");
        Vector<?> contacts = (Vector<?>) Emulator.call(Emulator.get(phone.midlet(), "shareField"), "getContacts");
        // One contact per addRecipient call.
        assertEquals(2, contacts.size());

        phone.command("sendScanCommand");
        phone.waitForTitle("T_UPLOAD_SUCCESSFUL");
        assertEquals(phone.text("I_UPLOAD_SUCCESSFUL"), Emulator.get(Emulator.get(phone.screen(), "messageField"), "text"));

        // The stand-in sends no fax, so the fax comes back as failed with its number.
        phone.command("okCommand");
        phone.command("checkAlertsCommand");
        final Object store = Emulator.get(phone.midlet(), "alertStore");
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                return ((Vector<?>) Emulator.call(store, "getMessages")).size() == 1;
            }
        }, "the fax alert");
        Object fax = ((Vector<?>) Emulator.call(store, "getMessages")).elementAt(0);
        // The failed fax has code 603, and its text must name the fax number.
        assertEquals(603, Emulator.call(fax, "getCode"));
        String text = (String) Emulator.call(fax, "getText");
        assertTrue(text, text.contains("+15550100"));
    }
}

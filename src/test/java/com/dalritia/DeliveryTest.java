package com.dalritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalritia.stubs.ApiServer;

/**
 * Jobs 13 to 15 against the stand-in set to paid here: the outbox keeps a refused scan and sends it
 * again, the alerts are fetched, and a business card's contact card goes into the address book.
 */
public class DeliveryTest {
    static ApiServer server;
    static Emulator phone;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.serve();
        phone = new Emulator();
        phone.addPhoto("card.jpg", Paths.get("src/main/resources/sample.jpg"));
        phone.startToMainMenu("dalritia.jad");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static void waitForAlerts(final Object store, final int count) throws Exception {
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                return ((Vector<?>) Emulator.call(store, "getMessages")).size() == count;
            }
        }, count + " alerts");
    }

    @Test
    public void aRefusedBusinessCardIsSentFromTheOutboxAndItsContactCardIsAdded() throws Exception {
        phone.command("photosCommand");
        phone.selectPhoto("card.jpg");
        phone.command("markCommand");
        phone.command("uploadMenuCommand");
        phone.waitForTitle("T_SELECT_TYPE");
        phone.command("selectBusinessCardCommand");
        phone.waitForTitle("T_OPTIONS");
        Emulator.call(Emulator.get(phone.midlet(), "titleField"), "setText", "Ada Lovelace");
        phone.command("sendScanCommand");
        phone.waitForTitle("T_NO_SCANS_REMAINING");

        // The outbox keeps the refused scan; paid, it goes through.
        server.setPaid(true);
        phone.command("closeCommand");
        phone.command("outboxCommand");
        phone.waitForTitle("T_PENDING_UPLOADS");
        assertEquals(1, Emulator.call(Emulator.get(phone.midlet(), "outbox"), "getItemCount"));
        phone.command("uploadPendingCommand");
        phone.waitForTitle("T_UPLOAD_SUCCESSFUL");
        assertEquals(0, Emulator.call(Emulator.get(phone.midlet(), "outbox"), "getItemCount"));

        // The refusal's alert (210) and the processed card (500) come in with a check.
        phone.command("okCommand");
        phone.command("checkAlertsCommand");
        final Object store = Emulator.get(phone.midlet(), "alertStore");
        waitForAlerts(store, 2);
        phone.waitForTitle("T_ALERTS");

        // Open the card's alert, download the card and add it.
        Vector<?> messages = (Vector<?>) Emulator.call(store, "getMessages");
        int card = (Integer) Emulator.call(messages.elementAt(0), "getCode") == 500 ? 0 : 1;
        Emulator.set(phone.screen(), "selected", card);
        phone.command("viewAlertCommand");
        phone.command("downloadCommand");
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                return "vCard".equals(phone.screenTitle());
            }
        }, "the contact card");
        phone.command("addContactCommand");
        Vector<?> added = PIM.getInstance().committed();
        assertEquals(1, added.size());
        assertEquals("Ada Lovelace", ((PIMItem) added.elementAt(0)).getString(Contact.FORMATTED_NAME, 0));

        // Delete all leaves an empty list whose options still lead home.
        phone.command("deleteAllAlertsCommand");
        Vector<?> options = (Vector<?>) Emulator.call(Emulator.call(phone.screen(), "getCommands"), "getItems");
        assertTrue(options.contains(phone.staticField("com.dalritia.MenuCommands", "homeCommand")));

        // An alert that comes after Delete all is still there on the next start.
        server.setPaid(false);
        phone.command("photosCommand");
        phone.selectPhoto("card.jpg");
        phone.command("markCommand");
        phone.command("uploadMenuCommand");
        phone.waitForTitle("T_SELECT_TYPE");
        phone.command("selectNoteCommand");
        phone.waitForTitle("T_OPTIONS");
        phone.command("sendScanCommand");
        phone.waitForTitle("T_NO_SCANS_REMAINING");
        phone.command("closeCommand");
        phone.command("checkAlertsCommand");
        waitForAlerts(store, 1);
        phone.command("exitCommand");
        phone.restart("dalritia.jad");
        final Object kept = Emulator.get(phone.midlet(), "alertStore");
        assertEquals(1, ((Vector<?>) Emulator.call(kept, "getMessages")).size());

        // Deleting the last of two alerts moves the selection, so a second Delete takes the other.
        phone.command("outboxCommand");
        phone.waitForTitle("T_PENDING_UPLOADS");
        phone.command("uploadPendingCommand");
        phone.waitForTitle("T_NO_SCANS_REMAINING");
        phone.command("closeCommand");
        phone.command("checkAlertsCommand");
        waitForAlerts(kept, 2);
        phone.waitForTitle("T_ALERTS");
        phone.press(Emulator.DOWN);
        phone.command("deleteAlertCommand");
        phone.command("deleteAlertCommand");
        assertEquals(0, ((Vector<?>) Emulator.call(kept, "getMessages")).size());
    }
}

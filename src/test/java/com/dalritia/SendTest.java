/*
 * Sends one marked page to a server left unpaid and follows what remains afterwards, in name
 * order. Test a uploads and is refused, b deletes the queued scan from the outbox and c fetches
 * the refusal's alert and deletes it. Each test starts on the screen the previous one left, so
 * none runs correctly alone.
 */
package com.dalritia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.dalritia.stubs.ApiServer;

/**
 * Jobs 11 to 14 against the unpaid stand-in: a marked page is uploaded in chunks and refused with
 * 610; its title joins the note history; the outbox and the refusal's alert can be deleted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendTest {
    static ApiServer server;
    static Emulator phone;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.serve();
        phone = new Emulator();
        phone.addPhoto("page1.jpg", Paths.get("src/main/resources/sample.jpg"));
        phone.startToMainMenu("dalritia.jad");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void a_sendingAMarkedPageUploadsItAndShowsTheRefusal() throws Exception {
        phone.command("photosCommand");
        phone.waitForTitle("T_MARK_PICTURES");
        phone.selectPhoto("page1.jpg");
        phone.command("markCommand");
        phone.command("uploadMenuCommand");
        phone.waitForTitle("T_SELECT_TYPE");
        phone.command("selectNoteCommand");
        phone.waitForTitle("T_OPTIONS");
        // The title is typed straight into the title field, and after sending it must reappear as
        // the history field's value.
        Emulator.call(Emulator.get(phone.midlet(), "titleField"), "setText", "Minutes");
        phone.command("sendScanCommand");
        // Without paid scans the send ends on this screen, after the page has already reached the
        // server.
        phone.waitForTitle("T_NO_SCANS_REMAINING");
        byte[] sent = server.uploadedFile("page1.jpg");
        // The server must hold exactly the bytes of the photo file.
        assertArrayEquals(Files.readAllBytes(phone.photos.resolve("page1.jpg")), sent);
        // The title is offered again by the title field's History command.
        assertEquals("Minutes", Emulator.call(Emulator.get(phone.midlet(), "historyField"), "getValue"));
    }

    @Test
    public void b_theRefusedScanWaitsInTheOutboxUntilDeleted() throws Exception {
        // Closes the refusal screen left by test a.
        phone.command("closeCommand");
        phone.command("outboxCommand");
        phone.waitForTitle("T_PENDING_UPLOADS");
        Object outbox = Emulator.get(phone.midlet(), "outbox");
        // The refused scan stays queued as a single item until deleted.
        assertEquals(1, Emulator.call(outbox, "getItemCount"));
        phone.command("deletePendingCommand");
        phone.waitForTitle("T_REMOVE_PENDING");
        phone.command("deleteConfirmCommand");
        phone.waitForTitle("T_MAIN_MENU");
        assertEquals(0, Emulator.call(outbox, "getItemCount"));
    }

    @Test
    public void c_theRefusalsAlertArrivesAndIsDeletedForGood() throws Exception {
        phone.command("checkAlertsCommand");
        final Object store = Emulator.get(phone.midlet(), "alertStore");
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                return ((java.util.Vector<?>) Emulator.call(store, "getMessages")).size() == 1;
            }
        }, "the alert");
        Object message = ((java.util.Vector<?>) Emulator.call(store, "getMessages")).elementAt(0);
        // The alert's code is asserted as 210.
        assertEquals(210, Emulator.call(message, "getCode"));
        phone.waitForTitle("T_ALERTS");
        phone.command("deleteAlertCommand");
        assertEquals(0, ((java.util.Vector<?>) Emulator.call(store, "getMessages")).size());
        phone.command("checkAlertsCommand");
        // A second check, followed by a 1.5 second pause for the server's answer, must leave the
        // store empty, so a deleted alert is not fetched again.
        Thread.sleep(1500);
        assertEquals(0, ((java.util.Vector<?>) Emulator.call(store, "getMessages")).size());
    }
}

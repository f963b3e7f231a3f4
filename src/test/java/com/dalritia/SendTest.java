package com.dalritia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalritia.stubs.ApiServer;

/** Job 12: marking a page and sending it uploads it in chunks; the unpaid server refuses with 610. */
public class SendTest {
    static ApiServer server;
    static Emulator phone;

    @BeforeClass
    public static void start() throws Exception {
        server = new ApiServer(0);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        phone = new Emulator();
        phone.addPhoto("page1.jpg", Paths.get("src/main/resources/sample.jpg"));
        phone.startToMainMenu("dalritia.jad");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void sendingAMarkedPageUploadsItAndShowsTheRefusal() throws Exception {
        phone.command("photosCommand");
        phone.waitForTitle("T_MARK_PICTURES");
        phone.selectPhoto("page1.jpg");
        phone.command("markCommand");
        phone.command("uploadMenuCommand");
        phone.waitForTitle("T_SELECT_TYPE");
        phone.command("selectNoteCommand");
        phone.waitForTitle("T_OPTIONS");
        phone.command("sendScanCommand");
        phone.waitForTitle("T_NO_SCANS_REMAINING");
        byte[] sent = server.uploadedFile("page1.jpg");
        assertArrayEquals(Files.readAllBytes(phone.photos.resolve("page1.jpg")), sent);
    }
}

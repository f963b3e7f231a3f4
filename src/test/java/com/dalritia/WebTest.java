/*
 * Checks that Buy creates an account on the server and then hands the phone the buy page URL, with
 * that account's key appended.
 */
package com.dalritia;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalritia.stubs.ApiServer;

/** Job 16: Buy signs in and hands the buy page of the new account to the phone, then exits. */
public class WebTest {
    static ApiServer server;
    static Emulator phone;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.serve();
        Emulator.capturePrinting();
        phone = new Emulator();
        phone.startToMainMenu("dalritia.jad");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void buyOpensTheBuyPageOfTheAccount() throws Exception {
        final Object settings = Emulator.get(phone.midlet(), "config");
        phone.command("buyMenuCommand");
        // The account key stays null until the server answers, so the wait polls for it before the
        // expected URL can be built.
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                return Emulator.call(settings, "getAccountKey") != null;
            }
        }, "the new account");
        Emulator.waitForUrl("http://m.docsnap.example/e.aspx?c=20&account=" + Emulator.call(settings, "getAccountKey"));
    }
}

package com.dalritia;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalritia.stubs.ApiServer;

/** Job 16: Buy signs in and hands the buy page of the new account to the phone, then exits. */
public class WebTest {
    static ApiServer server;
    static Emulator phone;
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.serve();
        // MicroEmulator prints the URL a MIDlet asks the phone to open.
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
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
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() throws Exception {
                String account = (String) Emulator.call(settings, "getAccountKey");
                synchronized (printed) {
                    return account != null && printed.toString().contains("http://m.docsnap.example/e.aspx?c=20&account=" + account);
                }
            }
        }, "the buy page's URL");
    }
}

/*
 * Makes the server demand a newer app, then checks the upgrade question, its upgrade command, the
 * launch URL and the retired app key. It also checks that the same question comes first on the
 * next start.
 */
package com.dalritia;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalritia.stubs.ApiServer;

/** Job 17: a server that needs a newer app (510) gets the upgrade question, remembered for the next start. */
public class UpgradeTest {
    static ApiServer server;
    static Emulator phone;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.serve();
        phone = new Emulator();
        phone.startToMainMenu("dalritia.jad");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void a510AsksForTheUpgradeAndRetiresTheAppKey() throws Exception {
        // A minimum of 3.0.0 makes the next server call, the alert check, end in the error screen.
        server.setMinimumVersion("3.0.0");
        phone.command("checkAlertsCommand");
        phone.waitForTitle("T_ERROR");
        Object question = Emulator.get(phone.midlet(), "questionForm");
        Object commands = Emulator.call(question, "getCommands");
        assertEquals(phone.staticField("com.dalritia.MenuCommands", "upgradeCommand"), Emulator.call(commands, "getRightCommand"));
        assertEquals("http://m.docsnap.example/e.aspx?c=101", Emulator.get(phone.midlet(), "launchUrl"));
        assertEquals("RETIRED_APP_KEY_PLACEHOLDER", Emulator.call(Emulator.get(phone.midlet(), "config"), "getRetiredAppKey"));

        // The next start asks at once, before any other screen.
        phone.command("exitCommand");
        // Restarting the same phone must open the stored question before the main menu.
        phone.start("dalritia.jad");
        phone.waitForTitle("T_ERROR");
        assertEquals(phone.text("I_MANDATORY_UPGRADE"),
            Emulator.get(Emulator.get(phone.screen(), "messageField"), "text"));
    }
}

package com.dalritia;

import org.junit.Test;

/** Job 2: without the file API the app says so and offers its help page. */
public class ApiErrorTest {

    @Test
    public void aPhoneWithoutTheFileApiGetsTheErrorAndItsHelpLink() throws Exception {
        Emulator.capturePrinting();
        Emulator phone = new Emulator();
        phone.start("dalritia.jad", "--resizableDevice", "240", "320");
        phone.waitForTitle("T_ERROR");
        phone.press(Emulator.RIGHT_SOFT); // Web help
        Emulator.waitForUrl("http://m.docsnap.example/e.aspx?c=101&v=2.1.0&platform=Java");
    }
}

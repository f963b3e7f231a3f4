/*
 * Generates a sharp and a blurred test page and writes both into the phone's photo folder before
 * the emulator starts, so the gallery lists them. It then sends each one alone through the gallery
 * commands and checks which screen follows.
 */
package com.dalritia;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: on a SonyEricsson phone, a blurred page draws the blur warning; a sharp one does not. */
public class BlurTest {
    static Emulator phone;

    static BufferedImage page(boolean blurred) {
        BufferedImage img = new BufferedImage(1280, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1280, 800);
        g.setColor(Color.BLACK);
        // Draws rows every 24 px and columns every 14 px of 8x12 black blocks, like lines of
        // print. The formula leaves out some blocks: for x=20, y=20 it gives 200, and 200 % 5 is
        // 0, so that block is skipped.
        for (int y = 20; y < 800; y += 24) {
            for (int x = 20; x < 1260; x += 14) {
                if ((x * 7 + y * 3) % 5 != 0) {
                    g.fillRect(x, y, 8, 12);
                }
            }
        }
        g.dispose();
        if (!blurred) {
            return img;
        }
        // A 15x15 box kernel with each weight 1/225 averages every pixel with its neighbours.
        // EDGE_NO_OP leaves the 7-pixel border unfiltered.
        float[] box = new float[15 * 15];
        java.util.Arrays.fill(box, 1f / box.length);
        return new ConvolveOp(new Kernel(15, 15, box), ConvolveOp.EDGE_NO_OP, null).filter(img, null);
    }

    @BeforeClass
    public static void start() throws Exception {
        phone = new Emulator();
        ImageIO.write(page(false), "jpeg", phone.photos.resolve("sharp.jpg").toFile());
        ImageIO.write(page(true), "jpeg", phone.photos.resolve("blurred.jpg").toFile());
        phone.startToMainMenu("dalritia.jad", "--device", "org/microemu/device/default/sonyericsson.xml",
            "--impl", Emulator.FILE_API);
        phone.command("photosCommand");
    }

    void sendAlone(String name) throws Exception {
        phone.command("photosCommand");
        // Unmarking everything first makes the named photo the only one sent.
        phone.command("unmarkAllCommand");
        phone.selectPhoto(name);
        phone.command("markCommand");
        phone.command("uploadMenuCommand");
    }

    @Test
    public void aBlurredPageIsWarnedOfAndASharpOneGoesToTheOverview() throws Exception {
        sendAlone("sharp.jpg");
        phone.waitForTitle("T_SELECT_TYPE");
        phone.command("selectNoteCommand");
        phone.waitForTitle("T_OPTIONS");
        sendAlone("blurred.jpg"); // the type stays a note
        phone.waitForTitle("T_LOW_QUALITY_PHOTO");
        assertEquals(Boolean.TRUE, phone.staticField("com.dalritia.AppState", "focusCheckEnabled"));
    }
}

package com.dalritia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet inside MicroEmulator's Headless launcher in this JVM, with a phone whose file
 * roots are a fresh folder, and reaches its objects by reflection: they live in the emulator's
 * MIDlet class loader.
 */
final class Emulator {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final Path home;
    final Path photos;

    /** A phone with an empty photo folder c/photos; the JAD is the project's (debug) one. */
    Emulator() throws Exception {
        home = Files.createTempDirectory("phone");
        photos = home.resolve(".microemulator/filesystem/c/photos");
        Files.createDirectories(photos);
    }

    Path addPhoto(String name, Path jpeg) throws Exception {
        return Files.copy(jpeg, photos.resolve(name), StandardCopyOption.REPLACE_EXISTING);
    }

    void start(String jad) throws Exception {
        start(jad, "--resizableDevice", "240", "320", "--impl", FILE_API);
    }

    static final String FILE_API = "org.microemu.cldc.file.FileSystem";

    /** Starts with these device options (a device of MicroEmulator's, the file API or none). */
    void start(String jad, String... device) throws Exception {
        System.setProperty("user.home", home.toString());
        java.util.List<String> list = new java.util.ArrayList<String>();
        java.util.Collections.addAll(list, "--logCallLocation", "false", "--rms", "file");
        java.util.Collections.addAll(list, device);
        java.util.Collections.addAll(list, "--appclasspath", new File("target/classes").getAbsolutePath(),
            "com.dalritia.MainMIDlet", "--propertiesjad", new File(jad).getAbsolutePath());
        final String[] args = list.toArray(new String[0]);
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        });
        t.setDaemon(true);
        t.start();
        waitFor(new Check() {
            public boolean ok() throws Exception {
                return midlet() != null && get(midlet(), "canvas") != null;
            }
        }, "the MIDlet to start");
    }

    MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    /** Presses and releases a key on the current displayable, then lets it settle. */
    void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        Thread.sleep(150);
    }

    /** The screen the canvas shows (a unnamed.Screen), or null. */
    Object screen() throws Exception {
        return call(get(midlet(), "canvas"), "getCurrent");
    }

    /**
     * The shown screen's title; the message box (AlertScreen) keeps its title as its message, the
     * option box (OptionBox) in a title of its own.
     */
    String screenTitle() throws Exception {
        Object s = screen();
        if (s == null) {
            return null;
        }
        String name = s.getClass().getName();
        if (name.equals("unnamed.AlertScreen")) {
            return (String) get(s, "message");
        }
        return (String) (name.equals("unnamed.OptionBox") ? get(s, "title") : call(s, "getTitle"));
    }

    void waitForTitle(final String key) throws Exception {
        waitFor(new Check() {
            public boolean ok() throws Exception {
                return text(key).equals(screenTitle());
            }
        }, "the screen " + key + " (shown: " + screenTitle() + ")");
    }

    /** Moves the gallery's selection to the photo of that file name. */
    void selectPhoto(final String fileName) throws Exception {
        waitFor(new Check() {
            public boolean ok() throws Exception {
                return indexOf(fileName) >= 0;
            }
        }, "the photo " + fileName);
        Object gallery = get(midlet(), "galleryForm");
        int target = indexOf(fileName);
        while ((Integer) call(gallery, "getSelectedIndex") != target) {
            press((Integer) call(gallery, "getSelectedIndex") < target ? RIGHT : LEFT);
        }
    }

    int indexOf(String fileName) throws Exception {
        Object files = get(midlet(), "fileSystem");
        int n = (Integer) call(files, "getFileCount");
        for (int i = 0; i < n; i++) {
            if (fileName.equals(call(call(files, "getFile", i), "getFileName"))) {
                return i;
            }
        }
        return -1;
    }

    /** The label of a text from the app's string table. */
    String text(String key) throws Exception {
        Class<?> c = midlet().getClass().getClassLoader().loadClass("unnamed.Resources");
        return (String) c.getMethod("get", String.class).invoke(null, key);
    }

    /** Fires a command as the screens do: through the MIDlet's commandAction. */
    void command(String name) throws Exception {
        Object cmd = staticField("com.dalritia.MenuCommands", name);
        call(midlet(), "commandAction", cmd, get(midlet(), "canvas"));
        Thread.sleep(150);
    }

    Object staticField(String className, String name) throws Exception {
        Field f = midlet().getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Object o, String name, int value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    /** Starts the program past the permissions screen and the first run's tutorial. */
    void startToMainMenu(String jad, String... device) throws Exception {
        if (device.length == 0) {
            start(jad);
        } else {
            start(jad, device);
        }
        waitForTitle("T_PERMISSIONS");
        press(RIGHT_SOFT);
        waitForTitle("T_WELCOME_TO_DALRITIA");
        press(LEFT_SOFT);
        waitForTitle("T_MAIN_MENU");
    }

    /** Starts the program again on the same phone, past the permissions screen to the main menu. */
    void restart(String jad) throws Exception {
        start(jad);
        waitForTitle("T_PERMISSIONS");
        press(RIGHT_SOFT);
        waitForTitle("T_MAIN_MENU");
    }

    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Keeps a copy of what this JVM prints: MicroEmulator prints the URLs a MIDlet opens. */
    static void capturePrinting() {
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
    }

    /** Waits until the phone was asked to open the URL. */
    static void waitForUrl(final String url) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                synchronized (printed) {
                    return printed.toString().contains("handle the following URL: " + url);
                }
            }
        }, "the URL " + url);
    }

    /** Starts the API server stand-in on a free port and sends the app's HTTP to it. */
    static com.dalritia.stubs.ApiServer serve() throws Exception {
        com.dalritia.stubs.ApiServer server = new com.dalritia.stubs.ApiServer(0);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits until the display shows that displayable: setCurrent takes effect on the event thread. */
    void waitForShown(final Object displayable, String what) throws Exception {
        waitFor(new Check() {
            public boolean ok() throws Exception {
                return display().getCurrent() == displayable;
            }
        }, what);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what, last);
    }
}

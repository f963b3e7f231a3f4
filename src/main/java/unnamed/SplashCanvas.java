/*
 * Shows a full-screen splash with an image centered on white, then starts the rest of the app.
 * startSplash makes the canvas current and starts a thread that waits up to 2 seconds on the
 * canvas's own monitor before calling finishSplash. A key press can call finishSplash earlier. The
 * synchronized finished flag makes startup run only once, and the canvas height is recorded in
 * CommandCanvas.minHeight just before startup.
 */
package unnamed;

import com.dalritia.DebugLog;

import com.dalritia.MainMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
    private Display display = null;
    private MainMIDlet midlet = null;
    private boolean finished = false;
    private Image splashImage = null;

    
    public SplashCanvas(MainMIDlet midlet) {
        super();
         
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);

        setFullScreenMode(true);

        try {
            // If the image cannot be loaded, splashImage stays null and paint fills white only.
            Image splashImage = Image.createImage("/new_splash_screen.png");
            this.splashImage = splashImage;
        } catch (IOException ex) { }
    }
    
    public final void startSplash() {
        display.setCurrent(this);
        Thread threadObject = new Thread(this);
        threadObject.start();
    }
    
    public final void run() { 
        synchronized(this) {
            try {
                DebugLog.log("Splash-start: " + (System.currentTimeMillis()) + "\n");
                // wait releases the monitor, so keyPressed can enter finishSplash meanwhile;
                // nothing calls notify, so this thread always sleeps the full 2 seconds and then
                // finds finished already set.
                this.wait(2000);
                DebugLog.log("Splash-end: " + (System.currentTimeMillis()) + "\n");
            } catch (Exception e) {
                DebugLog.log("Error: " + (e.toString()));
            }
            
            finishSplash();
        }
    }
    
    private synchronized void finishSplash() {
        if (finished == false) {
            finished = true;
            try {
                // The full-screen height is stored before startup, presumably so startup code can
                // read it.
                CommandCanvas.minHeight = getHeight();

                midlet.startup();
            } catch (Exception e) {
                DebugLog.log(e.toString());
            }
        }
    }
    
    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        
        if (splashImage != null) {
            g.drawImage(splashImage, g.getClipWidth() / 2,
                g.getClipHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
        }
    }

    public final void keyPressed(int keyCode) {
        DebugLog.log("PRESSED: " + keyCode);
        // Key code 1002 ends the MIDlet instead of starting it.
        if (keyCode == 1002) {
            try {
                midlet.notifyDestroyed();
            } catch (Exception e){}
            return;
        }
        
        // Any other key skips the splash screen
        finishSplash();
        
    }
}

package com.dalritia;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AppContext;

/** This is the first Canvas that displays
 *  on the screen.  It will provide some visual
 *  feedback that the application has started
 *  up.
 */
public final class SplashScreen
extends Canvas
implements Runnable
{
    private Display display;
    
    private MainMIDlet midlet = null;
    private boolean started = false;
    
    // graphic
    private Image splashImage = null;

    public SplashScreen(MainMIDlet midlet)
    {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        setFullScreenMode(true);

        // load image
        
        try
        {
                splashImage = Image.createImage("/new_splash_screen.png");
        }
        catch(IOException e)
        {
                DebugLog.debug("Splash Screen Graphic not found.");
        }
    }
    
    public final void show()
    {
        // show the screen,
        // then generate a thread to wait
        display.setCurrent(this);
        // Painting is left to the display; the wait and initApp run on a separate thread.
        new Thread(this).start();
    }
    
    /** The thread to wait while the splash screen is displayed */
    
    public final void run()
    {
        synchronized(this)
        {
            try
            {
                DebugLog.log("Splash-start: " + System.currentTimeMillis() + "\n");
                // Nothing in this class calls notify, so this simply times out after about 10 ms.
                this.wait(10);
                DebugLog.log("Splash-end: " + System.currentTimeMillis() + "\n");
            }
            catch(Exception e)
            {
                DebugLog.log("Error: " + e.toString());
            }
        }
        
        startApplication();
    }
    
    /** Starts the application, only once. */
    
    private void startApplication()
    {
        // Both run() and keyPressed() call this; the flag makes a later call return without
        // calling initApp again.
        if(!started)
        {
            started = true;
            
            try
            {
                // Read after full screen mode is set, before initApp uses it.
                AppContext.screenHeight = this.getHeight();
                
                midlet.initApp();
            }
            catch(Exception e)
            {
                DebugLog.log(e.toString());
            }
        }
    }
    
    public final void paint(Graphics g)
    {
        // set white background
        g.setColor(0xFFFFFF);
        g.fillRect(0,0,g.getClipWidth(),g.getClipHeight());
        // draw image in center
        if(splashImage != null)
        {
            g.drawImage(splashImage, g.getClipWidth()/2,g.getClipHeight()/2,
                        Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    /** A key press exits on -8, otherwise starts
     *  the application unless the key is star.
     */
    
    public final void keyPressed(int keyCode)
    {
        DebugLog.log("PRESSED: " + keyCode);
        if(keyCode == -8)
        {
            try{
                midlet.notifyDestroyed();
            }
            catch(Exception e){}
            return;
        }
        // Star does nothing here; any other key starts the application at once, without waiting
        // for the thread.
        if ( keyCode != Canvas.KEY_STAR )
        {
            startApplication();
            // The flag only clears firstTime on this key path.
            if (AppState.debugMode)
                midlet.firstTime = false;
        }
    }
}

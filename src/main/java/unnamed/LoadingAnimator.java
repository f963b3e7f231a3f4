package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dalritia.AppUtils;
import com.dalritia.DebugLog;

/**
 * Loading animation thread.
 * Steps through the frames of a vertical image strip and repaints the canvas
 * while animating.
 */

public final class LoadingAnimator implements Runnable {

  private Canvas canvas;
  /**
   * Shared by all instances: the first constructor that finds no strip loads it, and a failed load
   * leaves it null, so later constructors try again.
   */
  private static Image loadingStrip = null;
  private static Image loadingSingle = null;
  private int frame = 0;
  private static int frameCount = 9;
  private Object lock;
  private Thread thread;
  private boolean running;
  private volatile boolean animating;


  public LoadingAnimator(Canvas canvas) {
    this.canvas = canvas;
    running = false;
    lock = new Object();
    if (null == loadingStrip) {
      DebugLog.debug("Loading animation image loadingImage");
      try {
        loadingStrip = Image.createImage("/loading_strip_small.png");
      } catch (IOException e1) {
        DebugLog.log("Animation image failed to load: " + e1.getClass() + ": " + e1.getMessage());
        try {
          loadingStrip = Image.createImage("/loading_strip_small.png");
        } catch (IOException e2) {
          DebugLog.log("Small animation loading image failed to load: "
              + e1.getClass() + ": " + e1.getMessage());
          try {
            loadingSingle = Image.createImage("/loading_single.png");
          } catch (IOException e3) {
            DebugLog.log("No animation was loaded");
          }
        }
      }
      // each frame of the strip is 101 pixels high
      if (loadingStrip != null) {
        // Whole 101-pixel frames only, e.g. a 909-pixel strip gives 9 frames. Without a strip the
        // previous count stays.
        frameCount = loadingStrip.getHeight() / 101;
      }
    }
  }


  /**
   * Animate loading icon here.
   */
  public final void run() {
    while (running) {
      // The lock is held for the whole animating loop, so stop(), and start() after a pause, wait
      // on it until the loop sees the cleared volatile flag.
      synchronized (lock) {
        while (animating) {
          canvas.serviceRepaints();
          try {
            Thread.sleep(300);
          } catch (InterruptedException e) {
            DebugLog.debug("Woke up animator");
          }
          DebugLog.debug("Incrementing animator");
          ++frame;
          if (frame >= frameCount) {
            // Wrapping keeps frame * 101 inside the strip.
            frame = 0;
          }
          canvas.repaint();
        }
        // Not animating: wait until started again or stopped
        try {
          // wait() releases the lock. stop() notifies after clearing running, which ends the outer
          // loop.
          lock.wait();
        } catch (InterruptedException e) {
          DebugLog.log("Interrupted after animation wait");
          e.printStackTrace();
        }
      }
    }

  }


  /**
   * Starts the loading animation.
   * If the thread isn't running, it is started.
   */
  public final void start() {
    if (running) {
      // A worker that is animating holds the lock and needs no wakeup.
      if (!animating) {
        synchronized (lock) {
          animating = true;
          lock.notify();
        }
      }

    } else {
      // stop() drops the thread, so a fresh one is built, since a Thread can be started only once.
      if (null == thread) {
        thread = new Thread(this);
      }
      animating = true;
      running = true;
      thread.start();
    }
  }

  /**
   * Pauses loading animation.
   */
  public final void pause() {
    animating = false;
  }

  public final void stop() {
    // Must be cleared before taking the lock, otherwise stop() would block behind the animating
    // loop.
    animating = false;
    synchronized (lock) {
      running = false;
      thread = null;
      lock.notify();
    }
  }

  public final void draw(Graphics g) {
	  Displayable d = (Displayable) canvas;
    final int bufferWidth = d.getWidth();
    final int bufferHeight = d.getHeight() - g.getTranslateY();

    if (loadingStrip != null) {
      // Draws a 100x101 frame with its top 51 px above the centre, e.g. height 320 puts the top at
      // 109. The label below starts 25 px under the centre.
      g.drawRegion(loadingStrip, 0, frame * 101, 100, 101, 0, bufferWidth / 2, bufferHeight / 2 - 51, Graphics.TOP | Graphics.HCENTER);
    } else if (loadingSingle != null) {
      g.drawRegion(loadingSingle, 0, 0, 100, 101, 0, bufferWidth / 2, bufferHeight / 2 - 51, Graphics.TOP | Graphics.HCENTER);
    }
    g.setColor(0);
    g.setFont(AppUtils.bodyFont);
    g.drawString(Resources.get("S_ZOOM_LOADING"),
        bufferWidth / 2, bufferHeight / 2 + 25, Graphics.TOP | Graphics.HCENTER);

  }

}

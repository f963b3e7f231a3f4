/*
 * Paints a boxed panel with a title, a message line and a progress bar, sized and placed near the
 * bottom of its ScreenManager when attached. While running is true, a background thread moves a
 * fixed-width marker along the bar every 100 ms. Otherwise the bar fills in proportion to progress
 * over maxProgress. start() and stop() toggle the animation, and the worker waits on lock between
 * runs.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ProgressScreen extends BaseScreen
  implements Runnable
{
  public String title = "";
  public String message = "";
  public int progress = 0;
  public int maxProgress = 0;
  public int lineHeight = Font.getDefaultFont().getHeight();
  /**
   * volatile because the worker reads it while holding lock, whereas stop() synchronizes on this
   * object instead.
   */
  public volatile boolean running = false;
  public Thread worker = null;
  public Object lock = new Object();

  public void paintContent(Graphics g, int x, int y, int w, int h) {
    g.setColor(16777215);
    g.fillRect(x, y, w, h);
    g.setColor(0);
    g.drawRect(x, y, w, h);
    g.drawString(this.title, x + 5, y + 5, 20);
    g.drawString(this.message, x + 5, 
      y + 7 + this.lineHeight, 20);
    drawProgressBar(g, x + 5, 
      y + 2 * this.lineHeight + 9, 
      w - 10, this.lineHeight + 2, 
      16777215, 1118702, 0);
  }

  public final void onKey(int paramInt)
  {
  }

  public final void onAttach(ScreenManager paramq) {
    if (this.manager != null) {
      // Five line heights tall and 5 pixels in from the sides and bottom of the manager; nothing
      // changes when no manager is set.
      this.height = (5 * (this.lineHeight + 2));
      this.width = (this.manager.getWidth() - 10);
      this.x = 5;
      this.y = (this.manager.getHeight() - 5 - 
        getHeight2());
    }
  }

  public final void drawProgressBar(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    paramGraphics.setColor(paramInt5);
    paramGraphics.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);
    paramGraphics.setColor(paramInt6);
    if (this.running)
    {
      // A 10-pixel marker slides as progress cycles from 0 to 117; on a 110-wide bar with progress
      // 60 it starts 100 * 60 / 120 = 50 pixels in.
      paramGraphics.fillRect(paramInt1 + (paramInt3 - 10) * this.progress / 120, paramInt2, 10, paramInt4);
    }
    else if ((this.maxProgress > 0) && (this.progress <= this.maxProgress))
    {
      // Nothing is filled when maxProgress is zero or progress exceeds it; 3 of 4 on a 100-wide
      // bar fills 75 pixels.
      paramGraphics.fillRect(paramInt1, paramInt2, paramInt3 * this.progress / this.maxProgress, paramInt4);
    }
    paramGraphics.setColor(paramInt7);
    paramGraphics.drawRect(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  /**
   * The first call starts the worker. Later calls reset progress and notify a worker waiting on
   * lock; while it animates (and holds lock) a call does nothing.
   */
  public final void start() {
    if (this.worker == null) {
      this.running = true;
      this.worker = new Thread(this);
      this.worker.start();
      return;
    }
    if (this.running) {
      return;
    }
    // Blocks until the worker leaves its animation loop and releases lock in wait(), since the
    // loop holds lock throughout.
    synchronized (this.lock) {
      this.progress = 0;
      this.running = true;
      this.lock.notify();
    }
  }

  public final synchronized void stop()
  {
    this.running = false;
  }

  /**
   * Animates every 100 ms while running, holding lock throughout. After running turns false it
   * waits on lock until start() wakes it, then animates again.
   */
  public void run() {

    synchronized (this.lock) {
    for (;;) {
    for (;;) {
    if (!this.running) break;
    try {
      Thread.sleep(100L);
    } catch (Exception localException) {
    }
    // Steps of 3 modulo 120 give 40 ticks, about four seconds, per sweep.
    this.progress = ((this.progress + 3) % 120);
    refresh2();
    }
    try {
      this.lock.wait();
    } catch (Exception localException1) {
    }
    }
    }
  }
}

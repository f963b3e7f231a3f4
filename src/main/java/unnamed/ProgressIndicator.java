/*
 * Shows a boxed progress popup with a title, a subtitle and a bar. The bar is driven either by
 * caller-set progress and maxProgress or by a worker thread that slides an indeterminate block.
 * start and stop toggle running. The worker holds lock for its whole life, releasing it only while
 * parked in wait, and each tick advances progress and repaints. Both modes share progress, so the
 * animation overwrites any determinate value.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ProgressIndicator extends Widget implements Runnable {
	public String title = "", subtitle = "";
	
	public int progress = 0;
	public int maxProgress = 0;
	
	public int lineHeight;
	
	public Thread worker;
	public volatile boolean running = false;
	public Object lock = new Object();
	
	public ProgressIndicator() {
		lineHeight = Font.getDefaultFont().getHeight();
	}
	
	public void paintIn(Graphics g, int ax, int ay, int aw, int ah) {
		g.setColor(0xffffff);
		g.fillRect(ax, ay, aw, ah);
		g.setColor(0x0);
		g.drawRect(ax, ay, aw, ah);
		
		g.drawString(title, ax+5, ay+5, Graphics.TOP | Graphics.LEFT);
		g.drawString(subtitle, ax+5, ay+7+lineHeight, Graphics.TOP | Graphics.LEFT);
		
		// The bar sits below the two text lines: a 5-pixel top margin, then each line with a
		// 2-pixel gap.
		drawBar(g, ax+5, ay+2*lineHeight+9, aw-10, lineHeight+2, 0xffffff, 0x1111EE, 0x0);
	}
	
	public final void attach(NavigationCanvas scr) {
		if (screen != null) {
			// The popup is five line slots tall, 5 pixels in from each side, and its bottom sits 5
			// pixels above the y that repaintBar returns.
			height = (lineHeight+2) * 5;
			width = ((Displayable) screen).getWidth() - 10;
			x = 5;
			y = screen.repaintBar() - 5 - getHeight2();
		}
	}
	
	public final void drawBar(Graphics g, int barX, int barY, int barWidth, int barHeight, int backColor, int foreColor, int lineColor) {
		g.setColor(backColor);
		g.fillRect(barX, barY, barWidth, barHeight);
		
		g.setColor(foreColor);
		if (running) {
			// indeterminate mode: a small block slides across the bar
			g.fillRect(barX+(barWidth-10)*progress/120, barY, 10, barHeight);
		} else {
			// The fill is skipped when maxProgress is 0, which avoids a division by zero, and when
			// progress exceeds the maximum, which leaves the bar empty instead of overdrawing it.
			if (maxProgress > 0 && progress <= maxProgress) {
				g.fillRect(barX, barY, barWidth*progress/maxProgress, barHeight);
			}
		}
		
		g.setColor(lineColor);
		g.drawRect(barX, barY, barWidth, barHeight);
	}
	
	public final void handleKey(int code) {
	}
	
	/**
	 * The first call spawns the worker thread. Later calls reuse it: they reset progress and wake
	 * the worker parked on lock. While it animates (and holds lock) a call does nothing.
	 */
	public final void start() {
		if (worker == null) {
			running = true;
			worker = new Thread(this);
			worker.start();
		} else if (!running) {
			synchronized (lock) {
				progress = 0;
				running = true;
				lock.notify();
			}
		}
	}
	
	public final synchronized void stop() {
		// This does not take lock, so the worker finishes its current sleep and one more tick
		// before it sees the flag and parks.
		running = false;
	}
	
	public void run() {
		synchronized (lock) {
			for (;;) {
				while (running) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {}
				
					// Steps of 3 wrap at 120, so one sweep is 40 ticks, roughly four seconds at
					// 100 ms each.
					progress = (progress+3) % 120;
					repaintArea();
				}
				try {
					// wait releases lock, which lets start take it, reset progress and notify this
					// thread.
					lock.wait();
				} catch (Exception e) {}
			}
		}
	}
}

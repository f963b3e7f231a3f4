/*
 * Draws a boxed caption, message and progress bar anchored near the bottom of the canvas. The bar
 * shows progress/maxProgress, or while animating a 10-pixel block that sweeps across it. A worker
 * thread moves the block forward by 3 steps of 120 every 100 ms, repaints, and waits on lock
 * between animations. startAnimation starts that thread the first time and later only wakes it.
 */
package unnamed;

import com.dalritia.DebugLog;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Provides a progress bar screen.
 */
public class ProgressForm extends Screen implements Runnable {
	private Thread worker;

	String caption = "";
	String message = "";
	private int progress = 0;
	private int maxProgress = 0;
	
	/**
	 * The default font height sets the spacing of the text lines, the bar height (plus 2) and the
	 * form height.
	 */
	private int barHeight = Font.getDefaultFont().getHeight();
	private boolean running = true;
	private volatile boolean animating = false;
	
	private Object lock = new Object();
	
	public final void setMaxProgress(int i) {
		maxProgress = i;
	}
	
	public final void setProgress(int i) {
		progress = i;
	}
	
	public final void setCaption(String caption) {
		this.caption = caption;
	}
	
	public final void setMessage(String message) {
		this.message = message;
	}
    
    public void paintContent(Graphics g, int x, int y, int w, int h) {
		
		g.setColor(0xFFFFFF);
		g.fillRect(x,y,w, h);

		g.setColor(0x000000);
		g.drawRect(x,y,w, h);
		
		g.drawString(caption, x + 5, y + 5, Graphics.LEFT | Graphics.TOP);
		g.drawString(message, x + 5, y + 7 + barHeight, Graphics.LEFT | Graphics.TOP);
		
		// The caption sits at y+5 and the message one font height lower, at y+7+barHeight; the bar
		// starts after both lines, at y+2*barHeight+9.
		int barY = y + barHeight*2 + 9;
		drawProgressBar(g, x + 5, barY, w - 10, barHeight + 2, 
				0xFFFFFF, 0x1111EE, 0x000000);
    }

	public final void onAttach(PageCanvas canvas) {
		if(getDisplay() != null) {
			// Height is five bar rows; a font height of 14 gives 5*16 = 80 pixels.
			setHeight((barHeight+2)*5);
			updateLayout();
		}
    }
    
    public final void updateLayout() {
    	PageCanvas canvas = getDisplay();
    	if(canvas != null) {
    		setWidth(canvas.getWidth() - 10);
    		setOriginX(5);
    		// Places the form 5 pixels above the bottom of the canvas content area with a 5-pixel
    		// margin on each side.
    		setOriginY(canvas.getContentHeight() - 5 - getHeight());    		    		
    	}
    }
    
    public final void drawProgressBar(Graphics g, int x, int y, int width, int height, 
			int bkColor, int fillColor, int borderColor) {
		g.setColor(bkColor);
    	g.fillRect(x,y,width, height);
		
		g.setColor(fillColor);
		
		// While animating, progress runs from 0 to 117; with a width of 110, a progress of 60 puts
		// the block at x+50.
		if(animating) {
			// Animation
			g.fillRect(x + (width-10)*progress/120,y, 
					 10, height);

		}
		else if(maxProgress > 0){
			// When progress exceeds maxProgress nothing is filled. When maxProgress is 0 the bar
			// stays empty; 3 of 4 on a 100-pixel bar fills 75 pixels.
			if(progress <= maxProgress) {
				g.fillRect(x,y, 
						width*progress/maxProgress, height);
			}
		}
		
		g.setColor(0x000000);
		g.drawRect(x,y,width, height);		
	}
    
    public final void onKey(int key) {}
	
	public final void startAnimation() {
		if(running && animating) {
			return;
		}
		
		// A live worker is reused: progress is reset and the thread is woken from lock.wait
		// instead of starting a second thread.
		if(running && worker != null) {
			synchronized (lock) {
				progress = 0;
				animating = true;
				lock.notifyAll();
			}
			return;
		}
		
		running = true;
		animating = true;
		worker = new Thread(this);
		worker.start();
	}
	
	public final void stopAnimation() {
		// Only clears the flag; the worker finishes its current step and then goes back to waiting
		// on lock.
		animating = false;
	}
	
	public void run() {
		while(running) {
			synchronized (lock) {
					while(animating) {
						// Update animation
						try {
							Thread.sleep(100);
						}
						catch(Exception e) {}
						progress += 3;
						progress = progress % 120;
						requestRepaint();
						getDisplay().serviceRepaints();
					}
	            try {
	            	lock.wait();
	            }
	            catch (InterruptedException e) {
	            	DebugLog.debug("ProgressForm waiting thread interrupted.");
	            }
			}
		}
	}
}

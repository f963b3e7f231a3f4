/*
 * Scores queued ScanItems for focus on a background thread and stores each score as the item's
 * source id; a negative id means the item has not been scored yet. evaluateQuality shows an
 * animated progress form while any selected item is still unscored and sets checkPending. After
 * each new score, checkAndNotify reruns the evaluation once every selected item has a score. The
 * evaluation then counts images at quality levels 0 and 1 and either asks the user about blurry
 * images or moves on.
 */
package unnamed;

import com.dalritia.DebugLog;
import com.dalritia.MainMIDlet;
import com.dalritia.MenuCommands;
import com.dalritia.ThumbnailCache;
import com.dalritia.TutorialController;

import java.util.Enumeration;
import java.util.Vector;


/**
 *
 * Runs Focus Scoring in a background thread.
 * 
 */
public final class QualityChecker extends Thread {
	private Object lock = new Object();
	private ObjectQueue queue = new ObjectQueue();
	/**
	 * Once shutdown clears this flag, both enqueue methods ignore new items.
	 */
	private boolean running = true;
	private MainMIDlet midlet;
	private FileManager fileManager;

	private Vector listeners = new Vector();
	/**
	 * Set while a quality evaluation is waiting for scores, so that only the score that completes
	 * the selection triggers a new evaluation.
	 */
	private boolean checkPending = false;
	
	public QualityChecker(MainMIDlet application, FileManager fs) {
		fileManager = fs;
		midlet = application;
	}
	
	/**
	 * Queue an image for scoring.
	 */
	public final void enqueue(ScanItem p) {
		if(p == null) {
			return;
		}
		if(!running) {
			return;
		}
		synchronized (lock) {
			queue.enqueue(p);
			lock.notifyAll();
		}
	}
	
	/**
	 * Updates the queue entry for an image and wakes the worker thread.
	 */
	public final void enqueuePriority(ScanItem p) {
		if(p == null) {
			return;
		}
		if(!running) {
			return;
		}
		synchronized (lock) {
			// The item is taken out of the pending queue and queued again.
			queue.remove(p);
			queue.enqueue(p);
			lock.notifyAll();
		}
	}

	public final void run() {		
		while (running) {
			ScanItem p = null;
			synchronized (lock) {
				// After waking, the loop re-checks running, so the notifyAll in shutdown ends the
				// thread even when the queue is empty.
				if(queue.isEmpty()) {
					try {
						lock.wait();
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				// Only the dequeue happens under lock. Scoring runs outside it, so enqueue is not
				// blocked while an image is being scored.
				p = (ScanItem)queue.dequeue();
			}
			// Items that already have a non-negative score are skipped, so the same item queued
			// more than once is scored only once.
			if(p != null && p.getSourceId() < 0) {
				int score = (int)FocusScorer.getFocusScore(p);
				p.setSourceId(score);
				// The thumbnail is saved with true only for files below ThumbnailCache.cacheLimit
				// in the file list that have a thumbnail in memory; all other items are saved with
				// false.
				if(fileManager.indexOfFile(p) < ThumbnailCache.cacheLimit 
					&& p.getThumbnail() != null) {
					ThumbnailCache.saveThumbnail(p, true);
				}
				else {
					ThumbnailCache.saveThumbnail(p, false);
				}
				
				// Notify listeners of the update
				Screen listener;
				for (Enumeration elements = listeners.elements(); elements.hasMoreElements();) {
					listener = (Screen)elements.nextElement();
					// Only listeners whose canvas is currently shown are repainted.
					if(listener.getDisplay().isShown()) {
						listener.getDisplay().repaint();
						listener.getDisplay().serviceRepaints();
					}
				}
				checkAndNotify();
			}
		}
	}

	public final void shutdown() {
		if (!running) { return; }
		synchronized (lock) {
			running = false;
			lock.notifyAll();
		}
	}
	
	public final void addListener(Screen screen) {
		listeners.addElement(screen);
	}
	
	private synchronized void checkAndNotify() {
		// A minimum of 0 or more means every selected item is scored; an empty selection yields
		// 100 and also passes.
		if(checkPending && minQuality(fileManager.getSelected()) >= 0) {
			checkPending = false;
			midlet.hideProgress();
			evaluateQuality();
		}
	}
	
	public synchronized final void evaluateQuality() {
		// Check minimum score
		int min;
		// Any unscored selected item leaves the form open with skip and cancel commands;
		// checkAndNotify calls this method again later.
		if((min = minQuality(fileManager.getSelected())) < 0) {
			checkPending = true;
			// Show progress form
			if(midlet.captureMode) {
				midlet.showScanOverview();
			}
			midlet.showProgressForm(Resources.get("S_STATUS_CHECKING_IMAGE_QUALITY"), "", false);
			midlet.getProgressForm().startAnimation();
			midlet.getProgressForm().clearCommands();
			midlet.getProgressForm().addCommand(MenuCommands.skipCommand);
			midlet.getProgressForm().addCommand(MenuCommands.cancelCommand);
			return;
		}
		// Count images in the two lowest quality levels
		int blurred;
		// Adds together the counts at quality levels 0 and 1; any non-zero total sends the user to
		// the blurry-image question.
		if( (blurred = countWithQuality(fileManager.getScanType(), 0, fileManager.getSelected()) + 
			countWithQuality(fileManager.getScanType(), 1, fileManager.getSelected())) > 0) {
			// Some out of focus detected. Deal with them						
			reportBlurry(blurred);
		}
		else {
			// No issues. Advance to next screen
			if(fileManager.getScanType() == 0) {
				midlet.showScanTypePicker();
			}
			else {
				midlet.returnToOverview();
			}
		}
	}
			
	/**
	 * Starts at 100, so an empty vector returns 100. A single unscored item drags the result
	 * negative: scores 40, -1 and 80 give -1.
	 */
	private static int minQuality(Vector queue) {
		DebugLog.debug("Checking quality for "+queue.size()+" images");
		Enumeration e = queue.elements();
		ScanItem p;
		int qual, min = 100;
		for(;e.hasMoreElements();) {
			p = (ScanItem)e.nextElement();
			qual = p.getSourceId();
			min = Math.min(min, qual);
			DebugLog.debug("Low score: "+min);
		}
		return min;
	}
	
	public static int countWithQuality(int position, int quality, Vector queue) {
		ScanItem pg;
		int count = 0;
		Enumeration e = queue.elements();
		while(e.hasMoreElements()){
			pg = (ScanItem)e.nextElement();
			// Each raw score is mapped to a quality level by FocusScorer before it is compared.
			int pos = FocusScorer.toQualityLevel(pg.getSourceId());
			if(pos == quality) {
				count ++;
			}
		}
		return count;
	}
	
	/**
	 * Clearing the flag stops later scores from reopening the evaluation.
	 */
	public synchronized void clearPending() {
		checkPending = false;
	}
	
	/**
	 * Several blurry images get a count-prefixed message, so 3 gives "3 " followed by the text. A
	 * single one gets the tutorial page on first use and the plain question otherwise. A count of
	 * zero shows nothing.
	 */
	public void reportBlurry(int blurry) {
		if(blurry > 1) {
			midlet.showQuestion(
				Resources.get("T_LOW_QUALITY_PHOTO"),
				new StringBuffer().append(blurry).append(" ").append(Resources.get("E_MULTIPLE_PHOTOS_BLURRY")).toString(),
				MenuCommands.focusBackCommand,
				MenuCommands.focusUploadCommand);
		}
		else if(blurry == 1) {
			if(!midlet.firstTime) {
				midlet.showQuestion(
						Resources.get("T_LOW_QUALITY_PHOTO"),
					Resources.get("E_ONE_PHOTO_BLURRY"),
					MenuCommands.focusBackCommand,
					MenuCommands.focusUploadCommand);
			}
			else {
				midlet.getTutorialHelper().showPage(
					Resources.get("T_LOW_QUALITY_PHOTO"),
					Resources.get("E_ONE_PHOTO_BLURRY_TUTORIAL"),
					2,
					TutorialController.rewindCommand,
					TutorialController.nextCommand );
			}
		}		
	}
}

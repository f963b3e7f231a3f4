/*
 * Finds files in one folder whose names begin with "fil_" and reports those modified since the
 * previous scan to a FileManager listener. scanFolder records each matching file's name, size and
 * modification time in three tables keyed by the counter text between "fil_" and the next
 * underscore. processFiles then drains those tables, hands newer files to the listener and
 * advances lastScanTime. setListener must be called before a scan finds a new file.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.dalritia.DebugLog;

public final class FileScanner {

	/**
	 * Must start and end with a slash, like the saved camera location: "file://" is put before it
	 * and file names are appended to it without a separator.
	 */
	private String folder = "/c:/pictures/dalritia/";
	
	/**
	 * Highest counter parsed from any matching file, new or not; it only grows across scans.
	 */
	public int maxCounter = 0;
	
	/**
	 * Newest modification time reported so far; a file is reported only when its time is strictly
	 * greater.
	 */
	private long lastScanTime = 0L;
	
	private FileManager listener = null;

	private Hashtable fileNames = null,
			modifiedTimes = null,
			fileSizes = null;
	
	public FileScanner() {
		this.fileNames = new Hashtable();
		this.modifiedTimes = new Hashtable();
		this.fileSizes = new Hashtable();
	}
	
	public final void setFolder(String path) {
		this.folder = path;
	}
	
	public final void setListener(FileManager listener) {
		this.listener = listener;
	}
	
	public final void scanForNewFiles() {
		DebugLog.debug("Checking for new files in: " + this.folder);
		
		this.fileNames.clear();
		this.scanFolder(folder, this.lastScanTime);
	}
	
	private void processFiles(String folder, long lastScanTime) {
		DebugLog.debug("Start processing files");
		Object o = null;
		String s = null;
		Long t = null;
		Long sz = null;
		Enumeration E = this.fileNames.keys();
		// Starts from the previous time, so lastScanTime never moves backwards when no newer file
		// is found.
		long max = lastScanTime;

		while (E.hasMoreElements()) {
			o = E.nextElement();
			s = (String) o;
			// A counter that is not a decimal number throws here, and the catch in scanFolder ends
			// the pass before lastScanTime is updated.
			int counter = Integer.parseInt(s);
			if (counter > this.maxCounter)
				this.maxCounter = counter;
			s = (String) this.fileNames.remove(o);
			sz = ((Long) this.fileSizes.remove(o));
			t = ((Long) this.modifiedTimes.remove(o));
			if (t.longValue() > lastScanTime) {
				ScanItem item = new ScanItem(folder + s);
				item.setModified(t.longValue());
				item.setSize(sz.longValue());
				this.listener.addFile(item, true);
				if (t.longValue() > max)
					max = t.longValue();
			}
		}
		
		this.lastScanTime = max;
	}
	
	public final void scanFolder(String f, long lastUpdate) {
		DebugLog.debug("Thumnail Handler Processing: " + f);
		
		// List the files of the folder
		FileConnection fc = null;
		Enumeration e = null;

		String path = null;
		
		path = "file://" + f;
		
		if (path == null)
			return;
		
		try {
			DebugLog.log ("PATH:" + path);
			fc = (FileConnection) Connector.open (path, Connector.READ);
			e = fc.list();
			String name = null;
			int u = 0;
			while (e.hasMoreElements()) {
				// Move through all files in the folder and
				// put them in a map
				name = (String) e.nextElement();
				DebugLog.log(name);
				if (name != null) {
					DebugLog.debug("File " + name + " loading.");
					if (name.startsWith("fil_")) {
						FileConnection fp = (FileConnection) Connector.open (path + name, Connector.READ);
						DebugLog.debug("filename: " + name);
						DebugLog.debug("fp len:" + "fil_".length());
						// For "fil_12_a.jpg" the next underscore after index 4 is at 6, giving the
						// counter "12".
						u = name.indexOf('_', "fil_".length());
						if (u < 0) {
							DebugLog.log ("Invalid file in dalriTia folder: " + name);
							continue;
						}
						String counter = name.substring("fil_".length(), u);
						DebugLog.debug ("counter:" + counter);
						
						long modified = fp.lastModified();
						long sz = fp.fileSize();
						// Keyed by counter, so two files with the same counter keep only the one
						// listed later.
						this.fileNames.put(counter, name);
						this.fileSizes.put(counter, new Long(sz));
						this.modifiedTimes.put(counter, new Long(modified));
						fp.close();
					}
				}
			}

			this.processFiles(path, lastUpdate);
		} catch (SecurityException e1) {
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (Exception e3) {
			e3.printStackTrace();
		} finally {
			try {
				if (fc != null)
					fc.close();
			} catch (Exception e4) {
			}
		} // try-catch-finally
	}
}

/*
 * Keeps the list of JPEG files found on the device, the user's selection among them, and a
 * ThumbnailCache given this manager. scanDirectories walks each root recursively through
 * FileConnection, appending each .jpg or .jpeg file as a ScanItem with its size and modification
 * time, then sorts the list; addFile instead puts an item at the front. Both share seenKeys, so a
 * file whose name plus size was seen before is skipped. select, deselect and reset keep the
 * selected vector and selectedCount in step, and deleteFile drops an item from both before
 * starting a FileDeleter thread for its path.
 */
package unnamed;

import com.dalritia.AppUtils;
import com.dalritia.DebugLog;
import com.dalritia.MainMIDlet;
import com.dalritia.ThumbnailCache;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileManager
{

	/**
	 * Kept in step with the selected vector by select, deselect and reset; getSelectedCount reads
	 * this count instead of the vector's size.
	 */
	private int selectedCount;

	/**
	 * isScanning returns true only after a scan has finished; it is false before the first scan
	 * and while one runs.
	 */
	private boolean scanning;

	/**
	 * Static, so shared by every instance; set once any scanned file reports a lastModified time
	 * above zero and never cleared.
	 */
	private static boolean hasTimestamps = false;

	private MainMIDlet midlet;

	private Vector files;

	/**
	 * Keys are a file name followed by its size in bytes, e.g. photo.jpg of 2048 bytes gives
	 * photo.jpg2048; the key is also the value, so only membership matters. Two files with the
	 * same name and size in different folders share one key.
	 */
	private Hashtable seenKeys;

	private ThumbnailCache thumbnailCache;

	private Vector selected;

	private int scanType;

	public FileManager(MainMIDlet midlet) {
		this.selectedCount = 0;
		this.scanning = false;
		this.files = new Vector();
		this.seenKeys = new Hashtable();
		this.scanType = 0;
		this.midlet = midlet;
		this.thumbnailCache = new ThumbnailCache(this);
		this.selected = new Vector();
	}

	/**
	 * Linear search comparing whole paths with equals; returns the first match, or null for a null
	 * or unlisted path.
	 */
	public ScanItem findFile(String path) {
		if (path == null)
			return null;
		Enumeration elements = this.files.elements();
		while (elements.hasMoreElements()) {
			ScanItem fileArchive = (ScanItem) elements.nextElement();
			if (fileArchive.getPath().equals(path))
				return fileArchive;
		}
		return null;
	}

	public int getSelectedCount() {
		return this.selectedCount;
	}

	public int getFileCount() {
		return this.files.size();
	}

	/**
	 * Unlike a scan, which appends, a new item goes to the front of the list; one whose name plus
	 * size key is already known is dropped silently, even if its path differs.
	 */
	public void addFile(ScanItem item, boolean flag) {
		String key = new StringBuffer().append(item.getFileName())
				.append(item.getSize()).toString();
		if (!(this.seenKeys.containsKey(key))) {
			this.seenKeys.put(key, key);
			this.files.insertElementAt(item, 0);
		}
	}

	public ScanItem getFile(int index) {
		if ((index < this.files.size()) && (index >= 0))
			return (ScanItem) this.files.elementAt(index);
		return null;
	}

	public Vector getFiles() {
		return this.files;
	}

	/**
	 * Clears the marked flag on every item and empties the selection.
	 */
	public void reset(boolean flag) {
		for (int i = 0; i < this.files.size(); i++) {
			ScanItem fileArchive = (ScanItem) this.files.elementAt(i);
			if (fileArchive == null)
				continue;
			fileArchive.setMarked(false);
		}
		this.selectedCount = 0;
		this.selected.removeAllElements();
	}

	public boolean isMarked(int index) {
		if ((index >= 0) && (index < this.files.size()))
			return ((ScanItem) this.files.elementAt(index)).isMarked();
		return false;
	}

	public int indexOfFile(ScanItem item) {
		return this.files.indexOf(item);
	}

	public void deleteFile(String path) {
		// Removing /sample.jpg also sets the sample-removed flag in settings. The matching item
		// leaves the selection and the list first, and the FileDeleter thread is started for the
		// path even when no listed item matched.
		if ("/sample.jpg".equals(path)) {
			this.midlet.getSettings().setSampleRemoved(true);
		}
		ScanItem item = findFile(path);
		if (item != null) {
			deselect(item);
			this.files.removeElement(item);
		}
		new FileDeleter(this, path).start();
	}

	public ScanItem deleteFileAt(int index) {
		// Returns the removed item, or null when the index is out of range; an index equal to the
		// size passes this check, but getFile then returns null.
		if ((index < 0) || (index > this.files.size()))
			return null;
		ScanItem item = getFile(index);
		if (item == null)
			return null;
		deleteFile(item.getPath());
		return item;
	}

	/**
	 * Depth-first walk: a subdirectory is scanned fully before the next entry. Exceptions raised
	 * while listing are caught and logged in the directory where they happen, so the parent's loop
	 * carries on.
	 */
	private void scanDirectory(String path) throws IOException {
		DebugLog.debug(new StringBuffer().append("Process Directory: ")
				.append(path).toString());
		FileConnection fc = null;
		FileConnection entryConnection = null;
		long lastModified = 0L;
		if (path == null)
			return;
		// Any path containing the configured save location is skipped, together with everything
		// below it.
		if ((this.midlet.getSettings().getSaveLocation() != null)
				&& (path.indexOf(this.midlet.getSettings().getSaveLocation()) >= 0)) {
			DebugLog.log("Skipping dalriTia camera directory");
			return;
		}
		try {
			// Mode 1 is Connector.READ; listing and reading sizes need no write access.
			fc = (FileConnection) Connector.open(path, 1);
			Enumeration dirList = fc.list();
			while (dirList.hasMoreElements()) {
				String fsName = (String) dirList.nextElement();
				// Entries named @samsung.ess are passed over.
				if ((!("@samsung.ess".equals(fsName)))
						&& (fsName != null)) {
					String separator = "/";
					// path gains a trailing slash at most once, on the first entry, so each
					// fullPath is path plus the entry name.
					if (!(path.endsWith(separator)))
						path = new StringBuffer().append(path)
								.append(separator).toString();
					String fullPath = new StringBuffer().append(path)
							.append(fsName).toString();
					DebugLog.log(new StringBuffer().append("Found: ")
							.append(fullPath).toString());
					entryConnection = (FileConnection) Connector.open(fullPath,
							1);
					if (entryConnection.isDirectory())
						scanDirectory(fullPath);
					else {
						long fileSize = entryConnection.fileSize();
						if ((lastModified = entryConnection.lastModified()) > 0L)
							hasTimestamps = true;
						String key = new StringBuffer().append(fsName)
								.append(fileSize).toString();
						// The key is registered before the extension check, so a non-JPEG file
						// also takes up its name plus size key.
						if (!(this.seenKeys.containsKey(key))) {
							this.seenKeys.put(key, key);
							Object item;
							int dotIndex;
							// Only names whose text after the last dot is jpg or jpeg, in any
							// case, become ScanItems: IMG.JPG qualifies, photo.jpg.zip does not,
							// and a name with no dot is ignored.
							if (((dotIndex = fsName.lastIndexOf('.')) >= 0)) {
								String extension;
								if (((extension = fsName.substring(dotIndex + 1)
										.toLowerCase()).equals("jpg")) || (extension
										.equals("jpeg"))) {
									item = new ScanItem(fullPath);
									((ScanItem) item)
											.setModified(lastModified);
									((ScanItem) item).setSize(fileSize);
									this.files.addElement(item);
								}
							}
						}
					}
					// Each entry's connection is closed before the next is opened; the finally
					// block closes the last one again.
					entryConnection.close();
				}
			}
		} catch (SecurityException e) {
			DebugLog.log("SecurityException");
		} catch (IOException e) {
			DebugLog.log("IOException");
			DebugLog.debug(e.getMessage());
		} catch (Exception e) {
			DebugLog.log(new StringBuffer()
					.append("Exception in FileManager: ")
					.append(e.getClass()).toString());
			e.printStackTrace();
		} finally {
			if (fc != null)
				fc.close();
			if (entryConnection != null) {
				entryConnection.close();
			}
		}
	}

	public int getScanType() {
		return this.scanType;
	}

	public void setScanType(int scanType) {
		this.scanType = scanType;
	}

	/**
	 * Does nothing when /sample.jpg is already listed; otherwise adds it as already uploaded, 1600
	 * by 1200, stamped with the current time, and re-sorts. It does not go through seenKeys.
	 */
	public void addSampleImage() {
		DebugLog.log("Loading sample image.");
		ScanItem sample;
		if ((sample = findFile("/sample.jpg")) != null)
			return;
		sample = new ScanItem("/sample.jpg");
		sample.markUploaded(true);
		sample.setWidth(1600);
		sample.setHeight(1200);
		sample.setModified(System.currentTimeMillis());
		this.files.addElement(sample);
		sortThumbs();
	}

	public void scanDirectories(String[] paths) {
		this.scanning = false;
		try {
			for (int i = 0; i < paths.length; i++) {
				if (paths[i] == null)
					continue;
				scanDirectory(paths[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (this.files.size() > 0)
			sortThumbs();
		this.scanning = true;
	}

	public boolean isScanning() {
		return this.scanning;
	}

	public void sortThumbs() {
		DebugLog.log("Sorting thumbs");
		AppUtils.quickSort(this.files, 0, this.files.size() - 1, true);
	}

	public ThumbnailCache getThumbnailCache() {
		return this.thumbnailCache;
	}

	/**
	 * Returns null instead of throwing when the platform refuses access with a SecurityException.
	 */
	public static Enumeration listRoots() {
		try {
			return FileSystemRegistry.listRoots();
		} catch (SecurityException e) {
		}
		return null;
	}

	public Vector getSelected() {
		return this.selected;
	}

	/**
	 * Removes one occurrence and lowers the count only when the item was in the selection, so
	 * deselecting an unselected item changes nothing.
	 */
	public void deselect(ScanItem item) {
		if (this.selected.removeElement(item))
			this.selectedCount -= 1;
	}

	/**
	 * No duplicate check: selecting the same item twice adds it twice and raises the count by two.
	 */
	public void select(ScanItem item) {
		this.selected.addElement(item);
		this.selectedCount += 1;
	}

	public static boolean hasTimestampsSet() {
		return hasTimestamps;
	}
}

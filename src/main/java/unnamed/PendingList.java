/*
 * Keeps a Vector of CacheRecords mirrored to the pending record store and shows it as a scrolling
 * list whose rows hold a thumbnail, date, type caption and page count. loadPending fills the
 * Vector from the store. addPending prepends a record and persists it. removePending drops a
 * record from the Vector at once, while a background thread deletes its store record. attach must
 * run before painting or key handling, because it derives the margins, row height and row counts
 * from the widget size. selectedIndex and scrollOffset are shared by painting, key handling and
 * the removal paths.
 */
package unnamed;

import com.dalritia.DebugLog;

import com.dalritia.MainMIDlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Uploads queued in record store "dalritia_pending", newest first. Record 1 of that store is never an
 * upload, and each CacheRecord's status holds its record id.
 */
public final class PendingList extends Widget implements CommandListener {

	/**
	 * Newest first for records added through addPending, which inserts at index 0; loadPending
	 * appends records in the store's enumeration order.
	 */
	public Vector pendingUploads = null;

	/**
	 * Handed to CacheRecord.load when records are read back from the store.
	 */
	private ThumbManager session = null;
	/**
	 * Supplies the thumbnail size and loads icons that paintIn finds missing.
	 */
	private ImageLoader thumbnails = null;

	/**
	 * Index of the highlighted record; scrollOffset is the index of the first record drawn.
	 */
	private int selectedIndex = 0;
	private int scrollOffset = 0;

	private int thumbWidth = 0;
	private int thumbHeight = 0;

	/**
	 * Starting values only; attach recomputes both margins from the widget size.
	 */
	private int marginX = 6;
	private int marginY = 12;

	/**
	 * Vertical step between the three text lines of a row, set to the font height in attach.
	 */
	private int lineGap = 0;

	private Font font = UiHelper.smallFont;

	/**
	 * Rows that fit fully; maxRows may be one more, so that a partly visible row is still drawn.
	 */
	private int visibleRows = 1;
	private int maxRows = 1;
	private int rowHeight = 0;

	public PendingList(ThumbManager session, ImageLoader thumbnails) {
		super();

		this.session = session;
		this.thumbnails = thumbnails;

		pendingUploads = new Vector(10);
	}

	public final boolean hasItems() {
		return (pendingUploads != null && !pendingUploads.isEmpty());
	}

	/**
	 * Returns true only when the store held at least one upload record and all of them loaded.
	 * Records are appended without clearing the Vector first. If UiHelper.checkStoredVersion
	 * rejects the store, the store is deleted and the version is saved again before loading.
	 */
	public final boolean loadPending() {
		DebugLog.log("RS: Start loading pending");
		if (!UiHelper.checkStoredVersion("dalritia_pending", "1.1.5")) {
			DebugLog.log("Pending record store is in an old format.  Deleting!");
			try {
				RecordStore.deleteRecordStore("dalritia_pending");
			} catch (RecordStoreNotFoundException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			UiHelper.saveVersion("dalritia_pending");
		}

		// load all the pending uploads
		RecordStore pendingStore = null;

		try {

			pendingStore = RecordStore.openRecordStore("dalritia_pending", true);

			// Because record 1 is never an upload, a count of one or fewer means there is nothing
			// to load; the finally block still closes the store.
			if (pendingStore.getNumRecords() <= 1) {
				DebugLog.log("No Pending Uploads");
				return false;
			}

			CacheRecord temp = null;
			int lastRecord = 0;
			DebugLog.logConsole("RS: PendingList creation");
			if (pendingUploads == null)
				pendingUploads = new Vector(10);
			DebugLog.logConsole("RS: Enum started");
			RecordEnumeration enumPending = pendingStore.enumerateRecords(null, null, false);

			while (enumPending.hasNextElement()) {

				lastRecord = enumPending.nextRecordId();

				// Record 1 is not a pending upload
				if (lastRecord == 1)
					continue;

				temp = new CacheRecord();
				// The record id is passed to load together with the record's bytes.
				temp.load(pendingStore.getRecord(lastRecord), lastRecord, session);

				pendingUploads.addElement(temp);
			}

			// The enumeration is released before the finally block closes the store.
			enumPending.destroy();

		} catch (Exception e) {
			// Any failure, including a record that cannot be parsed, returns false, and records
			// appended before it stay in the list.
			DebugLog.log("Load Pending Exception:" + e.getClass());

			e.printStackTrace();

			return false;

		} finally {
			try {

				// Always close the store
				if (pendingStore != null)
					pendingStore.closeRecordStore();

			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * Resets the selection and scrolling to the top.
	 */
	public final void clear() {
		if (pendingUploads != null)
			pendingUploads.removeAllElements();
		selectedIndex = 0;
		scrollOffset = 0;
	}

	/**
	 * Appends the record's bytes as a new store record and writes the returned id into status, so
	 * removePending can later delete it. If the bytes are null or an exception occurs, status is
	 * left unchanged and the error is only logged.
	 */
	private static void saveRecord(CacheRecord pending) {
		RecordStore pendingStore = null;

		try {

			// open pending store connection
			pendingStore = RecordStore.openRecordStore("dalritia_pending", true);

			// transform the pending record to byte[]s
			byte[] recordBytes = pending.toBytes();

			if (recordBytes == null)
				return;

			DebugLog.logConsole("Adding persistent upload record");
			int newrs = pendingStore.addRecord(recordBytes, 0, recordBytes.length);

			DebugLog.log("Pending ID: " + newrs);

			pending.status = newrs;

		} catch (Exception e) {
			DebugLog.log("Store upload exception: " + e.getClass());
		} finally {
			try {
				DebugLog.logConsole("RS: Closing recordstore");
				if (pendingStore != null)
					pendingStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}

	}

	/**
	 * Prepends the record in memory before persisting it, so it is listed even if saving fails.
	 * selectedIndex is not shifted, so the highlight now falls on a different record.
	 */
	public final void addPending(CacheRecord pending) {
		// saves a pending record to the persistent store
		if (pending == null) // avoid null operations
			return;

		if (pendingUploads == null) // create the list if needed
			pendingUploads = new Vector(10);

		// Add the upload job to the beginning of the list
		pendingUploads.insertElementAt(pending, 0);

		// And save to RS
		saveRecord(pending);
	}

	public final boolean isEmpty() {
		if (pendingUploads == null)
			return true;

		return pendingUploads.isEmpty();
	}

	/**
	 * Finds the record with Vector.indexOf, which compares with equals, and ignores records it
	 * cannot find. Selection is reset only when the list becomes empty; otherwise callers adjust
	 * it. The store deletion runs on a new thread, so it may finish after this method returns.
	 */
	public final void removePending(final CacheRecord pending) {

		if (pendingUploads == null)
			return;
		if (pending == null)
			return;

		int index = pendingUploads.indexOf(pending);
		DebugLog.log("Deleting pending " + index + " at RS#" + pending.status);
		if (index < 0)
			return;

		// Remove the upload record from the list
		pendingUploads.removeElementAt(index);

		// If the pending uploads are now empty, clear our selection and offset
		if (pendingUploads.isEmpty())
			clear();

		// Delete the appropriate record
		Thread deleteThread = new Thread() {

			// The thread deletes by the record's status id; if that deletion fails, the error is
			// only printed.
			private final CacheRecord record;
			{
				this.record = pending;
			}

			public final void run() {
				RecordStore pendingStore = null;

				try {

					// Open connection to pending store
					pendingStore = RecordStore.openRecordStore("dalritia_pending", true);

					pendingStore.deleteRecord(record.status);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (pendingStore != null)
							pendingStore.closeRecordStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		deleteThread.start();
	}

	/**
	 * Only checks that the index is non-negative, so the list must hold an element at
	 * selectedIndex.
	 */
	public final CacheRecord getSelected() {
		if (selectedIndex >= 0)
			return (CacheRecord)pendingUploads.elementAt(selectedIndex);
		return null;
	}

	public final void removeSelected() {
		// After removal the selection moves up one unless it is already 0; removing index 3 of 5,
		// for example, selects 2. If fewer records remain than visibleRows, scrolling resets to
		// the top.
		if (selectedIndex >= 0 && selectedIndex < pendingUploads.size()) {
			DebugLog.logConsole("Going to remove it!");
			removePending(((CacheRecord)pendingUploads.elementAt(selectedIndex)));
			if (selectedIndex > 0) {
				selectedIndex -= 1;
				if (pendingUploads.size() < visibleRows)
					scrollOffset = 0;
				else if (selectedIndex - scrollOffset < 0)
					scrollOffset -= 1;
			}
		}
		// An empty list sends the back command to the widget's command listener.
		if (pendingUploads.isEmpty())
			super.commandListener.commandAction(MainMIDlet.backCommand, super.screen);
	}

	public final void paintIn(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(x, y, width, height);

		int scrollHeight = 0;

		int yPos = y;
		if (pendingUploads != null) {
			CacheRecord pending = null;
			FileEntry entry = null;

			int pendingUploadsSize = pendingUploads.size();

			// Draws at most maxRows rows starting from scrollOffset and stops at the end of the
			// list.
			for (int row = 0; row < maxRows && row < (pendingUploadsSize - scrollOffset); row += 1) {

				yPos = y + row * rowHeight;

				// Draw row highlight
				if (selectedIndex == row + scrollOffset) {

					graphics.setColor(0xDFFFFF);
					// The highlight is inset by half of each margin, and its width stops 10 pixels
					// short of the widget's right edge.
					graphics.fillRoundRect(marginX / 2, yPos + (marginY / 2), ((Widget)this).getWidth2() - 10 - (marginX / 2), rowHeight - marginY, 3, 3);

					graphics.setColor(0x00467F);
					graphics.drawRoundRect(marginX / 2, yPos + (marginY / 2), ((Widget)this).getWidth2() - 10 - (marginX / 2), rowHeight - marginY, 3, 3);

				}

				graphics.setColor(0x000000);

				if (row < pendingUploadsSize) {
					pending = (CacheRecord)pendingUploads.elementAt((scrollOffset) + row);

					// Get the thumbnail entry
					entry = pending.items.size() > 0 ? (FileEntry)pending.items.elementAt(0) : null;

					// A record with no items gets only its highlight: no thumbnail, text or
					// separator.
					if (entry != null) {
						// Draw the icon if loaded, otherwise queue it for loading
						if (entry.icon != null)
							graphics.drawImage(entry.icon, marginX, yPos + marginY, Graphics.TOP|Graphics.LEFT);
						else
							thumbnails.enqueue(entry);

						// Draw a frame around the icon
						graphics.drawRect(marginX, yPos + marginY, thumbWidth, thumbHeight);

						// Draw the text of the row header always in main highlight color
						graphics.setFont(font);
						graphics.setColor(0x00467F);

						String captionText = "";

						// Index values 1 to 3 select a caption; any other value leaves the caption
						// empty.
						if (pending.index == 1)
							captionText = Resources.get("S_DOCUMENT");
						else if (pending.index == 2)
							captionText = Resources.get("S_WHITEBOARD");
						else if (pending.index == 3)
							captionText = Resources.get("S_BUSINESS_CARD");

						// Lifts the text by half the font's descent so the first line lines up
						// with the top of the thumbnail; the next two lines sit lineGap and twice
						// lineGap below it.
						int textY = yPos + marginY - (font.getHeight() - font.getBaselinePosition()) / 2;

						// Draw the slot date
						if (entry.timestamp != 0)
							graphics.drawString(AppSettings.formatDate(pending.timestamp), marginX + thumbWidth + 10, textY, Graphics.TOP|Graphics.LEFT);

						graphics.drawString(captionText, marginX + thumbWidth + 10, textY + lineGap, Graphics.TOP|Graphics.LEFT);

						// A single page takes the singular label; every other count, including 0,
						// uses the plural.
						int documentPages = pending.items.size();
						String pageString = documentPages + " " + Resources.get("S_PAGES");
						if (documentPages == 1)
							pageString = "1 " + Resources.get("S_PAGE");

						graphics.drawString(pageString, marginX + thumbWidth + 10, textY + (lineGap * 2), Graphics.TOP|Graphics.LEFT);

						// separator
						if (row > 0) {
							// The separator is drawn at the top of every row except the first one
							// visible.
							graphics.setColor(0xAAAAAA);
							graphics.drawLine(x, yPos, ((Widget)this).getWidth2() - (marginX / 2) - 3, yPos);
						}
					}
				}
			}

			// Shown when the list overflows the visible rows or is scrolled. With 8 records, a
			// rowHeight of 72 and scrollOffset 2, for example, the bar sits at 144 of a total
			// height of 576.
			if (pendingUploadsSize > visibleRows || scrollOffset > 0) {
				scrollHeight = (scrollOffset * rowHeight);
				GraphicsUtil.drawScrollBar(graphics, 0x00467F, scrollHeight, ((Widget)this).getHeight2(), pendingUploadsSize * rowHeight, width - (marginX / 2), y, height);
			}
		}
	}

	/**
	 * Sets the widget size from the screen and derives every layout value that paintIn and
	 * handleKey rely on; a null screen changes nothing.
	 */
	public final void attach(NavigationCanvas screen) {
		if (screen == null)
			return;

		super.height = screen.repaintBar();
		super.width = ((Displayable)screen).getWidth();

		if (thumbnails != null) {
			this.thumbHeight = thumbnails.targetHeight;
			this.thumbWidth = thumbnails.targetWidth;
		}

		lineGap = font.getHeight();

		int width2 = ((Widget)this).getWidth2();
		int height2 = ((Widget)this).getHeight2();

		// Wider screens get smaller proportional margins. A 240x300 area gives marginX 13 and
		// marginY 12, while a 128x160 area gives marginX 10 and marginY 13.
		if (width2 > 170) {
			marginX	= width2 / 18;
			marginY	= height2 / 24;
		}
		else {
			marginX	= width2 / 12;
			marginY	= height2 / 12;
		}

		// Two margins plus three text lines minus one descent. With a font height of 12, a
		// baseline of 10 and marginY 12, that is 24 + 36 - 2 = 58, which a 48-pixel thumbnail
		// raises to 48 + 24 = 72.
		rowHeight = (marginY * 2) + (font.getHeight() * 3) - (font.getHeight() - font.getBaselinePosition());
		// Make rows at least as tall as the thumbnail plus margins
		if (rowHeight < (thumbHeight + (marginY * 2)))
			rowHeight = (thumbHeight + (marginY * 2));

		// With a height of 320 and a rowHeight of 72, 4 rows fit fully.
		visibleRows = ((Widget)this).getHeight2() / rowHeight;
		maxRows		= visibleRows;

		// Adds a row when the part-row exceeds 10 percent. With height 320, marginY 12 and
		// rowHeight 72: 308 * 100 / 72 = 427, and 427 % 100 = 27, so maxRows becomes 5.
		if (((((height2 - marginY) * 100) / rowHeight) % 100) > 10)
			maxRows	+= 1;
	}

	/**
	 * Key 1002 sends the remove command, and the same key is still checked as a game action. Up
	 * stops at the first record and Down at the last, and each scrolls one row when the selection
	 * leaves the visible rows. Every key ends in a repaint.
	 */
	public final void handleKey(int keyCode) {
		if (super.screen == null || this.pendingUploads == null)
			return;

		// Key code 1002 sends the remove-pending command
		if (keyCode == 1002)
			super.commandListener.commandAction(MainMIDlet.removePendingCommand, super.screen);

		switch (((CommandCanvas)super.screen).getGameAction(keyCode)) {
			// Up
			case Canvas.UP:
				selectedIndex -= 1;

				if (selectedIndex < 0) { // The cursor is sent up past the top of the page
					selectedIndex = 0;
					scrollOffset = 0;
				} else if ((selectedIndex - scrollOffset) < 0) // If the cursor is sent up past the displayed area
					scrollOffset -= 1;

				break;

			case Canvas.DOWN:
				selectedIndex += 1;

				if (selectedIndex >= this.pendingUploads.size()) // ignore moving past the last item in the list
					selectedIndex -= 1;
				else if ((selectedIndex - scrollOffset) >= visibleRows) // if the cursor is past the displayed area
					scrollOffset += 1;

				break;
		}

		((Widget)this).repaintArea();
	}

	/**
	 * Commands are not handled here; they go to the widget's commandListener.
	 */
	public final void commandAction(Command command, Displayable displayable) {}

	/**
	 * Matches pages with Vector.contains, which compares with equals, across every record.
	 */
	public final boolean containsPage(FileEntry page) {
		if (this.pendingUploads != null) {
			Enumeration uploadEnum = this.pendingUploads.elements();
			while (uploadEnum.hasMoreElements()) {
				CacheRecord slot = (CacheRecord)uploadEnum.nextElement();

				if (slot.items.contains(page))
					return true;
			}
		}
		return false;
	}

	/**
	 * Matching records are gathered first so that removePending does not change the Vector while
	 * it is being enumerated. After each removal the selection is kept inside the list and
	 * scrolling follows it, resetting to the top when fewer than visibleRows remain.
	 */
	public final void removeByPage(FileEntry page) {
		if (this.pendingUploads != null) {

			// Check to make sure if this page is in any pending uploads
			Vector uploads = new Vector();

			Enumeration uploadEnum = this.pendingUploads.elements();
			while (uploadEnum.hasMoreElements()) {

				CacheRecord slot = (CacheRecord)uploadEnum.nextElement();

				if (slot.items.contains(page)) {
					uploads.addElement(slot);
				}
			}

			if (uploads.size() > 0) {

				uploadEnum = uploads.elements();
				while (uploadEnum.hasMoreElements()) {
					removePending((CacheRecord)uploadEnum.nextElement());

					if (selectedIndex >= pendingUploads.size() && selectedIndex > 0)
						selectedIndex -= 1;

					if (pendingUploads.size() < visibleRows)
						scrollOffset = 0;
					else if (selectedIndex - scrollOffset < 0)
						scrollOffset -= 1;
				}
			}
		}
	}

}

/*
 * Base for the camera screens: subclasses supply the capture hooks (initView, capturePhoto,
 * stopCamera), while this class holds the shared Commands and routes them in commandAction to
 * those hooks, to the page list or to midlet navigation. Captured pages pass through currentPage
 * into the pages Vector, and saveAndSend then marks, selects and queues them for thumbnail
 * loading. The question box, type list and accept list are built on first use, added to screen,
 * and only reshown after that. midlet must already be assigned before configure runs, since
 * configure reads its Display and then calls initView.
 */
package unnamed;

import com.dalritia.AppUtils;
import com.dalritia.CameraTutorialController;
import com.dalritia.DebugLog;
import com.dalritia.MainMIDlet;
import com.dalritia.MenuCommands;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GenericCamera implements CommandListener {

	public static final Command backCommand;

	public static final Command cancelCommand;

	public static final Command captureCommand;

	private static Command okCommand;

	private static Command addPageCommand;

	private static Command sendCommand;

	private static Command deleteCommand;

	private static Command galleryCommand;

	private static Command homeCommand;

	public static final Command retakeCommand;

	public static final Command pickTypeCommand;

	private static Command confirmCommand;

	private static Command yesCommand;

	private static Command noCommand;

	static {
		new Command(Resources.getString("C_EXIT"), Command.EXIT, 0);
		backCommand = new Command(Resources.getString("C_BACK"), Command.BACK, 0);
		cancelCommand = new Command(Resources.getString("C_CANCEL"), Command.BACK, 0);
		captureCommand = new Command(Resources.getString("C_CAPTURE"), Command.OK, 0);
		okCommand = new Command(Resources.getString("C_OK"), Command.OK, 0);
		// For ITEM commands a lower priority number ranks higher, so the menu order is Home,
		// Gallery, Send, Add Page, Delete.
		addPageCommand = new Command("Add Page", Command.ITEM, 11);
		sendCommand = new Command("Send", Command.ITEM, 10);
		new Command("Continue", Command.ITEM, 10);
		deleteCommand = new Command("Delete", Command.ITEM, 12);
		galleryCommand = new Command("Gallery", Command.ITEM, 7);
		homeCommand = new Command("Home", Command.ITEM, 6);
		retakeCommand = new Command("Retake photo", Command.BACK, 0);
		pickTypeCommand = new Command("Pick another type", Command.OK, 0);
		confirmCommand = new Command(Resources.getString("C_OK"), Command.OK, 0);
		yesCommand = new Command(Resources.getString("C_YES"), Command.ITEM, 20);
		noCommand = new Command(Resources.getString("C_NO"), Command.ITEM, 20);
		autoReturn = true;
	}

	Display display;

	/**
	 * When true, leaving the camera through back, cancel, gallery or home calls
	 * midlet.releaseStorage() first; configure resets it to false.
	 */
	boolean needsCleanup;

	/**
	 * Returns Home instead of the previous screen when leaving the camera
	 */
	boolean returnToHome;

	/**
	 * Pages accepted in the current session; clearPages empties it in place, and saveAndSend walks
	 * it to mark and queue every page.
	 */
	Vector pages;

	/**
	 * File name that discardCurrentPage deletes from the file system; it is cleared separately
	 * from currentPage, so either one may be null.
	 */
	String pageName;

	/**
	 * Latest capture awaiting a decision; Add Page or Send moves it into pages, while Delete, No
	 * or Retake removes it.
	 */
	ScanItem currentPage;

	CameraCanvas screen;

	PlainScreen thumbnailSizer;

	MenuBase viewLayout;

	MainMIDlet midlet;

	private AlertScreen questionForm;

	private OptionBox typeList;

	private OptionBox acceptList;

	FooterBar cameraView;

	protected CameraTutorialController callback;

	/**
	 * Set through setPageIndex, which stores the given value plus one.
	 */
	public int pageIndex;

	/**
	 * Static, so one value is shared by every camera instance.
	 */
	protected static boolean autoReturn;

	public GenericCamera() {
		needsCleanup = false;
		returnToHome = false;
		callback = null;
		pageIndex = 0;
	}

	protected abstract void initView();

	public abstract void capturePhoto();

	public abstract void stopCamera();

	public abstract void onStart();

	public abstract void onStop();

	protected void onReset() {
	}

	protected final void startCaptureTask() {
		WorkerThread task
			= new WorkerThread(this);
		task.start();
	}

	/**
	 * clearPages runs before initView, so the new view starts with an empty page list; the reset
	 * argument is not read here.
	 */
	public final void configure(boolean reset, boolean returnToHome,
			CameraTutorialController callback) {
		needsCleanup = false;
		this.returnToHome = returnToHome;
		this.callback = callback;
		clearPages();
		display = Display.getDisplay(midlet);
		initView();
	}

	/**
	 * A null file clears the snapshot and the busy flag; any other file sets busy, shows a
	 * placeholder and starts a ThumbnailLoader2 thread for the file.
	 */
	public final void updateThumbnail(String file) {
		if (file == null) {
			screen.snapshot = null;
			screen.isBusy = false;
			return;
		}
		screen.isBusy = true;
		if (screen.placeholder == null) {
			String s = Resources.getString("S_PROCESSING_IMAGE");
			// The placeholder is exactly as large as the processing text in bodyFont, drawn white
			// on black; anchor 20 is TOP|LEFT.
			Image processImage = Image.createImage(
					AppUtils.bodyFont.stringWidth(s), AppUtils.bodyFont
							.getHeight());
			Graphics g = processImage.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			g.setColor(0xffffff);
			g.setFont(AppUtils.bodyFont);
			g.drawString(s, 0, 0, 20);
			// Copying the region produces an immutable version of the mutable drawing buffer; the
			// placeholder is built only once and then reused.
			screen.placeholder = Image.createImage(processImage, 0, 0,
					processImage.getWidth(), processImage.getHeight(), 0);
		}
		screen.repaint();
		DebugLog.debug("Thumbnail Display Size: "
				+ thumbnailSizer.getWidth()
				+ "x" + thumbnailSizer.getHeight());
		ThumbnailLoader2 task = new ThumbnailLoader2(
				this, file);
		task.start();
	}

	/**
	 * The screen parameter shadows the screen field, so the type-selection branch forwards the
	 * Displayable that raised the command and not the canvas.
	 */
	public void commandAction(Command cmd, Displayable screen) {
		if (cmd == backCommand || cmd == cancelCommand
				|| cmd == galleryCommand || cmd == homeCommand) {
			DebugLog.log("Back/Exit action on Camera.");
			// The camera is stopped even when midlet is null; in that case no navigation follows.
			stopCamera();
			if (midlet == null) {
				return;
			}
			if (needsCleanup) {
				midlet.releaseStorage();
			}
			// Gallery always opens the photo grid, whatever returnToHome says.
			if (cmd == galleryCommand) {
				midlet.showPhotoGrid();
				return;
			}
			if (returnToHome) {
				midlet.showMainMenu();
			} else {
				midlet.goBack();
			}
		} else if (cmd == captureCommand) {
			capturePhoto();
		} else if (cmd == confirmCommand) {
			questionForm.detach();
			if (!autoReturn) {
				return;
			}
		} else if (cmd == okCommand) {
			questionForm.detach();
		} else if (cmd == addPageCommand) {
			// The page is stored and filed before the next capture starts, so the capture thread
			// begins with currentPage already kept.
			pages.addElement(currentPage);
			midlet.getFileSystem().addFile(currentPage, true);
			startCaptureTask();
		} else if (cmd == sendCommand || cmd == MenuCommands.uploadCommand
				|| cmd == MenuCommands.uploadOptionsMenuCommand
				|| cmd == MenuCommands.continueCommand || cmd == yesCommand) {
			saveAndSend();
			// A scan type of 0 means no type has been chosen yet; the tutorial callback then gets
			// step 3, and without a callback the type list is shown.
			if (midlet.getFileSystem().getScanType() != 0) {
				midlet.showMainMenu();
			} else {
				if (callback != null) {
					callback.showStep(3);
					return;
				}
				showTypeSelection();
			}
		} else if (cmd == deleteCommand || cmd == noCommand
				|| cmd == retakeCommand) {
			discardCurrentPage();
			startCaptureTask();
		} else if (cmd == MenuCommands.selectDocumentCommand
				|| cmd == MenuCommands.selectWhiteboardCommand
				|| cmd == MenuCommands.selectNoteCommand
				|| cmd == MenuCommands.selectBusinessCardCommand) {
			typeList.detach();
			midlet.commandAction(cmd, screen);
		} else if (cmd == pickTypeCommand) {
			questionForm.detach();
			showTypeSelection();
		}
	}

	/**
	 * The contains checks keep a page added by Add Page from being added to pages or the file
	 * system a second time.
	 */
	public void saveAndSend() {
		DebugLog.log("Save and Send!");
		if (!pages.contains(currentPage)) {
			pages.addElement(currentPage);
		}
		if (!midlet.getFileSystem().getFiles().contains(currentPage)) {
			midlet.getFileSystem().addFile(currentPage, true);
		}
		stopCamera();
		Enumeration e = pages.elements();
		while (e.hasMoreElements()) {
			ScanItem item = (ScanItem) e.nextElement();
			// Only pages not yet selected are marked, selected and re-sorted, but every page is
			// queued for thumbnail loading.
			if (!midlet.getFileSystem().getSelected().contains(item)) {
				item.setMarked(true);
				midlet.getFileSystem().select(item);
				midlet.getFileSystem().sortThumbs();
			}
			midlet.getThumbnailLoader().enqueue(item);
		}
	}

	public final void clearPages() {
		if (pages != null) {
			pages.removeAllElements();
		} else {
			pages = new Vector();
		}
	}

	/**
	 * On first use the box is built with this as its listener and added to screen; later calls
	 * replace its commands and text and show it again.
	 */
	public final void showQuestionMessage(String title, String body,
			Command yesButton, Command noButton) {
		DebugLog.debug("GenericCamera.showQuestionMessage()");
		if (questionForm == null) {
			questionForm = new AlertScreen();
			questionForm.setTitle(title);
			questionForm.addCommand(yesButton);
			questionForm.addCommand(noButton);
			questionForm.setContent(body);
			questionForm.setCommandListener(this);
			screen.addItem(questionForm, true);
		} else {
			questionForm.clearCommands();
			questionForm.addCommand(yesButton);
			questionForm.addCommand(noButton);
			questionForm.setTitle(title);
			questionForm.setContent(body);
			screen.showItem(questionForm);
		}
		screen.refresh();
	}

	/**
	 * The listener is midlet, not this camera; only the document, whiteboard and business-card
	 * choices are offered.
	 */
	public final void showTypeSelection() {
		if (typeList == null) {
			typeList = new OptionBox();
			typeList.addOption(MenuCommands.selectDocumentCommand);
			typeList.addOption(MenuCommands.selectWhiteboardCommand);
			typeList.addOption(MenuCommands.selectBusinessCardCommand);
			typeList.setOptionListener(midlet);
			typeList.setTitle(Resources.getString("T_SELECT_TYPE"));
			screen.addItem(typeList, true);
			return;
		}
		typeList.show();
	}

	/**
	 * Yes and No come back through commandAction: Yes saves and sends, and No discards the page
	 * and starts a new capture.
	 */
	public final void showAcceptDialog() {
		if (acceptList == null) {
			acceptList = new OptionBox();
			acceptList.addOption(yesCommand);
			acceptList.addOption(noCommand);
			acceptList.setOptionListener(this);
			acceptList.setTitle(Resources.getString("S_ACCEPT"));
			acceptList.hideBack(false);
			screen.addItem(acceptList, true);
			return;
		}
		// When the list is reused, selection returns to the first option, so Yes is preselected
		// each time.
		acceptList.selectFirst(0);
		acceptList.show();
	}

	public void discardCurrentPage() {
		if (currentPage != null) {
			pages.removeElement(currentPage);
		}
		if (pageName != null) {
			midlet.getFileSystem().deleteFile(pageName);
		}
	}

	public void setPageIndex(int i) {
		pageIndex = i + 1;
	}
}

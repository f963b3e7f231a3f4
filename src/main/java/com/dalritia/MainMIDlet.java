/*
 * Acts as the application's MIDlet: it drives the lifecycle, builds every command and screen on
 * one shared PageCanvas, and routes user commands through a single commandAction dispatcher. On
 * the first startApp it reads descriptor properties, loads AppSettings and shows the splash.
 * initApp then creates commands, fonts and the canvas, and passes through a chain of start-up
 * gates (first-run platform notice, FileConnection support, file-read permission) before
 * startProgram builds the file manager, gallery, thumbnail and quality workers and the alert
 * store. The upload path runs from gallery marking through scan-type choice, optional focus
 * checking and the scan overview, to uploadScans. uploadScans waits on the shared ready flag and
 * lock before it queues an OutboxItem with UploadManager. Static package-level accessors at the
 * end let helper threads in the package read and set private state.
 */
package com.dalritia;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AlertScreen;
import unnamed.AppSettings;
import unnamed.ApiClient;
import unnamed.Attachment;
import unnamed.CameraScreen;
import unnamed.ContactListScreen;
import unnamed.EditField;
import unnamed.Element;
import unnamed.FileManager;
import unnamed.FileScanner;
import unnamed.FooterBar;
import unnamed.GalleryList;
import unnamed.GenericCamera;
import unnamed.GraphicsUtil;
import unnamed.HeaderBar;
import unnamed.ImageButtonBar;
import unnamed.InfoPanel;
import unnamed.LabelItem;
import unnamed.LabelledText;
import unnamed.MenuBase;
import unnamed.MenuButton;
import unnamed.MenuScreen;
import unnamed.MessageComponent;
import unnamed.MessageStore;
import unnamed.OptionBox;
import unnamed.OutboxItem;
import unnamed.PageCanvas;
import unnamed.QualityChecker;
import unnamed.ResultCallback;
import unnamed.Resources;
import unnamed.ScanItem;
import unnamed.ScanSetInfo;
import unnamed.Screen;
import unnamed.Selectable;
import unnamed.SeparatorItem;
import unnamed.TextItem;
import unnamed.UiHelper;
import unnamed.ThumbnailLoader;
import unnamed.UploadManager;
import unnamed.VirtualList;

/**
 * Registers itself with setCommandListener on nearly every screen it builds, so commandAction is
 * the one place where command handling branches.
 */
public class MainMIDlet extends MIDlet implements CommandListener {

	/**
	 * Static, and built only when hasCamera is set; it pairs the camera and photos buttons in one
	 * row of the main menu.
	 */
	private static ImageButtonBar cameraItems;

	/**
	 * Built only when there is no camera, so it stays null otherwise; showMainMenu checks for null
	 * before it uses it to size the buttons.
	 */
	private static MenuButton photosItem;
	/**
	 * The four main-menu buttons share one minimum width, taken in showMainMenu from the widest
	 * preferred width.
	 */
	private static MenuButton viewScansItem;
	/**
	 * Shows the unread alert count; updateMenuCounts sets it to 0 while there is no alert store.
	 */
	private static MenuButton alertsItem;

	/**
	 * Shows the number of outbox items; the count is 0 until initPending has created the outbox.
	 */
	private static MenuButton outboxItem;

	/**
	 * Polled every 100 ms by the wait loop in uploadScans and set through setReady; volatile so
	 * that a write from another thread is seen by the loop.
	 */
	private volatile boolean ready = false;
	/**
	 * Monitor for the timed wait in uploadScans; getLock exposes it so other classes in the
	 * package can synchronize on the same object.
	 */
	private Object lock = new Object();
	/**
	 * The single canvas that hosts every screen; screens are added once with addItem and later
	 * shown with showItem, and setHome marks which screen is current for navigation and for the
	 * checks in commandAction.
	 */
	private PageCanvas canvas;
	private ResultCallback keyHandler;
	private HeaderBar headerBar;
	private FooterBar footerBar;

	private OptionBox selectTypeForm;
	private AlertScreen messageForm;
	/**
	 * Created once, in the first showScanOverview; uploadScans adds every uploaded title to it,
	 * and the title field opens it through historyCommand.
	 */
	private Selectable historyField;
	private VirtualList symbianForm;
	private VirtualList permissionsForm;
	private VirtualList errorForm;
	private VirtualList helpForm;
	private VirtualList mainMenuForm;
	private VirtualList optionsForm;
	private EditField titleField;
	private ContactListScreen shareField;


	/**
	 * Created lazily in startCapture, and only when hasCamera is set; it gets its page index from
	 * photoDir's counter.
	 */
	protected GenericCamera camera;

	private ImageViewController preview;

	/**
	 * Result of detectPlatform, 0 or 3; on a first run a positive value brings up symbianForm, and
	 * only 3 makes downloadSymbianCommand open a URL.
	 */
	private int platformKind = 0;
	/**
	 * Gates every camera branch: the main-menu layout, the tutorial type and step numbers,
	 * photoDir scanning and capture.
	 */
	private boolean hasCamera = false;
	/**
	 * Reset and then set by each checkFileReadPermission call; it chooses the title, text and
	 * commands of permissionsForm.
	 */
	private boolean permissionDenied = false;
	// -2 until the first permission check
	private int permissionState = -2;

	/**
	 * Created and loaded in the first startApp, so it already exists when initApp reads the
	 * retired key and firstTime.
	 */
	private AppSettings config;

	private VirtualList settingsForm;
	/**
	 * These four edit fields are created only in debug mode; saveSettingsCommand checks each one
	 * for null before it reads it.
	 */
	private EditField serverField;
	private EditField baseUrlField;
	private EditField chunkSizeField;
	private EditField minChunkField;

	/**
	 * May first be created without a file manager by showPhotoGrid as a loading placeholder;
	 * startProgram then attaches the loader and file manager to it.
	 */
	private GalleryList galleryForm;
	private GalleryList removeImageForm;
	/**
	 * Created on the first showProgressForm; updateProgress and hideProgress do nothing while it
	 * is null.
	 */
	private InfoPanel progressForm;

	private UploadManager uploader;
	private ApiClient apiClient;

	protected FileManager fileSystem;

	private ThumbnailLoader thumbnailLoader;

	private QualityChecker focusChecker;

	private ContactImporter contactImporter;

	private FileScanner photoDir;

	private MenuBase optionsMenu;
	/**
	 * Ensures that showPhotoGrid calls loadInitialImages at most once after the file manager
	 * exists.
	 */
	private boolean gridInitialized = false;

	/**
	 * True until the tutorial is done; showMainMenu clears it and marks the tutorial done,
	 * tutorialCommand sets it again, and many branches use it to pick tutorial steps instead of
	 * normal screens.
	 */
	public boolean firstTime = false;
	/**
	 * Null until initPending runs; showPending shows a loading message while it is null, and
	 * hasPending and updateMenuCounts treat null as empty.
	 */
	private PendingUploadList outbox;
	private MessageStore alertStore;
	private MessageComponent alertsForm;
	private SplashScreen splash;
	private AlertScreen questionForm;
	private TutorialController tutorialHelper;

	private MenuCommands commandSet;
	/**
	 * Set by sendPending so that the next finishSelection keeps the gallery selection once instead
	 * of resetting it.
	 */
	private boolean sendingPending = false;

	/**
	 * True once the scan overview has been shown outside the tutorial; the gallery then offers
	 * continue commands instead of upload commands and drops its back command. showMainMenu clears
	 * it.
	 */
	private boolean showingOptions = false;
	/**
	 * True during the camera flow; it skips focus checks and makes addPageCommand capture again
	 * instead of opening the gallery.
	 */
	public boolean captureMode = false;
	/**
	 * Tells the first startApp, which does the full start-up, apart from later calls, which only
	 * restore the display after a pause.
	 */
	private boolean started = false;
	public String launchUrl = null;
	public String webUrl = null;

	/**
	 * Any non-null value of the FileConnection version property counts as support; the value
	 * itself is not inspected.
	 */
	private static boolean supportsFileConnection() {
		String msg = System.getProperty("microedition.io.file.FileConnection.version");
		if (msg == null) {
			return false;
		}
		return true;
	}

	/**
	 * Compares the platform string against a fixed list of model prefixes and returns 3 on the
	 * first match, otherwise 0.
	 */
	private static int detectPlatform() {
		String s = System.getProperty("microedition.platform");
		final String[] symbian = new String[] {
				"Nokia3250"
				,"Nokia5500"
				,"Nokia5700"
				,"Nokia6110"
				,"Nokia6120"
				,"Nokia6121"
				,"Nokia6124"
				,"Nokia6210"
				,"Nokia6220"
				,"Nokia6290"
				,"Nokia6620" 
				,"NokiaE50"
				,"NokiaE51"
				,"NokiaE65"
				,"NokiaE70"
				,"NokiaE90"
				,"NokiaN71"
				,"NokiaN73"
				,"NokiaN75" 
				,"NokiaN76"
				,"NokiaN77" 
				,"NokiaN78"
				,"NokiaN80"
				,"NokiaN81"
				,"NokiaN82"
				,"NokiaN91"
				,"NokiaN92"
				,"NokiaN93"
				,"NokiaN95"
				,"NokiaN96"
				,"Samsung/SGH-i520"
				,"SonyEricsson_JP7_240x320/JAVASDK"
		};

		// startsWith lets a platform string that has a slash and a firmware suffix after a listed
		// model still match that entry.
		for (int i = 0; i < symbian.length; ++i) {
			if (s.startsWith(symbian[i]))
				return 3;
		}
		return 0;
	}

	/**
	 * Maps the permission status to a boolean: only status 1 gives true, and only status 0 sets
	 * permissionDenied. Any other value leaves both false, just like -1.
	 */
	private boolean checkFileReadPermission() {
		boolean ok = false;

		permissionDenied = false;

		int status = checkPermission("javax.microedition.io.Connector.file.read");

		// Only the first check is recorded, so a later re-check from skipSymbianCommand does not
		// overwrite it; permissionsHelpCommand chooses its URL code from this first result.
		if (permissionState == -2) {
			permissionState = status;
		}

		// 1 = allowed, 0 = denied, -1 = user will be asked
		switch (status) {
		case 1:
			ok = true;
			break;

		case -1:
			ok = false;
			break;

		case 0:
			ok = false;
			permissionDenied = true;
			break;
		}
		return ok;
	}

	/**
	 * Stops the background workers that may exist; each one is checked for null because an exit
	 * can come before startProgram has created them.
	 */
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (this.uploader != null)
			this.uploader.stopRunning();

		if (this.galleryForm != null) {
			this.galleryForm.getImageLoader().shutdown();
			this.galleryForm.stopSpinner();
		}
		if (this.preview != null)
			this.preview.close();

		if (this.focusChecker != null)
			this.focusChecker.shutdown();

	}

	/**
	 * Saves no state; startApp's resume branch later restores the canvas.
	 */
	protected void pauseApp() {
		notifyPaused();
	}

	/**
	 * The first call only prepares start-up and shows the splash screen; a later call is a resume
	 * after pauseApp and just puts the canvas back and refreshes it.
	 */
	protected void startApp() {
		// If we're already running, we are being restarted. Return to where we
		// were.
		if (!started) {
			// Debug mode needs the descriptor property to be exactly "Debug"; a missing property
			// or any other value leaves it off.
			AppState.debugMode = ("Debug".equals(getAppProperty("Debug")));
			AppState.appVersion = getAppProperty("MIDlet-Version");
			splash = new SplashScreen(this);

			DebugLog.init(this);
			DebugLog.log("ST1: " + System.currentTimeMillis());

			DebugLog.log("Platform: " + System.getProperty("microedition.platform"));
			DebugLog.log("Locale: " + System.getProperty("microedition.locale"));
			DebugLog.log("Encoding: " + System.getProperty("microedition.encoding"));
			DebugLog.log("Hostname: " + System.getProperty("microedition.hostname"));
			DebugLog.log("SMSC: " + System.getProperty("wireless.messaging.sms.smsc"));
			DebugLog.log("MMSC: " + System.getProperty("wireless.messaging.mms.mmsc"));

			// Load initial settings.
			config = new AppSettings();
			// A failed load is only printed, so start-up goes on with whatever state the
			// AppSettings object has after the failure.
			try {
				config.loadSettings();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Decided here, before the splash, so that initApp's first-run checks and
			// startProgram's choice between tutorial and main menu both see it.
			firstTime = !config.isTutorialDone();
			DebugLog.debug("First Time? " + firstTime);

			started = true;
			splash.show();
		} else {
			//reset display
			Display display = Display.getDisplay(this);
			display.setCurrent(canvas);
			try {
				//return from preview
				Canvas curScreen = (Canvas) Display.getDisplay(this).getCurrent();
				// On the main menu the header is cleared again, as showMainMenu does; on any other
				// canvas screen a forced repaint redraws it after the resume.
				if (curScreen == canvas && canvas.getHome() == mainMenuForm && mainMenuForm != null) {
					canvas.setHeader((Screen)null);
				} else {
					curScreen.repaint();
					curScreen.serviceRepaints();
				}

			} catch (ClassCastException e1) {
				DebugLog.log("Error resuming app with a canvas");
			}

		}
	}

	/**
	 * Order matters here: Resources must be loaded before any Command is created because labels
	 * come from it. Commands must exist before any screen adds them, and fonts before optionsMenu
	 * uses italicFont. The canvas must exist before its width is read.
	 */
	protected final void initApp() {
		// Drops the splash reference so it can be collected once initialization takes over.
		splash = null;

		DebugLog.log("Loading Resources");
		Resources.load();

		// The commands themselves are kept in MenuCommands' static fields and compared by identity
		// in commandAction, so each one must be created exactly once before any screen adds it.
		commandSet = new MenuCommands();

		//add commands
		DebugLog.log("Initializing Commands");
		MenuCommands.cancelCommand = new Command(Resources.get("C_CANCEL"), Command.BACK, 0);
		MenuCommands.cancelStartCommand = new Command(Resources.get("C_CANCEL"), Command.BACK, 0);
		new Command(Resources.get("C_SEND"), Command.OK, 0);
		MenuCommands.deleteAllConfirmCommand = new Command(Resources.get("C_CONTINUE"), Command.OK, 0);
		MenuCommands.deleteConfirmCommand = new Command(Resources.get("C_CONTINUE"), Command.OK, 0);
		MenuCommands.deleteCancelCommand = new Command(Resources.get("C_CANCEL"), Command.CANCEL, 0);
		MenuCommands.outboxBackCommand = new Command(Resources.get("C_BACK"), Command.BACK, 20);
		MenuCommands.overviewBackCommand = new Command(Resources.get("C_BACK"), Command.BACK, 20);
		MenuCommands.deletePendingCommand = new Command(Resources.get("C_DELETE"), Command.ITEM, 1);
		MenuCommands.deleteAllPendingCommand = new Command(Resources.get("C_DELETE_ALL"), Command.ITEM, 2);
		MenuCommands.mainMenuCommand = new Command(Resources.get("C_MAIN_MENU"), Command.ITEM, 5);
		MenuCommands.noCommand = new Command(Resources.get("C_NO"), Command.BACK, 0);
		MenuCommands.yesCommand = new Command(Resources.get("C_YES"), Command.OK, 0);
		MenuCommands.galleryBackCommand = new Command(Resources.get("C_BACK"), Command.BACK, 20);
		MenuCommands.checkAlertsCommand = new Command(Resources.get("C_CHECK_ALERTS"), Command.OK, 0);
		MenuCommands.checkAlertsMenuCommand = new Command(Resources.get("C_CHECK_ALERTS"), Command.ITEM, 1);
		MenuCommands.deleteAlertCommand = new Command(Resources.get("C_DELETE"), Command.ITEM, 2);
		MenuCommands.deleteAllAlertsCommand = new Command(Resources.get("C_DELETE_ALL"), Command.ITEM, 3);
		new Command(Resources.get("C_SAVE"), Command.OK, 11);
		new Command(Resources.get("C_SAVE"), Command.OK, 11);
		MenuCommands.saveSettingsCommand = new Command(Resources.get("C_OK"), Command.OK, 0);
		MenuCommands.exitCancelCommand = new Command(Resources.get("C_CANCEL"), Command.CANCEL, 0);
		MenuCommands.uploadPendingCommand = new Command(Resources.get("C_UPLOAD"), Command.OK, 0);
		MenuCommands.uploadAllPendingCommand = new Command(Resources.get("C_UPLOAD_ALL"), Command.ITEM, 3);
		MenuCommands.deletePhotoConfirmCommand = new Command(Resources.get("C_CONTINUE"), Command.OK, 0);
		MenuCommands.buyMenuCommand = new Command(Resources.get("C_BUY_DALRITIA"), Command.ITEM, 15);
		MenuCommands.buyCommand = new Command(Resources.get("C_BUY_DALRITIA"), Command.OK, 0);
		MenuCommands.exitYesCommand = new Command(Resources.get("C_YES"), Command.OK, 0);
		MenuCommands.declineCommand = new Command(Resources.get("C_NO"), Command.BACK, 0);
		MenuCommands.uploadMenuCommand = new Command(Resources.get("C_UPLOAD"), Command.ITEM, 2);
		MenuCommands.deliverCommand = new Command(Resources.get("C_DELIVERY_MY"), Command.ITEM, 2);
		MenuCommands.uploadOptionsMenuCommand = new Command(Resources.get("C_UPLOAD"), Command.ITEM, 2);
		MenuCommands.continueCommand = new Command(Resources.get("C_CONTINUE"), Command.OK, 0);
		MenuCommands.uploadCommand = new Command(Resources.get("C_UPLOAD"), Command.OK, 0);
		MenuCommands.markCommand = new Command(Resources.get("C_MARK"), Command.OK, 0);
		MenuCommands.markAndUploadCommand = new Command(Resources.get("C_MARK_AND_UPLOAD"), Command.OK, 0);
		MenuCommands.sendScanCommand = new Command(Resources.get("C_UPLOAD"), Command.OK, 0);
		new Command(Resources.get("C_UPLOAD"), Command.OK, 0);
		MenuCommands.addPageCommand = new Command(Resources.get("C_ADD_PAGE"), Command.BACK, 1);
		MenuCommands.removePageCommand = new Command(Resources.get("C_REMOVE_PAGE"), Command.ITEM, 2);
		MenuCommands.fileTypeCommand = new Command(Resources.get("C_FILE_TYPE"), Command.ITEM, 3);
		MenuCommands.editBackCommand = new Command(Resources.get("C_BACK"), Command.BACK, 3);
		MenuCommands.removeImageCommand = new Command(Resources.get("C_REMOVE"), Command.ITEM, 1);
		MenuCommands.removeImageConfirmCommand = new Command(Resources.get("C_YES"), Command.OK, 0);
		MenuCommands.selectWhiteboardCommand = new Command(Resources.get("C_SELECT_WB"), Command.ITEM, 4);
		MenuCommands.selectDocumentCommand = new Command(Resources.get("C_SELECT_DOC"), Command.ITEM, 4);
		MenuCommands.selectPhotoCommand = new Command(Resources.get("C_SELECT_PHOTO"), Command.ITEM, 4);
		MenuCommands.selectNoteCommand = new Command(Resources.get("C_SELECT_NOTE"), Command.ITEM, 4);
		MenuCommands.selectBusinessCardCommand = new Command(Resources.get("C_SELECT_BC"), Command.ITEM, 4);
		new Command(Resources.get("C_SELECT"), Command.ITEM, 4);
		MenuCommands.unmarkCommand = new Command(Resources.get("C_UNMARK"), Command.ITEM, 4);
		MenuCommands.unmarkAllCommand = new Command(Resources.get("C_UNMARK_ALL"), Command.ITEM, 5);
		new Command(Resources.get("C_CAMERA"), Command.ITEM, 6);
		MenuCommands.selectZoomCommand = new Command(Resources.get("C_SELECT_ZOOM"), Command.ITEM, 7);
		MenuCommands.zoomCommand = new Command(Resources.get("C_ZOOM"), Command.ITEM, 7);
		MenuCommands.deletePhotoCommand = new Command(Resources.get("C_DELETE"), Command.ITEM, 8);
		MenuCommands.helpCommand = new Command(Resources.get("C_HELP"), Command.ITEM,14);
		MenuCommands.exitCommand = new Command(Resources.get("C_EXIT"), Command.ITEM,20);
		MenuCommands.historyCommand = new Command(Resources.get("C_HISTORY"), Command.ITEM,11);
		MenuCommands.debugCommand = new Command("Debug >", Command.ITEM,13);
		MenuCommands.transcodeCommand = new Command("Transcode", Command.ITEM,13);
		MenuCommands.testDecodeCommand = new Command("Test Decode", Command.ITEM,13);
		MenuCommands.settingsCommand = new Command(Resources.get("C_SETTINGS"), Command.ITEM,13);
		MenuCommands.resetAccountCommand = new Command("Reset Account", Command.ITEM,13);
		MenuCommands.resetGalleryCommand = new Command("Reset Gallery", Command.ITEM,13);
		MenuCommands.permissionsContinueCommand = new Command(Resources.get("C_CONTINUE"), Command.OK, 0);
		MenuCommands.exitBackCommand = new Command(Resources.get("C_EXIT"), Command.BACK, 0);
		MenuCommands.upgradeCommand = new Command(Resources.get("C_UPGRADE"), Command.OK, 0);
		MenuCommands.viewScanCommand = new Command(Resources.get("C_VIEW_SCAN"), Command.OK, 0);
		MenuCommands.launchWebsiteCommand = new Command(Resources.get("C_LAUNCH_WEBSITE_OK"), Command.OK, 0);
		MenuCommands.resetPasswordCommand = new Command(Resources.get("C_RESET_PASSWORD"), Command.OK, 0);
		MenuCommands.gatewayHelpCommand = new Command(Resources.get("C_WEB_HELP"), Command.CANCEL, 0);
		MenuCommands.permissionsHelpCommand = new Command(Resources.get("C_WEB_HELP"), Command.OK, 0);
		MenuCommands.apiHelpCommand = new Command(Resources.get("C_WEB_HELP"), Command.OK, 0);
		MenuCommands.downloadSymbianCommand = new Command(Resources.get("C_DOWNLOAD_SYMBIAN"), Command.BACK, 0);
		MenuCommands.skipSymbianCommand = new Command(Resources.get("C_SKIP_SYMBIAN_DL"), Command.OK, 0);
		MenuCommands.helpWhatCommand = new Command(Resources.get("T_HELP_WHAT_DOES_DALRITIA_DO"), Command.ITEM, 0);
		MenuCommands.tutorialCommand = new Command(Resources.get("C_TUTORIAL"), Command.ITEM, 0);
		MenuCommands.helpPermissionsCommand = new Command(Resources.get("T_HELP_PERMISSIONS"), Command.ITEM, 0);
		MenuCommands.helpTakePictureCommand = new Command(Resources.get("T_HELP_HOW_TO_TAKE_A_PIC"), Command.ITEM, 0);
		MenuCommands.helpSelectPictureCommand = new Command(Resources.get("T_HELP_HOW_TO_SELECT_A_PIC"), Command.ITEM, 0);
		MenuCommands.helpSubjectCommand = new Command(Resources.get("T_HELP_ENTER_SUBJECT"), Command.ITEM, 0);
		MenuCommands.helpShareCommand = new Command(Resources.get("T_HELP_SHARE"), Command.ITEM, 0);
		MenuCommands.helpSendPictureCommand = new Command(Resources.get("T_HELP_HOW_TO_SEND_A_PIC"), Command.ITEM, 0);
		MenuCommands.helpViewScansCommand = new Command(Resources.get("T_HELP_VIEWING_YOUR_SCANS"), Command.ITEM, 0);
		MenuCommands.helpAccountCommand = new Command(Resources.get("T_HELP_USERNAME_PASSWORD"), Command.ITEM, 0);
		MenuCommands.helpMessagesCommand = new Command(Resources.get("T_HELP_MESSAGES"), Command.ITEM, 0);
		MenuCommands.helpBuyCommand = new Command(Resources.get("T_HELP_BUY"), Command.ITEM, 0);
		MenuCommands.aboutCommand = new Command(Resources.get("T_ABOUT"), Command.ITEM, 0);
		MenuCommands.cameraCommand = new Command(Resources.get("C_CAMERA"), Command.ITEM, 0);
		MenuCommands.photosCommand = new Command(Resources.get("C_PHOTOS"), Command.ITEM, 0);
		MenuCommands.viewScansCommand = new Command(Resources.get("C_MAIN_VIEW_SCANS"), Command.ITEM, 0);
		MenuCommands.alertsCommand = new Command(Resources.get("C_MAIN_ALERTS"), Command.ITEM, 0);
		MenuCommands.outboxCommand = new Command(Resources.get("C_MAIN_OUTBOX"), Command.ITEM, 0);
		MenuCommands.homeCommand = new Command(Resources.get("C_HOME"), Command.BACK, 10);
		MenuCommands.backCommand = new Command(Resources.get("C_BACK"), Command.BACK, 10);
		MenuCommands.closeCommand = new Command(Resources.get("C_CLOSE"), Command.BACK, 0);
		MenuCommands.closeMessageCommand = new Command(Resources.get("C_CLOSE"), Command.BACK, 0);
		MenuCommands.viewAlertScanCommand = new Command(Resources.get("C_VIEW_SCAN"), Command.OK, 0);
		MenuCommands.viewAlertCommand = new Command(Resources.get("C_VIEW"), Command.OK, 0);
		MenuCommands.downloadCommand = new Command(Resources.get("C_DOWNLOAD"), Command.OK, 0);
		MenuCommands.addContactCommand = new Command(Resources.get("C_ADD_CONTACT"), Command.OK, 0);
		new Command(Resources.get("C_DELETE"), Command.ITEM, 20);
		MenuCommands.logCommand = new Command(Resources.get("C_LOG"), Command.ITEM, 13);
		MenuCommands.helpBackCommand =new Command(Resources.get("C_BACK"), Command.BACK, 0);
		MenuCommands.okCommand = new Command(Resources.get("C_OK"), Command.OK, 0);
		MenuCommands.focusBackCommand = new Command(Resources.get("C_BACK"), Command.CANCEL, 0);
		MenuCommands.skipCommand = new Command(Resources.get("C_SKIP"), Command.OK, 0);
		MenuCommands.focusUploadCommand = new Command(Resources.get("C_UPLOAD"), Command.OK, 0);
		MenuCommands.questionBackCommand = new Command(Resources.get("C_BACK"), Command.BACK, 0);

		// documents are handled as notes
		MenuCommands.selectDocumentCommand = MenuCommands.selectNoteCommand;

		//fonts
		AppUtils.bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		// Fonts are kept in static AppUtils fields so that all widgets share them; each must be
		// set before a widget that uses it, such as optionsMenu below, is built.
		AppUtils.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED,
				Font.SIZE_MEDIUM);
		AppUtils.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		AppUtils.captionFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
		AppUtils.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
		AppUtils.headingFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		AppUtils.monoFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		AppUtils.italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		AppUtils.footerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The canvas is created only after the fonts and commands; its width sizes the bar images
		// right after.
		canvas = new PageCanvas(this);

		DebugLog.log("doubleBuffered: " + canvas.isDoubleBuffered());

		// The header and footer bar images are scaled to the canvas width, so this must run before
		// headerBar and footerBar are created.
		GraphicsUtil.loadBarImages(canvas.getWidth());
		headerBar = new HeaderBar("");
		footerBar = new FooterBar();

		// The options menu is set as the canvas overlay with its own font and colours; headerBar,
		// footerBar and keyHandler are attached to the same canvas.
		optionsMenu = new MenuScreen();
		optionsMenu.setFont(AppUtils.italicFont);
		optionsMenu.setBorderColor(0xBBBBBB);
		optionsMenu.setTextColor(0x467F);
		optionsMenu.setBackgroundColor(0x6F82A2);
		canvas.setFooter(footerBar);
		canvas.setHeader(headerBar);
		canvas.setOverlay(optionsMenu);
		keyHandler = new KeyHandler(this);
		canvas.setInputHandler(keyHandler);

		DebugLog.log("TS has Camera:" + System.currentTimeMillis());

		hasCamera = false;

		// Focus checking stays on only if it was already enabled and the platform string starts
		// with one particular vendor prefix.
		AppState.focusCheckEnabled = (AppState.focusCheckEnabled && (System.getProperty("microedition.platform").startsWith("SonyEricsson")));
		platformKind = MainMIDlet.detectPlatform();

		// Created before the retired-key check because the UploadManager built in either branch
		// needs it.
		apiClient = new ApiClient(this);

		//Advise upgrade for API key change
		if ("RETIRED_APP_KEY_PLACEHOLDER".equals(config.getRetiredAppKey())) {
			// When the stored retired key equals the fixed marker, only the canvas and an upload
			// manager are set up and the normal start-up gates and startProgram are skipped
			// entirely.
			Display display = Display.getDisplay(this);
			display.setCurrent(canvas);
			uploader = new UploadManager(this, apiClient);
			uploader.startProcessing();
			return;
		} else {
			// Any other non-empty stored key is cleared, so later launches find it empty.
			if (config.getRetiredAppKey() != null && config.getRetiredAppKey().length() > 0) {
				config.setRetiredAppKey("");
			}
		}

		// Builds the settings form early so that the debug fields exist before any settings
		// command; it is added to the canvas only when settingsCommand runs.
		showSettingsForm();
		DebugLog.log("TS sprog cond:" + System.currentTimeMillis());

		// The start-up gates run in order: a first-run notice on listed platforms, then
		// FileConnection support, then file-read permission; each form offers a command that
		// resumes the chain, and only passing all of them reaches startProgram here.
		if ((platformKind > 0) && (firstTime)) {
			Display display=Display.getDisplay(this);
			display.setCurrent(canvas);
			showSymbian();
		} else if(!supportsFileConnection()) {
			Display display=Display.getDisplay(this);
			display.setCurrent(canvas);
			showApiError();
		} else if (!checkFileReadPermission()) {
			Display display=Display.getDisplay(this);
			display.setCurrent(canvas);
			showPermissionsForm();
		} else {
			startProgram();
		}
	}

	/**
	 * Built once and reused afterwards; making it home keeps it as the current screen until skip
	 * or download is chosen.
	 */
	private void showSymbian() {
		if (symbianForm == null) {
			symbianForm = new VirtualList();
			symbianForm.setTitle(Resources.get("T_SYMBIAN"));
			symbianForm.setScrollMode(VirtualList.defaultScrollMode);

			LabelledText labeledIssue = new LabelledText("",
					Resources.get("I_SYMBIAN"));
			symbianForm.addItem(labeledIssue);
			symbianForm.addCommand(MenuCommands.skipSymbianCommand);
			symbianForm.addCommand(MenuCommands.downloadSymbianCommand);

			symbianForm.setCommandListener(this);
			canvas.addItem(symbianForm, true);

		} else {
			canvas.showItem(symbianForm);
		}
		headerBar.setHighlighted(true);
		canvas.setHome(symbianForm);
	}

	/**
	 * The file-system set-up runs only while fileSystem is null, so a repeated call does not
	 * create a second scanner; the alert store, however, is created and reloaded on every call.
	 */
	private void startProgram() {
		DebugLog.debug("startProgram()");

		if (uploader == null) {
			uploader = new UploadManager(this, apiClient);
		}

		if (this.fileSystem == null) {
			DebugLog.debug("initFileSystem()");
			// initDirectories creates fileSystem, thumbnailLoader and focusChecker as a side
			// effect, and the block below relies on all three.
			String[] directories = initDirectories();

			if (fileSystem != null) {
				// galleryForm may already exist as the placeholder from showPhotoGrid; attach then
				// gives it the loader and file manager instead of building a new gallery.
				if (galleryForm == null) {
					galleryForm = new GalleryList(this.thumbnailLoader, this.fileSystem);
					canvas.addItem(galleryForm, false);
				} else {
					galleryForm.attach(this.thumbnailLoader, this.fileSystem);
				}
				// The gallery is registered before focusChecker starts, so that it receives
				// quality results from the first check on.
				this.focusChecker.addListener(galleryForm);
				this.galleryForm.setItems(fileSystem.getFiles());
				this.thumbnailLoader.start();
				this.focusChecker.start();
			}

			// Directory scanning is handed to InitThread so the list of paths is processed outside
			// this call.
			new InitThread(this, directories, this).start();
		}
		// A fresh store is loaded from storage and then given to the header, so the header
		// reflects the current alert data.
		alertStore = new MessageStore();
		alertStore.loadMessages();
		alertStore.loadSyncData();
		if (this.headerBar != null) {
			this.headerBar.setAlertStore(alertStore);
		}

		// A first run enters the tutorial through the same command path the help menu uses;
		// otherwise the main menu is shown.
		if (firstTime) {
			DebugLog.debug("Starting Tutorial.");
			commandAction(MenuCommands.tutorialCommand, canvas);
		} else {
			showMainMenu();
		}

		// Created last, so getContactImporter returns null until startProgram has run.
		this.contactImporter = new ContactImporter();
	}

	private String[] initDirectories() {
		DebugLog.log("initDirectories()");

		fileSystem = new FileManager(this);
		thumbnailLoader = new ThumbnailLoader(this, fileSystem);
		focusChecker = new QualityChecker(this, fileSystem);

		if (hasCamera) {
			photoDir = new FileScanner();
			photoDir.setListener(fileSystem);
		}

		// Reads the property again inside a try block, so an exception from getProperty counts as
		// no support and the array is returned empty.
		boolean supportsFileConnection = false;
		try {
			supportsFileConnection = (System
					.getProperty("microedition.io.file.FileConnection.version") != null);
		} catch (Exception e) {
			supportsFileConnection = false;
		}

		// Fixed capacity of 20; further roots are still counted in the loop below but dropped by
		// the r < view.length test.
		final String[] view = new String[20];

		// check if file connections are supported
		if (supportsFileConnection) {
			if (hasCamera) {
				String cameraDir = config.getSaveLocation();
				//Start load
				if (cameraDir != null) {
					photoDir.setFolder(cameraDir);
					photoDir.scanFolder(cameraDir, 0L);
				}
			}

			DebugLog.log("Photo Dir:" + System.getProperty("fileconn.dir.photos"));
			DebugLog.log("Memcard:" + System.getProperty("fileconn.dir.memorycard"));

			// Only platforms whose name contains this vendor string try the dedicated photo and
			// memory-card properties; failures are ignored and leave the slots null.
			if (System.getProperty("microedition.platform").indexOf("Nokia") >= 0) {
				// Try to access the Nokia Directories
				DebugLog.debug("It's a Nokia!");
				try {
					view[0] = System
					.getProperty("fileconn.dir.photos");
					DebugLog.log("Path0: " + view[0]);
				} catch (Exception ignored) {
					// Do nothing
				}
				try {
					view[1] = System.getProperty("fileconn.dir.memorycard");
					DebugLog.log("Path1:" + view[1]);
				} catch (Exception ignored) {
					// Do nothing
				}
			}

			// The whole-file-system scan also runs when the vendor property returned an empty
			// string; roots then overwrite the slots from index 0 on.
			if (view[0] == null || view[0].equals("")) {
				DebugLog.log("Scanning whole FS");
				Enumeration e = FileManager.listRoots();
				// With no root listing, the array goes back as it is, possibly with a memory-card
				// path still in slot 1.
				if (e == null) {
					return view;
				}
				String n;
				int r = 0;
				while (e.hasMoreElements()) {
					n = (String)e.nextElement();
					DebugLog.log("Found root: " + n);
					if (r < view.length) {
						view[r] = "file:///"+n;
					}
					r++;
				}
			}
		}
		return view;

	}

	public final MessageStore getAlertStore() {
		return alertStore;
	}

	/**
	 * Builds the help list once from TextItems tied to the help commands; while it is home,
	 * commandAction's help branch turns each command into a showMessage call.
	 */
	public final void showHelp() {
		canvas.setHeader(headerBar);
		if (helpForm == null) {
			helpForm = new VirtualList();
			canvas.setHeader(headerBar);
			helpForm.setTitle(Resources.get("T_HELP"));
			helpForm.setScrollMode(VirtualList.defaultScrollMode);
			TextItem helpItem = new TextItem(MenuCommands.helpWhatCommand);
			helpForm.addItem(helpItem);

			helpItem = new TextItem(MenuCommands.tutorialCommand);
			helpForm.addItem(helpItem);

			helpItem = new TextItem(MenuCommands.helpPermissionsCommand);
			helpForm.addItem(helpItem);

			helpItem = new TextItem(MenuCommands.helpTakePictureCommand);
			helpForm.addItem(helpItem);

			helpItem = new TextItem(MenuCommands.helpSelectPictureCommand);
			helpForm.addItem(helpItem);

			helpItem = new TextItem(MenuCommands.helpSubjectCommand);
			helpForm.addItem(helpItem);

			helpItem = new TextItem(MenuCommands.helpShareCommand);
			helpForm.addItem(helpItem);

			helpItem = new TextItem(MenuCommands.helpSendPictureCommand);
			helpForm.addItem(helpItem);
			helpItem = new TextItem(MenuCommands.helpViewScansCommand);
			helpForm.addItem(helpItem);

			helpItem = new TextItem(MenuCommands.helpAccountCommand);
			helpForm.addItem(helpItem);

			helpItem = new TextItem(MenuCommands.helpMessagesCommand);
			helpForm.addItem(helpItem);

			helpItem = new TextItem(MenuCommands.helpBuyCommand);
			helpForm.addItem(helpItem);

			helpItem = new TextItem(MenuCommands.aboutCommand);
			helpForm.addItem(helpItem);

			helpForm.addCommand(MenuCommands.helpBackCommand);
			helpForm.setCommandListener(this);
			canvas.addItem(helpForm, true);
			canvas.setHome(helpForm);
		} else {
			canvas.showItem(helpForm);
			canvas.setHome(helpForm);
		}
	}

	/**
	 * Returns the application to its neutral state: capture and options flags off, gallery
	 * selection and scan type reset, the overview cleared, and no header. The menu is built once
	 * and reused afterwards.
	 */
	public final void showMainMenu() {
		DebugLog.debug("showMainMenuForm()");

		this.captureMode = false;
		this.showingOptions = false;
		if (this.fileSystem != null) {
			this.fileSystem.reset(false);
			this.fileSystem.setScanType(0);
		}

		this.resetSelection();
		if (optionsForm != null)
			optionsForm.reset();

		this.canvas.setHeader((Screen)null);

		if (this.mainMenuForm == null) {
			Image wallpaper = null;
			try {
				// A missing background image is only printed, and the menu is built without a
				// wallpaper.
				wallpaper = Image.createImage("/bg_gradient.png");
			} catch (IOException e) {
				e.printStackTrace();
			}

			mainMenuForm = new VirtualList();
			mainMenuForm.setTitle(Resources.get("T_MAIN_MENU"));
			mainMenuForm.setBackground(wallpaper);
			mainMenuForm.setScrollMode(VirtualList.defaultScrollMode);

			Image cameraIcon = null;
			Image photosIcon = null;
			Image viewScansIcon = null;
			Image alertsIcon = null;
			Image outboxIcon = null;
			try {
				if (hasCamera) {
					cameraIcon = Image.createImage("/mainCameraIcon.png");
				}

				photosIcon = Image.createImage("/mainPhotosIcon.png");
				viewScansIcon = Image.createImage("/mainViewScansIcon.png");
				alertsIcon = Image.createImage("/mainAlertsIcon.png");
				// Any failure while loading icons leaves the remaining icons null; the buttons are
				// still created with those null images.
				outboxIcon = Image.createImage("/mainOutboxIcon.png");

			} catch (Exception e) {
			}
			// The four button rows share the content height less 60 and a further 10 of margins;
			// for example, a content height of 270 leaves 200, so each row gets 50.
			int h = this.canvas.getContentHeight() - 60;

			// The margins
			h -= 10;

			if (hasCamera) {
				cameraItems = new ImageButtonBar();
				cameraItems.addItem( MenuCommands.cameraCommand, cameraIcon);
				cameraItems.addItem( MenuCommands.photosCommand, photosIcon);
			} else {
				photosItem = new MenuButton(photosIcon, MenuCommands.photosCommand);	
			}
			viewScansItem = new MenuButton(viewScansIcon, MenuCommands.viewScansCommand);	
			alertsItem = new MenuButton(alertsIcon, MenuCommands.alertsCommand);
			outboxItem = new MenuButton(outboxIcon, MenuCommands.outboxCommand);
			alertsItem.setShowCount(true);
			outboxItem.setShowCount(true);
			// Every button gets the widest preferred width as its minimum, so the column lines up
			// whatever its label lengths.
			int m = Math.max(viewScansItem.getPreferredWidth(),
					alertsItem.getPreferredWidth());
			m = Math.max(m, outboxItem.getPreferredWidth());
			if (photosItem != null) {
				m = Math.max(m, photosItem.getPreferredWidth());
				photosItem.setMinWidth(m);
			}
			viewScansItem.setMinWidth(m);
			alertsItem.setMinWidth(m);
			outboxItem.setMinWidth(m);

			mainMenuForm.addItem(new LabelItem(Resources.get("T_CREATE_A_NEW_SCAN")));
			if (hasCamera) {
				mainMenuForm.addItem(cameraItems);
			} else {
				mainMenuForm.addItem(photosItem);
			}

			mainMenuForm.addItem(new SeparatorItem());
			mainMenuForm.addItem(new LabelItem(Resources.get("T_MENU")));

			mainMenuForm.addItem(viewScansItem);
			mainMenuForm.addItem(alertsItem);
			mainMenuForm.addItem(outboxItem);

			if (hasCamera) {
				cameraItems.setHeight(h/4);
			} else {
				photosItem.setRowHeight(h/4);
			}
			viewScansItem.setRowHeight(h/4);
			alertsItem.setRowHeight(h/4);
			outboxItem.setRowHeight(h/4);

			mainMenuForm.selectNext();

			mainMenuForm.setCommandListener(this);
			mainMenuForm.addCommand(MenuCommands.helpCommand);
			mainMenuForm.addCommand(MenuCommands.exitCommand);
			// Commands for the log, settings, resets and test decoding are added only in debug
			// mode.
			if (AppState.debugMode) {
				mainMenuForm.addCommand(MenuCommands.debugCommand);
				mainMenuForm.addCommand(MenuCommands.settingsCommand);
				mainMenuForm.addCommand(MenuCommands.logCommand);
				mainMenuForm.addCommand(MenuCommands.resetAccountCommand);
				mainMenuForm.addCommand(MenuCommands.resetGalleryCommand);
				mainMenuForm.addCommand(MenuCommands.testDecodeCommand);
			}
			mainMenuForm.addCommand(MenuCommands.buyMenuCommand);
			canvas.addItem(mainMenuForm, true);

			canvas.setHome(mainMenuForm);
		} else {
			canvas.showItem(mainMenuForm);
			canvas.setHome(mainMenuForm);
		}
		// The alert and outbox counts are refreshed each time the menu is shown, because they
		// change while other screens are in use.
		updateMenuCounts();

		// The first visit to the main menu ends the first-run state for good by marking the
		// tutorial done in the settings.
		if (this.firstTime) {
			this.firstTime = false;
			this.config.markTutorialDone();
		}
		Display display=Display.getDisplay(this);
		display.setCurrent(canvas);
	}

	/**
	 * Built once; the store's change listener is set only then, so later store changes keep
	 * reaching this same component.
	 */
	private void showAlerts() {
		canvas.setHeader(headerBar);
		if (alertsForm == null) {
			this.alertsForm = new MessageComponent(this, this.fileSystem, this.thumbnailLoader, alertStore);
			alertsForm.setTitle(Resources.get("T_ALERTS"));
			alertsForm.setCommandListener(this);
			alertStore.setChangeListener(this.alertsForm);
			canvas.addItem(alertsForm, true);
		}
		alertsForm.updateCommands();

		alertsForm.show();
		canvas.setHome(alertsForm);
	}

	/**
	 * Built once with an exit command and a web-help command; the highlighted header marks it as
	 * an error state.
	 */
	private void showApiError() {
		if (errorForm == null) {
			errorForm = new VirtualList();
			errorForm.setTitle(Resources.get("T_ERROR"));

			LabelledText labeledIssue = new LabelledText(Resources.get("T_API_ERROR"),
					Resources.get("I_API_ERROR"));
			errorForm.addItem(labeledIssue);
			errorForm.addCommand(MenuCommands.exitBackCommand);
			errorForm.addCommand(MenuCommands.apiHelpCommand);
			errorForm.setCommandListener(this);
			errorForm.setScrollMode(VirtualList.defaultScrollMode);
			canvas.addItem(errorForm, true);
		} else {
			canvas.showItem(errorForm);
		}
		headerBar.setHighlighted(true);
	}

	/**
	 * Built once, so its title, text and commands stay as permissionDenied chose them on the first
	 * call: Continue when the user can still be asked, web help when access was denied.
	 */
	private void showPermissionsForm() {
		if (permissionsForm == null) {
			permissionsForm = new VirtualList();
			permissionsForm.setScrollMode(VirtualList.defaultScrollMode);

			LabelledText labeledIssue = null;

			if (permissionDenied) {
				permissionsForm.setTitle(Resources.get("T_PERMISSIONS_DENIED"));
				labeledIssue = new LabelledText(
						Resources.get("T_PERMISSIONS_DENIED_LABEL"),
						Resources.get("IE_PERMISSIONS_DENIED_BODY"));
			} else {
				permissionsForm.setTitle(Resources.get("T_PERMISSIONS"));
				labeledIssue = new LabelledText(
						Resources.get("T_PERMISSIONS_LABEL"),
						Resources.get("IE_PERMISSIONS_BODY"));
			}
			permissionsForm.addItem(labeledIssue);

			if (!permissionDenied) {
				permissionsForm.addCommand(MenuCommands.permissionsContinueCommand);
			} else {
				permissionsForm.addCommand(MenuCommands.permissionsHelpCommand);
			}
			permissionsForm.addCommand(MenuCommands.exitBackCommand);

			permissionsForm.setCommandListener(this);
			canvas.addItem(permissionsForm, true);
		} else {
			canvas.showItem(permissionsForm);
		}
		headerBar.setHighlighted(true);
		canvas.setHome(permissionsForm);
	}

	/**
	 * The form and its debug fields are built once; the commands are reset and the debug fields
	 * refilled from the current static values on every call, so the form always shows the live
	 * settings.
	 */
	private void showSettingsForm() {
		if (settingsForm == null) {

			if (AppState.debugMode) {
				this.serverField = new EditField("Server Name", "");
				this.baseUrlField = new EditField("Base URL", "");
				this.chunkSizeField = new EditField("Chunk Size", "");
				this.minChunkField = new EditField("Min Chunk Size", "");

			}

			// Interface layout
			settingsForm = new VirtualList();
			settingsForm.setTitle(Resources.get("T_SETTINGS"));
			settingsForm.setScrollMode(VirtualList.defaultScrollMode);

			if (AppState.debugMode) {
				settingsForm.addItem(serverField);
				settingsForm.addItem(baseUrlField);
				settingsForm.addItem(chunkSizeField);
				settingsForm.addItem(minChunkField);
			}

			settingsForm.setCommandListener(this);
		}
		settingsForm.clearCommands();
		settingsForm.addCommand(MenuCommands.saveSettingsCommand);
		settingsForm.addCommand(MenuCommands.cancelCommand);
		settingsForm.setTitle(Resources.get("T_SETTINGS"));

		if (AppState.debugMode) {
			serverField.setText(AppSettings.apiHost);
			baseUrlField.setText(AppSettings.baseUrl);
			chunkSizeField.setText(UploadManager.getChunkSize()+"");
			minChunkField.setText(UploadManager.getMinChunkSize()+"");
		}

	}

	/**
	 * Dispatches by identity against the shared Command objects, and the first matching branch
	 * wins. While helpForm is home, any command not matched above the help branch, other than
	 * helpBackCommand, lands in that branch, so the branches below it are not reached then.
	 */
	public void commandAction(Command cmd, Displayable s) {
		DebugLog.log("MainMIDlet commandAction: " + cmd.getLabel());

		if (cmd == MenuCommands.selectDocumentCommand //note
				|| cmd == MenuCommands.selectWhiteboardCommand //whiteboard
				|| cmd == MenuCommands.selectBusinessCardCommand //business
				|| cmd == MenuCommands.selectPhotoCommand) { //photo
			// Scan type codes, as FileManager keeps them: 0 = not chosen, 1 = note
			// or document, 2 = whiteboard, 3 = business card, 4 = photo.
			int type = 0;
			// Maps the chosen option to the scan type codes listed above; because
			// selectDocumentCommand is the same object as selectNoteCommand, choosing Note gives
			// type 1.
			if (cmd == MenuCommands.selectDocumentCommand) {
				type = 1;
			} else if (cmd == MenuCommands.selectWhiteboardCommand) {
				type = 2;
			} else if (cmd == MenuCommands.selectBusinessCardCommand) {
				type = 3;
			} else if (cmd == MenuCommands.selectPhotoCommand) {
				type = 4;
			}

			// fax recipients only accept notes
			if (((type == 3) 
					|| (type == 2)
					|| (type == 4))
					&& (shareField != null) && (shareField.hasFaxContact())) {
				// Only business card, whiteboard and photo types are blocked, and only after the
				// overview has created shareField and a fax contact was added to it.
				showErrorText(Resources.get("E_FAX_NOTES_ONLY"));
				return;
			}

			//test image size
			if (!setScanType(type)) {
				// A choice made from the canvas reports the size error in a message box; a choice
				// made elsewhere, which is the camera screen, asks there whether to retake the
				// picture or pick another type.
				if (s == canvas) {
					//display error in message box
					showErrorText(minSizeMessage(type));
				} else {
					camera.showQuestionMessage(Resources.get("T_ERROR"), minSizeMessage(type),
							GenericCamera.retakeCommand, GenericCamera.pickTypeCommand);
				}

				return;
			}
			// True when the type was changed from the overview itself, in which case the focus
			// check is skipped and the flow goes straight back to the overview.
			boolean returnHome = ((canvas == s)
					&& (canvas.getHome() == optionsForm));
			// Runs a focus check only when it is enabled, the command did not come from the
			// overview, there is no camera flow, at least one image is selected and the type is
			// not photo (4).
			if (AppState.focusCheckEnabled && !returnHome && !captureMode && 
					(fileSystem.getSelectedCount() > 0)
					&& (fileSystem.getScanType() != 4)) {
				DebugLog.debug("Checking focus scores1");
				this.focusChecker.evaluateQuality();
			} else {
				returnToOverview();
			}
		} else if ((cmd == MenuCommands.unmarkCommand)) {
			// Passing false unmarks the image under the gallery cursor.
			selectCurrentImage(false);
		} else if (cmd == MenuCommands.unmarkAllCommand) {
			this.fileSystem.reset(false);
			this.galleryForm.refreshScreen();
		} else if (cmd == MenuCommands.markCommand) {
			// During the tutorial a successful mark moves straight on to the upload flow, so the
			// user does not have to choose upload.
			boolean selected = selectCurrentImage(true);
			if (selected && firstTime) {
				commandAction(MenuCommands.uploadMenuCommand, s);
			}
		} else if (cmd == MenuCommands.cancelStartCommand) {
			DebugLog.log("Canceling start");
			this.uploader.cancel();
		} else if (cmd == MenuCommands.homeCommand || cmd == MenuCommands.outboxBackCommand) {
			showMainMenu();
		} else if (cmd == MenuCommands.photosCommand) {
			showPhotoGrid();
		} else if (cmd == MenuCommands.alertsCommand) {
			// With no stored alerts a question is shown that offers checking for new ones instead
			// of an empty list.
			if (alertStore.getMessages().size() <= 0) {
				showQuestion(Resources.get("T_ALERTS"), Resources.get("E_NO_ALERTS"), MenuCommands.checkAlertsCommand, MenuCommands.closeMessageCommand);
			} else {
				showAlerts();
			}
		} else if (cmd == MenuCommands.outboxCommand) {
			showPending();

		} else if (cmd == MenuCommands.cameraCommand) {
			canvas.setHeader(headerBar);
			this.captureMode =true;
			startCapture(true, false, null);
		} else if (cmd == MenuCommands.tutorialCommand) {
			// The tutorial controller is created once; the camera version has 5 steps and the
			// other has 4, and those step numbers are used again by the send and overview
			// branches.
			if (tutorialHelper == null) {
				if (hasCamera) {
					this.captureMode =true;
					tutorialHelper = new CameraTutorialController(this, firstTime);
					tutorialHelper.setStepCount(5);
				} else {
					tutorialHelper = new TutorialController(this, firstTime);
					tutorialHelper.setStepCount(4);
				}
				tutorialHelper.setCanvas(canvas);
			}
			// Forcing firstTime keeps the branches below following tutorial steps even when the
			// tutorial is started again from help.
			this.firstTime =true;
			tutorialHelper.showStep(0);
		} else if (cmd == MenuCommands.permissionsContinueCommand) {
			LoaderThread loader = new LoaderThread(this);
			loader.start();
		} else if (cmd == MenuCommands.selectZoomCommand || cmd == MenuCommands.zoomCommand) {
			// Zoom does nothing in an empty gallery; the preview controller is reused across
			// calls.
			if (fileSystem.getFileCount() > 0) {
				ScanItem item = fileSystem.getFile(galleryForm.getSelectedIndex());
				if (preview == null) {
					preview = new ImageViewController(this);
				}
				preview.setImage(item);
				preview.show();
			}
		} else if (cmd == MenuCommands.exitCommand || cmd == MenuCommands.exitCancelCommand
				|| cmd == MenuCommands.exitYesCommand || cmd == MenuCommands.exitBackCommand) {
			// With the outbox showing, every exit command goes back to the main menu instead of
			// ending the app.
			if (canvas.getCurrent() == outbox) {
				showMainMenu();
			} else {
				exitApp();
			}
		} else if (cmd == MenuCommands.uploadMenuCommand || cmd == MenuCommands.uploadCommand 
				|| cmd == MenuCommands.uploadOptionsMenuCommand || cmd == MenuCommands.continueCommand
				|| cmd == MenuCommands.markAndUploadCommand) {
			// Mark-and-upload marks the current image first; a refused mark, because of the limit
			// or a too small image, stops the upload.
			if (cmd == MenuCommands.markAndUploadCommand) {   
				if (!this.selectCurrentImage(true)) {
					return;
				}
			}
			boolean canSend = false;

			// Upload needs between 1 and 10 selected images: an empty gallery returns silently,
			// while 0 selected, or for example 11 selected, shows the matching error.
			if (fileSystem.getFileCount() == 0 ) {
				canSend = false;
			} else if (fileSystem.getSelectedCount() == 0) {
				canSend = false;
				showErrorText(Resources.get("E_NO_FILES_SELECTED"));
			} else if (fileSystem.getSelectedCount() > 10) {
				canSend = false;
				showErrorText(Resources.get("E_TOO_MANY_FILES_SELECTED"));
			} else {
				canSend = true;
			}
			if (!canSend) {
				return;
			}
			// Without a scan type the type must be chosen first, through tutorial step 2 on a
			// first run and through the type picker otherwise.
			if (fileSystem.getScanType() == 0) {
				//cancel sending. File type is not set
				DebugLog.log("Done editing, with no scan type!");
				if (firstTime) {
					tutorialHelper.showStep(2);
				} else {
					showScanTypePicker();
				}
			} else if (!AppState.focusCheckEnabled || captureMode 
					|| (fileSystem.getScanType() == 4)) {
				showScanOverview();
			} else {
				//prepare review page
				DebugLog.debug("Checking focus scores");
				this.focusChecker.evaluateQuality();
			}
		} else if (cmd == MenuCommands.sendScanCommand) {
			// During the tutorial, sending goes to its final step (5 with a camera, 4 without)
			// instead of delivering.
			if (firstTime) {
				if (hasCamera) {
					tutorialHelper.showStep(5);
				} else {
					tutorialHelper.showStep(4);
				}
			} else {
				commandAction(MenuCommands.deliverCommand, s);
			}
		} else if (cmd == MenuCommands.deletePendingCommand) {
			showQuestion(Resources.get("T_REMOVE_PENDING"), Resources.get("I_REMOVE_PENDING"), MenuCommands.deleteConfirmCommand, MenuCommands.deleteCancelCommand);
		} else if (cmd == MenuCommands.deleteAllPendingCommand) {
			showQuestion(Resources.get("T_REMOVE_PENDING"), Resources.get("I_REMOVE_ALL_PENDING"), MenuCommands.deleteAllConfirmCommand, MenuCommands.deleteCancelCommand);
		} else if ((cmd == MenuCommands.galleryBackCommand) || (cmd == MenuCommands.yesCommand)) {
			showMainMenu();
		} else if (cmd == MenuCommands.mainMenuCommand) {
			showQuestion(Resources.get("T_CANCEL_TO_MAIN"), Resources.get("S_CANCEL_TO_MAIN"), MenuCommands.yesCommand, MenuCommands.noCommand);
		} else if (cmd == MenuCommands.deleteCancelCommand) {
			// Declining the delete goes back to the outbox list.
			canvas.showItem(this.outbox);
		} else if (cmd == MenuCommands.deleteConfirmCommand) {
			DebugLog.debug("Removing pending upload");
			// Removes the outbox entry under the cursor and falls back to the main menu once
			// nothing is left.
			this.outbox.removeCurrent();
			canvas.showItem(this.outbox);
			if (this.outbox.isEmpty()) {
				showMainMenu();
			} 
		} else if (cmd == MenuCommands.deleteAllConfirmCommand) {
			DebugLog.debug("Deleting all outbox items");
			this.outbox.removeAll();
			showMainMenu();
		} else if (cmd == MenuCommands.deliverCommand) {
			InfoFormThread logic = new InfoFormThread(this);
			logic.start();

		} else if (cmd == MenuCommands.deletePhotoConfirmCommand) {
			// The grid is shown first, then the selected file is deleted, the cursor is clamped
			// because the list became shorter, and outbox items that include that page are
			// removed.
			showPhotoGrid();

			//Remove currently selected item from gallery and outbox
			int index = galleryForm.getSelectedIndex();
			ScanItem item = fileSystem.deleteFileAt(index);

			//index could have shifted
			galleryForm.clampSelection();

			outbox.removeItemsWithPage(item);

			galleryForm.refreshScreen();
			galleryForm.invalidate(true);
			galleryForm.requestRepaint();

		} else if (cmd == MenuCommands.helpCommand) {
			if (canvas.getHome() != helpForm) {
				showHelp();
			}
		} else if ((canvas.getHome() == helpForm) && (canvas.getHome() != null) && (cmd != MenuCommands.helpBackCommand)) { //help
			if (cmd == MenuCommands.helpWhatCommand) {
				showMessage(Resources.get("T_HELP_WHAT_DOES_DALRITIA_DO"), Resources.get("I_HELP_WHAT_DOES_DALRITIA_DO_NOTES"));
			} else if (cmd == MenuCommands.helpPermissionsCommand) {
				showMessage(Resources.get("T_HELP_PERMISSIONS"), Resources.get("IE_PERMISSIONS_BODY"));
			} else if (cmd == MenuCommands.helpTakePictureCommand) {
				showMessage(Resources.get("T_HELP_HOW_TO_TAKE_A_PIC"), Resources.get("I_HELP_HOW_TO_TAKE_A_PIC_NOTES"));
			} else if (cmd == MenuCommands.helpSelectPictureCommand) {
				showMessage(Resources.get("T_HELP_HOW_TO_SELECT_A_PIC"), Resources.get("I_HOW_TO_SELECT_A_PIC_NOTES"));
			} else if (cmd == MenuCommands.helpSendPictureCommand) {
				showMessage(Resources.get("T_HELP_HOW_TO_SEND_A_PIC"), Resources.get("I_HELP_HOW_TO_SEND_A_PIC"));
			} else if (cmd == MenuCommands.helpViewScansCommand) {
				showMessage(Resources.get("T_HELP_VIEWING_YOUR_SCANS"), Resources.get("I_HELP_VIEWING_YOUR_SCANS"));
			} else if (cmd == MenuCommands.helpSubjectCommand) {
				showMessage(Resources.get("T_HELP_ENTER_SUBJECT"), Resources.get("I_HELP_ENTER_SUBJECT"));
			} else if (cmd == MenuCommands.helpMessagesCommand) {
				showMessage(Resources.get("T_HELP_MESSAGES"), Resources.get("I_HELP_MESSAGES"));
			} else if (cmd == MenuCommands.helpShareCommand) {
				showMessage(Resources.get("T_HELP_SHARE"), Resources.get("I_HELP_SHARE"));
			} else if (cmd == MenuCommands.helpAccountCommand) {
				showMessage(Resources.get("T_HELP_USERNAME_PASSWORD"), Resources.get("I_HELP_USERNAME_PASSWORD"));
			} else if (cmd == MenuCommands.aboutCommand) {

				// The about text joins the name, the version (when readable), the build time in
				// debug mode and the resource texts.
				StringBuffer sb = new StringBuffer().append("dalriTia ");
				try {
					sb.append("v ").append(getAppProperty("MIDlet-Version"));
				} catch (NullPointerException e) {
				}
				if (AppState.debugMode) {
					sb.append("\nBuild Time: ")
					.append(getAppProperty("Build-Timestamp"));
				}
				sb.append(Resources.get("I_ABOUT"));
				sb.append("\n\n").append(Resources.get("I_IJG_COPYRIGHT"));
				sb.append("\n\n").append(Resources.get("I_BOUNCYCASTLE_COPYRIGHT"));
				showMessage(Resources.get("T_ABOUT"), sb.toString());
			} else if (cmd == MenuCommands.helpBuyCommand) {
				showMessage(Resources.get("T_HELP_BUY"), Resources.get("I_HELP_BUY"));
			} else if ((cmd == MenuCommands.okCommand) || (cmd == MenuCommands.closeMessageCommand)) {
				helpForm.show();
			}
		} else if (cmd == MenuCommands.logCommand) {
			Display.getDisplay(this).setCurrent(DebugLog.getDebugForm());
		} else if (cmd == UiHelper.backCommand) {
			// the log form's commands
			showMainMenu();
		} else if (cmd == UiHelper.clearLogCommand) {
			DebugLog.clear();
		} else if (cmd == MenuCommands.helpBackCommand //back
				|| cmd == MenuCommands.okCommand //ok
				|| cmd == MenuCommands.cancelCommand
				|| cmd == MenuCommands.declineCommand) {
			this.showMainMenu(); 
		} else if (cmd == MenuCommands.saveSettingsCommand) {
			//save settings
			if (this.serverField != null) {
				try {
					AppSettings.setApiHost(serverField.getText());
				} catch (Exception e) {
				}
			}
			if (this.baseUrlField != null) {
				try {
					AppSettings.setBaseUrl(baseUrlField.getText());
				} catch (Exception e) {
				}
			}
			if (this.chunkSizeField != null && this.minChunkField != null) {
				try {
					UploadManager.setChunkSizes(Integer.parseInt(chunkSizeField.getText()),
							Integer.parseInt(minChunkField.getText()));
				} catch (Exception e) {
				}
			}			
			showMainMenu();
		} else if (cmd == MenuCommands.deletePhotoCommand) {
			confirmDelete();
		} else if (cmd == MenuCommands.transcodeCommand || cmd == MenuCommands.testDecodeCommand) {
			//do nothing
		} else if (cmd == MenuCommands.settingsCommand) {
			this.showSettingsForm();
			// The settings form is added to the canvas the first time it is opened from here.
			if (!this.canvas.containsItem(settingsForm)) {
				this.canvas.addItem(settingsForm, false);
			}
			settingsForm.show();
			canvas.setHeader(headerBar);
			canvas.setHome(settingsForm);
		} else if (cmd == MenuCommands.resetAccountCommand) {
			// Clears the account settings, every pending upload and the stored alert messages
			// together with the read and deleted id lists.
			this.config.clearSettings();
			this.outbox.removeAll();
			this.alertStore.clearMessages();
			this.alertStore.clearReadIds();
			this.alertStore.clearDeletedIds();
		} else if (cmd == MenuCommands.resetGalleryCommand) {
			ThumbnailCache.removeThumbnailCache();
		} else if (cmd == MenuCommands.uploadPendingCommand) {
			DebugLog.debug("sendPending()");
			if (this.outbox != null) {
				// Only the outbox entry under the cursor is wrapped in a one-element Vector and
				// sent.
				OutboxItem selected = this.outbox.getCurrent();
				if (selected != null) {
					Vector selection = new Vector(1);
					selection.addElement(selected);
					DebugLog.debug("Fax #s" + selected.getFaxes().size());
					DebugLog.debug("Emails: " + selected.getEmails().size());
					DebugLog.debug("SMS #s" + selected.getMobileNumbers().size());
					sendPending(selection);
				}
			}
		} else if (cmd == MenuCommands.uploadAllPendingCommand) {
			DebugLog.debug("sendAllPending()");
			if (this.outbox != null) {
				if (this.outbox.hasItems()) {
					sendPending(this.outbox.getItems());
				}
			}
		} else if (cmd == MenuCommands.viewScansCommand) {
			// Viewing scans on the web needs a stored security token, which the code treats as
			// proof of an earlier upload; without one an error message asks the user to upload
			// first.
			if (config.getSecurityToken() != null) {
				showQuestion(Resources.get("T_LAUNCH_WEB_WARNING"), Resources.get("I_LAUNCH_WEB_WARNING"),
						MenuCommands.launchWebsiteCommand, MenuCommands.cancelCommand);
			} else {
				showMessage(Resources.get("T_ERROR"), Resources.get("E_PLEASE_UPLOAD_FIRST"));
			}
		} else if (cmd == MenuCommands.viewScanCommand) {
			startBackgroundTask(this.webUrl, 2);
		} else if (cmd == MenuCommands.launchWebsiteCommand) {
			// The question box is removed before task 1 starts in the background.
			this.questionForm.detach();
			startBackgroundTask(null, 1);
		} else if (cmd == MenuCommands.gatewayHelpCommand) {
			// Each help URL adds a fixed code, the MIDlet version and the platform name to the
			// endpoint; openUrl exits the app once the platform accepts the request.
			openUrl(AppSettings.endpointUrl + "?c=100" + "&v=" + getAppProperty("MIDlet-Version") + "&platform=Java");
		} else if (cmd == MenuCommands.apiHelpCommand) {
			openUrl(AppSettings.endpointUrl + "?c=101" + "&v=" + getAppProperty("MIDlet-Version") + "&platform=Java");
		} else if (cmd == MenuCommands.permissionsHelpCommand) {
			DebugLog.debug("launch permissions error");
			StringBuffer url = new StringBuffer();
			url.append(AppSettings.endpointUrl);
			// The code depends on the first permission check: 0 (denied) gives c=102, anything
			// else gives c=103.
			if (permissionState == 0) {
				url.append("?c=102");
			} else {
				url.append("?c=103");
			}
			url.append("&v=" + getAppProperty("MIDlet-Version") + "&platform=Java");
			openUrl(url.toString());

		} else if (cmd == MenuCommands.skipSymbianCommand) {
			DebugLog.debug("Symbian skip download");
			this.headerBar.setHighlighted(false);
			// Skipping runs the remaining start-up gates in the same order as initApp, after the
			// first-run platform notice.
			if(!supportsFileConnection()) {
				Display display=Display.getDisplay(this);
				display.setCurrent(canvas);
				showApiError();
			} else if (!checkFileReadPermission()) {
				Display display=Display.getDisplay(this);
				display.setCurrent(canvas);
				showPermissionsForm();
			} else {
				startProgram();
			}
		} else if (cmd == MenuCommands.downloadSymbianCommand) {
			this.headerBar.setHighlighted(false);
			// Only platformKind 3 opens the download page; any other value does nothing.
			switch (platformKind) {
			case 3:
				openUrl(AppSettings.baseUrl + "/download.aspx");
				break;

			default:
				break;
			}
		} else if (cmd == MenuCommands.buyMenuCommand || cmd == MenuCommands.buyCommand) {
			DebugLog.debug("Buy dalriTia");
			startBackgroundTask(null, 20);
		} else if (cmd == MenuCommands.resetPasswordCommand) {
			DebugLog.debug("Reset Password");
			startBackgroundTask(null, 30);
		} else if (cmd == MenuCommands.removePageCommand) {
			showEditScanForm();
		} else if (cmd == MenuCommands.editBackCommand) {
			showScanOverview();
		} else if (cmd == MenuCommands.removeImageCommand) {
			// A page can be removed only while the scan has more than one, so a scan always keeps
			// at least one page.
			if (fileSystem.getSelectedCount() > 1) {
				showQuestion(Resources.get("T_ALERT"),
						Resources.get("S_REMOVE_IMAGE_FROM_SCAN"), MenuCommands.removeImageConfirmCommand, MenuCommands.noCommand);
			} else {
				showMessage(Resources.get("T_ERROR"), Resources.get("E_DELETE_LAST_PHOTO"));
			}

		} else if (cmd == MenuCommands.removeImageConfirmCommand) {
			// The index in removeImageForm matches a position in the selected vector because
			// showEditScanForm fills that form from getSelected.
			ScanItem item = (ScanItem)fileSystem.getSelected()
			.elementAt(removeImageForm.getSelectedIndex());
			fileSystem.deselect(item);
			// The marked flag is set true when an image is marked and false when it is unmarked,
			// so clearing it here keeps it matching the deselect.
			item.setMarked(false);
			this.questionForm.detach();
		} else if (cmd == MenuCommands.fileTypeCommand) {
			showScanTypePicker();
		} else if (cmd == MenuCommands.addPageCommand) {
			// Add page opens the gallery in gallery mode and captures another picture in camera
			// mode.
			if (!captureMode) {
				showPhotoGrid();
			} else {
				startCapture(true, true, null);
			}
		} else if (cmd == MenuCommands.upgradeCommand) {
			openUrl(this.launchUrl);
		} else if (cmd == TutorialController.closeCommand || cmd == TutorialController.goBackCommand
				|| cmd == TutorialController.rewindCommand) {
			tutorialHelper.commandAction(cmd, canvas);
		} else if (cmd == MenuCommands.closeCommand || cmd == MenuCommands.closeMessageCommand || cmd == MenuCommands.noCommand || cmd == MenuCommands.questionBackCommand) {
			DebugLog.debug("Deactivating the question box!");
			questionForm.detach();
		} else if (cmd == MenuCommands.viewAlertScanCommand) {
			// The opened alert's details are cast to ScanSetInfo, and its scan set key is handed
			// to task 2.
			ScanSetInfo attachment = (ScanSetInfo)this.alertsForm.openedMessage().getDetails();
			String key = attachment.getScanSetKey();
			startBackgroundTask(key, 2);    	 		
		} else if (cmd == MenuCommands.downloadCommand) {
			ScanSetInfo info = (ScanSetInfo)(this.alertsForm.openedMessage().getDetails());

			// Downloads the first key of the scan set as a VCF attachment, queues it and starts
			// the download.
			Attachment a = new Attachment(info.getScanSetKey(), (String)info.getKeys().firstElement());
			a.setLabel("VCF");
			this.uploader.addDownload(a);
			this.uploader.startDownload(false);
		} else if (cmd == MenuCommands.addContactCommand) {
			questionForm.detach();
			this.contactImporter.commitContact();
		} else if (cmd == MenuCommands.viewAlertCommand) {
			this.alertsForm.executeSelected();
		} else if (cmd == MenuCommands.deleteAlertCommand) {
			this.alertStore.deleteMessage(this.alertsForm.selectedMessage());
		} else if (cmd == MenuCommands.deleteAllAlertsCommand) {
			this.alertStore.markAllDeleted();
		} else if (cmd == MenuCommands.checkAlertsMenuCommand || cmd == MenuCommands.checkAlertsCommand) {
			//check for new alert messages			
			showAlerts();
			// The alert list is shown first, then a sync fetches new messages into the store it
			// observes.
			this.uploader.startSync(false);
		} else if (cmd == MenuCommands.overviewBackCommand) {
			showScanOverview();
		} else if (cmd == MenuCommands.focusBackCommand) {
			// Going back drops the images still waiting for a focus check and hides the progress
			// screen.
			focusChecker.clearPending();
			hideProgress();
		} else if (cmd == MenuCommands.skipCommand) {	
			focusChecker.clearPending();
			hideProgress();
			// Adds up the selected images with quality level 0 and with level 1 for the current
			// scan type; any non-zero count is reported as blurry, while a count of 0 goes on to
			// the overview.
			int count = QualityChecker.countWithQuality(
					this.fileSystem.getScanType(), 0
					,this.fileSystem.getSelected()) + QualityChecker.countWithQuality(
							this.fileSystem.getScanType(), 1
							, this.fileSystem.getSelected());
			if (count > 0) {
				focusChecker.reportBlurry(count);
			} else {
				returnToOverview();
			}
		} else if (cmd == MenuCommands.focusUploadCommand) {
			returnToOverview();
		} else if (cmd.getLabel() == Resources.get("C_EXIT")) {
			try {
				destroyApp(true);
				DebugLog.log("Exit");
			} catch (Exception ex) {
				DebugLog.log("Exit Failed");
			}
		} else {
			DebugLog.debug("Nothing matched!");
		}
		DebugLog.debug("End commandAction");
	}

	/**
	 * Replaces the whole upload queue with the given outbox items; a null or empty vector leaves
	 * the queue and flags unchanged.
	 */
	private void sendPending(Vector selected) {
		DebugLog.log("\n\nStart Sending pending\n\n");
		if (selected == null || selected.isEmpty()) {
			return;
		}
		DebugLog.log("Sending pending 1");
		this.uploader.clearQueue();
		for (Enumeration en = selected.elements() ; en.hasMoreElements() ;) {
			OutboxItem item = (OutboxItem)en.nextElement();
			uploader.addUpload(item);
		}
		// Set before the upload starts, so the next finishSelection keeps the gallery selection
		// instead of resetting it.
		sendingPending = true;
		this.uploader.startUpload();
	}

	/**
	 * Sorts the recipient elements into mobile, email and fax lists, waits for the ready flag,
	 * then builds one OutboxItem from every currently selected file. The item is queued with both
	 * the uploader and the outbox before the upload starts. For example, an element of destination
	 * type 115 and contact kind 16 adds its text to the emails; elements of other kinds are
	 * dropped.
	 */
	public final void uploadScans(Vector selection, String title, String subject) {
		if (selection == null) {
			//no selection
			return;
		}
		// Clearing the queue first means only this scan is queued; other outbox entries wait until
		// they are sent again.
		this.uploader.clearQueue();
		// The title joins the note history that the title field's History command lists.
		if (historyField != null) {
			historyField.addNote(title);
		}

		//Get pages
		Vector fax = new Vector();
		Vector emails = new Vector();
		Vector mobile = new Vector();
		Element selected = null;

		for (Enumeration en = selection.elements() ; en.hasMoreElements() ;){
			selected = (Element)en.nextElement();
			if (selected.getDestinationType() == 103) {
				mobile.addElement(selected.getText());
			} else if (selected.getDestinationType() == 115) {
				if (selected.getContactKind() == 16) {
					emails.addElement(selected.getText());			
				} else if (selected.getContactKind() == 4) {
					fax.addElement(selected.getText());
				}
			}
		}

		//Show progress form to wait for resources
		// Once resources are obtained, the wait will automatically end
		if (!this.ready) {
			// Blocks the calling thread behind a progress screen, waking at least every 100 ms,
			// until setReady has set the flag.
			this.showProgressForm(Resources.get("T_STATUS_UPLOAD"), Resources.get("S_STATUS_FILE_INITIALIZING"), false);
			this.progressForm.show();

			while (!ready)  {				
				synchronized (lock) {
					try {
						lock.wait(100);
					} catch (InterruptedException e) {
						//do nothing
					}
				}
			}
			this.hideProgress();

		}

		Enumeration en = fileSystem.getSelected().elements();
		ScanItem current= null;

		// With nothing selected no OutboxItem is created, but the uploader is still started with
		// the cleared queue.
		if (en.hasMoreElements()) {
			OutboxItem item = new OutboxItem(fileSystem.getScanType(), fax, mobile,
					emails, title, subject);
			while (en.hasMoreElements()) {
				current= (ScanItem)en.nextElement();
				item.addItem(current);
			}
			uploader.addUpload(item);
			outbox.addUpload(item);
		}

		// During the tutorial the current screen stays, so the tutorial can go on from it.
		if (!firstTime) {
			showMainMenu();
		}
		this.uploader.startUpload();
	}

	/**
	 * Sets the type only when every selected image is large enough for it; on false the old type
	 * stays.
	 */
	public final boolean setScanType(int type){
		if (checkImageSizes(type, this.fileSystem.getSelected())) {
			fileSystem.setScanType(type);
			return true;
		} 
		return false;
	}

	/**
	 * Minimum pixel area for each scan type; for example an image of area 1,000,000 passes for
	 * types 1 and 2 (981552) but fails for type 3 (1920000), and any non-empty image passes for
	 * type 4.
	 */
	private static int minImageArea(int type) {
		switch (type) {
		case 1:
		case 2:
			return 981552;
		case 3:
			return 1920000;
		case 4:
			return 1;

		default:
			return 981552;
		}        
	}

	/**
	 * Fails at the first image whose area is below the minimum for the type; an empty vector
	 * passes.
	 */
	public static boolean checkImageSizes(int type, Vector selectedImages) {
		DebugLog.debug("setScanType: " + type);
		int min = minImageArea(type);

		Enumeration en;
		ScanItem item;
		DebugLog.debug("Checking size for "+selectedImages.size()+" images");
		for (en = selectedImages.elements(); en.hasMoreElements(); ) {
			item = (ScanItem)en.nextElement();
			if (item.getArea() < min) {
				return false;
			}
		}
		return true;

	}

	/**
	 * With true it marks the image under the cursor, refusing when 10 are already selected or the
	 * image is too small for the current type. With false it unmarks the image and queues it first
	 * for a focus check. It returns false when no image is under the cursor and in the two refusal
	 * cases.
	 */
	public final boolean selectCurrentImage(boolean removing) {
		DebugLog.debug("selectImage: " + removing);
		int maxSelected = fileSystem.getSelectedCount();

		ScanItem item = fileSystem.getFile(galleryForm.getSelectedIndex());
		if (item == null) {
			return false;
		}
		if (removing) {

			// Ten selected images is the limit, so marking an eleventh image shows an error and
			// fails.
			if (maxSelected == 10) {
				showMessage(Resources.get("T_ERROR"), Resources.get("E_TOO_MANY_IMAGES"));
				return false;
			}

			int pos = fileSystem.getScanType();

			// The area is checked against the current scan type; while no type is chosen (0) the
			// default minimum of 981552 applies.
			boolean degraded = !(item != null && 
					item.getArea() >= minImageArea(pos));  

			if (degraded) {
				showMessage(Resources.get("T_ERROR"), 
						minSizeMessage(fileSystem.getScanType()));
			}

			if (!degraded) {
				item.setMarked(true);
				fileSystem.select(item);
				// Only images whose source id is negative are queued for a focus check, and never
				// in camera mode.
				if (AppState.focusCheckEnabled && !captureMode && item.getSourceId() < 0) {
					this.focusChecker.enqueue(item);
				}
			} else {
				//it was bad item, or the size was not ok.
				return false;        

			}
		} else {
			fileSystem.deselect(item);
			this.focusChecker.enqueuePriority(item);
			item.setMarked(false);
		}
		galleryForm.refreshScreen();
		return true;
	}

	/**
	 * Normally clears the selection after an upload; after sendPending it skips the clearing once
	 * and resets the flag.
	 */
	public final void finishSelection() {
		if (sendingPending) {
			sendingPending = false;
		} else {
			fileSystem.reset(false);
		}
		galleryForm.refreshScreen();
	}

	/**
	 * Clears the title, the share contacts and the scan type so the next scan starts empty; each
	 * part is skipped while it does not exist yet.
	 */
	public final void resetSelection() {
		if (titleField != null) {
			titleField.setText("");
		}
		if (shareField != null) {
			shareField.clearContacts();
		}
		if (fileSystem != null) {
			fileSystem.setScanType(0);
		}
	}

	public final PendingUploadList getOutbox() {
		return this.outbox;
	}

	/**
	 * Turns an upload or server result code into a message. Codes -7, -6, -3 and 510 show nothing,
	 * and -13 offers buying. Any code not listed shows the generic HTTP text with the code
	 * appended, for example 503 gives "... (503)". On a first run the main menu is shown first, so
	 * the message does not appear over a tutorial step.
	 */
	public final void showServerError(int r) {
		if (firstTime) {
			showMainMenu();
		}
		switch (r) {
		case -13:
			showQuestion(Resources.get("T_NO_SCANS_REMAINING"), Resources.get("E_NO_SCANS_REMAINING"), MenuCommands.closeCommand, MenuCommands.buyCommand);
			break;
		case -12:
		case 400:
			showMessage(Resources.get("T_ERROR"), Resources.get("E_SERVER_UNKNOWN"));
			break;
		case -11:
			showMessage(Resources.get("T_ERROR"), Resources.get("E_NO_SERVICE"));
			break;
		case -10:
			showMessage(Resources.get("T_ERROR"), Resources.get("E_LAUNCH_WEB"));
			break;
		case -8:
			showMessage(Resources.get("T_ERROR"), Resources.get("E_ACCOUNT_RECOVERY"));
			break;
		case -7:
		case -6:
			break;
		case -5:
			showMessage(Resources.get("T_ERROR"), Resources.get("E_CONNECTION_NOT_FOUND"));
			break;
		case -4:
			showQuestion(Resources.get("T_ERROR"), Resources.get("E_CONNECTION_NOT_ALLOWED"),null, MenuCommands.exitBackCommand);
			break;
		case -3:
			break;
		case -2:
			showMessage(Resources.get("T_ERROR"), Resources.get("E_CONNECTION_UPLOAD"));
			break;
		case -1:
			showQuestion(Resources.get("T_ERROR"), Resources.get("I_GATEWAY_ERROR"), MenuCommands.gatewayHelpCommand, MenuCommands.okCommand);
			break;
		case 410:
			showMessage(Resources.get("T_ERROR"), Resources.get("E_SERVER_MAINTENANCE"));
			break;
		case 510:
			break;
		default:
			showMessage(Resources.get("T_ERROR"), Resources.get("E_HTTP_OTHER") + " (" + r + ")");
		break;
		}
	}

	/**
	 * Creates the panel on the first call and otherwise resets its commands. With noProgress the
	 * panel is detached instead of shown. The progress is reset to 0 of 0 and the animation is
	 * started in both cases.
	 */
	public final void showProgressForm(String title, String message,
			boolean noProgress) {
		if (progressForm == null) {
			progressForm = new InfoPanel();
			progressForm.addCommand(MenuCommands.cancelStartCommand);
			progressForm.setCommandListener(this);
			canvas.addItem(progressForm, false);
		} else {
			progressForm.clearCommands();
			progressForm.addCommand(MenuCommands.cancelStartCommand);
			
		}
		if (noProgress) {
			progressForm.detach();
		} else {
			progressForm.show();
		}
		progressForm.setMessage(message);
		progressForm.setCaption(title);
		progressForm.setMaxProgress(0);
		progressForm.setProgress(0);
		progressForm.startAnimation();
		progressForm.requestRepaint();
	}

	public final InfoPanel getProgressForm() {
		return this.progressForm;
	}

	/**
	 * Does nothing before the first showProgressForm; otherwise it updates the message and the
	 * progress values and asks for a repaint.
	 */
	public final void updateProgress(String info, int progress, int total) {
		if (progressForm == null) {
			return;
		}
		progressForm.setMessage(info);
		progressForm.setProgress(progress);
		progressForm.setMaxProgress(total);
		progressForm.requestRepaint();
	}

	/**
	 * Unlike updateProgress it has no null check and repaints at once, so showProgressForm must
	 * have run first.
	 */
	public final void setProgress(int progress) {
		progressForm.setProgress(progress);
		progressForm.repaintNow();
	}

	/**
	 * Stops the animation and clears the message before detaching, so a later showProgressForm
	 * starts with an empty panel.
	 */
	public final void hideProgress() {
		if (progressForm == null) {
			return;
		}
		progressForm.stopAnimation();
		progressForm.setMessage("");
		progressForm.detach();

	}



	/**
	 * Starts the capture thread when a camera is available.
	 */
	public final void startCapture(boolean firstCapture, boolean returnHome, CameraTutorialController ph) {
		// Does nothing without a camera; the camera screen is created once and starts numbering
		// pages from the scanner's highest counter.
		if (hasCamera) {
			if (camera == null) {
				camera = new CameraScreen(this);
				if (photoDir != null) {
					camera.setPageIndex(this.photoDir.maxCounter);
				}
			}
			CaptureThread capturer = new CaptureThread(this, true, returnHome, ph);
			capturer.start();
		}
	}

	/**
	 * During the tutorial the step after the overview is shown: 4 with a camera and 3 without.
	 */
	public final void returnToOverview() {
		this.showScanOverview();
		if (firstTime) {
			if (hasCamera) {
				this.tutorialHelper.showStep(4);
			} else {
				this.tutorialHelper.showStep(3);
			}

		}
	}

	/**
	 * Deleting a photo that belongs to a pending upload shows a stronger warning; either way
	 * deletePhotoConfirmCommand does the deletion.
	 */
	public final void confirmDelete() {
		if (fileSystem.getFileCount() > 0) {
			if (this.outbox.containsPage(fileSystem.getFile(galleryForm.getSelectedIndex()))) {
				showQuestion(Resources.get("T_WARNING"), Resources.get("I_DELETE_PENDING_PHOTO"), MenuCommands.deletePhotoConfirmCommand, MenuCommands.closeMessageCommand);	 
			} else {
				showQuestion(Resources.get("T_WARNING"), Resources.get("I_DELETE_PHOTO"), MenuCommands.deletePhotoConfirmCommand, MenuCommands.closeMessageCommand);	 
			}
		}
	}

	/**
	 * The remove-page list is built once but refilled from the current selection on every call, so
	 * its indexes match getSelected.
	 */
	private void showEditScanForm() {
		DebugLog.debug("showEditScanForm()");
		Display.getDisplay(this).setCurrent(canvas);
		if (removeImageForm == null) {
			this.removeImageForm = new GalleryList(this.thumbnailLoader, this.fileSystem);

			removeImageForm.setTitle(Resources.get("T_REMOVE_IMAGE"));
			removeImageForm.addCommand(MenuCommands.removeImageCommand);
			removeImageForm.addCommand(MenuCommands.editBackCommand);
			removeImageForm.setCommandListener(this);

			this.canvas.addItem(removeImageForm,true);
			this.thumbnailLoader.addListener(removeImageForm);
		}
		removeImageForm.setItems(this.fileSystem.getSelected());

		this.canvas.showItem(removeImageForm);
		canvas.setHome(removeImageForm);
	}

	/**
	 * The overview is built once, and its commands are rebuilt on every call: send always, then
	 * either the full editing set or only the tutorial close command. The title field is pressed
	 * only for business cards (type 3).
	 */
	public final void showScanOverview() {
		if (!firstTime) {
			this.showingOptions = true;
		}
		DebugLog.debug("showScanOverviewForm()");
		Display.getDisplay(this).setCurrent(canvas);
		this.canvas.setHeader(headerBar);

		if (optionsForm == null) {
			optionsForm = new VirtualList();
			optionsForm.setTitle(Resources.get("T_OPTIONS"));

			// user title
			this.titleField = new EditField(Resources.get("T_SCAN_TITLE_FIELD_LABEL"), "");

			this.shareField = new ContactListScreen(
					Resources.get("T_SHARE_TO_LABEL"));

			optionsForm.addItem(this.shareField);
			optionsForm.addItem(this.titleField);
			// The history list is created once and opened from the title field through
			// historyCommand; uploadScans adds titles to it.
			if (historyField == null) {
				this.historyField = new Selectable("note_history");
				this.historyField.setScrollMode(VirtualList.defaultScrollMode);
				this.titleField.setActionListener(historyField, MenuCommands.historyCommand);
				this.canvas.addItem(historyField, false);
			}

			optionsForm.setCommandListener(this);
			canvas.addItem(optionsForm, true);
			this.thumbnailLoader.addListener(optionsForm);
		} else {
			optionsForm.clearCommands();
		}

		optionsForm.addCommand(MenuCommands.sendScanCommand);

		if (!firstTime) {
			optionsForm.addCommand(MenuCommands.mainMenuCommand);
			optionsForm.addCommand(MenuCommands.fileTypeCommand);
			optionsForm.addCommand(MenuCommands.removePageCommand);
			optionsForm.addCommand(MenuCommands.addPageCommand);
		} else {
			optionsForm.addCommand(TutorialController.closeCommand);
		}
		updateOverviewTitle();
		if (this.fileSystem.getScanType() == 3) {
			this.titleField.setPressed(true);
		} else {
			this.titleField.setPressed(false);
		}
		canvas.showItem(optionsForm);
		canvas.setHome(optionsForm);
	}

	/**
	 * Builds a placeholder such as "<type label> - 2 <pages text in lower case>"; a count of 0 or
	 * 1 uses the singular page text.
	 */
	public final void updateOverviewTitle() {
		if (titleField == null) {
			return;
		}
		String placeholder = AppUtils.getItemTypeLabel(fileSystem.getScanType())
		+ " - " + fileSystem.getSelectedCount() + " ";
		if (fileSystem.getSelectedCount() > 1) {
			placeholder += Resources.get("S_PAGES").toLowerCase();
		} else {
			placeholder += Resources.get("S_PAGE").toLowerCase();
		}
		titleField.setPlaceholder(placeholder);
	}

	/**
	 * Uses a single question box: the first call builds it, later calls replace its title, text
	 * and two commands and show it again.
	 */
	public final void showQuestion(String title, String body, Command ok, Command cancel) {
		if (questionForm == null) {
			questionForm = new AlertScreen();
			questionForm.setTitle(title);
			questionForm.addCommand(ok);
			questionForm.addCommand(cancel);
			questionForm.setContent(body);
			questionForm.setCommandListener(this);
			canvas.addItem(questionForm, true);
		} else {
			questionForm.clearCommands();
			questionForm.addCommand(ok);
			questionForm.addCommand(cancel);
			questionForm.setTitle(title);
			questionForm.setContent(body);
			canvas.showItem(questionForm);
		}
	}

	/**
	 * Leaves the camera for the canvas and the screen that was its home before.
	 */
	public final void goBack() {
		Display.getDisplay(this).setCurrent(canvas);
		canvas.showItem(null);
	}

	/**
	 * Before the file manager exists it shows an empty placeholder gallery as the loading screen;
	 * afterwards it loads the first images once and refreshes the grid commands on each call.
	 */
	public final void showPhotoGrid() {
		Display.getDisplay(this).setCurrent(canvas);
		if (fileSystem == null) {
			if (this.galleryForm == null) {
				this.canvas.setHeader(headerBar);
				this.galleryForm = new GalleryList();
				this.galleryForm.setTitle(Resources.get("T_MARK_PICTURES"));
				this.canvas.addItem(galleryForm, true);
				this.canvas.setHome(galleryForm);
				DebugLog.log("TS loading screen:" + System.currentTimeMillis());
				this.canvas.repaint();
			}
		} else {
			if (!gridInitialized) {
				this.gridInitialized = true;
				DebugLog.debug("init grid");
				galleryForm.loadInitialImages();
				DebugLog.log("DS3: " + System.currentTimeMillis() + "\n");
			}
			this.canvas.setHeader(headerBar);
			canvas.setHome(galleryForm);
		}
		updateGridCommands();
		this.canvas.showItem(this.galleryForm);
		this.canvas.repaint();
	}

	/**
	 * Offers only the note, whiteboard and photo options; the choice returns to commandAction
	 * through the option listener.
	 */
	public final void showScanTypePicker() {
		if (selectTypeForm == null) {
			selectTypeForm = new OptionBox();

			selectTypeForm.addOption(MenuCommands.selectDocumentCommand); //note
			selectTypeForm.addOption(MenuCommands.selectWhiteboardCommand); //white
			selectTypeForm.addOption(MenuCommands.selectPhotoCommand); //photo

			selectTypeForm.setOptionListener(this);
			selectTypeForm.setTitle(Resources.get("T_SELECT_TYPE"));

			canvas.addItem(selectTypeForm, true);
		} else {
			selectTypeForm.show();
		}
	}

	/**
	 * Rescans for new photos and re-sorts the thumbnails only when a photo scanner exists, that
	 * is, with a camera.
	 */
	public final void releaseStorage() {
		if (photoDir != null) {
			photoDir.scanForNewFiles();
			this.fileSystem.sortThumbs();
		}
	}

	/**
	 * Uses a single message box for all messages, built on the first call and reused afterwards.
	 */
	public final void showMessage(String title, String body) {
		if (messageForm == null) {
			messageForm = new AlertScreen();
			messageForm.setTitle(title);
			messageForm.setContent(body);
			messageForm.setScrollMode(VirtualList.defaultScrollMode);
			canvas.addItem(messageForm, true);
			canvas.showItem(messageForm);
		} else {
			messageForm.setTitle(title);
			messageForm.setContent(body);
			canvas.showItem(messageForm);
		}
	}

	public final void showErrorText(String errorText) {
		showMessage(Resources.get("T_ERROR"), errorText);
	}

	/**
	 * False while the outbox has not loaded or has no items.
	 */
	public final boolean hasPending() {
		if (this.outbox == null) {
			return false;
		}
		Vector pending = this.outbox.getItems();
		if (pending.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds the gallery commands only while the file manager reports that it is scanning. The
	 * default action is continue or upload when the image under the cursor is marked, and mark
	 * otherwise.
	 */
	public final void updateGridCommands() {
		if (this.fileSystem == null) {
			return;
		}

		if (this.fileSystem.isScanning()) {
			//update the screen commands
			galleryForm.clearCommands();
			if (firstTime) {
				galleryForm.addCommand(TutorialController.rewindCommand);
			} else {

				if (this.fileSystem != null) {
					if (this.fileSystem.getFileCount() > 0) {
						galleryForm.addCommand(MenuCommands.deletePhotoCommand);
						galleryForm.addCommand(MenuCommands.zoomCommand);
						//add option to reset selection for single page
						if (this.fileSystem.isMarked(this.galleryForm.getSelectedIndex())) {
							galleryForm.addCommand(MenuCommands.unmarkCommand);
						}
						if (this.fileSystem.getSelectedCount() > 0) {
							galleryForm.addCommand(MenuCommands.unmarkAllCommand);
							// In the overview flow the upload option returns to the overview, and
							// the back command is left out.
							if (showingOptions) {
								galleryForm.addCommand(MenuCommands.uploadOptionsMenuCommand);
							} else {
								galleryForm.addCommand(MenuCommands.uploadMenuCommand);
							}
						}
					}
				}
				if (!showingOptions) {
					galleryForm.addCommand(MenuCommands.galleryBackCommand);
				}
			}
			if (fileSystem.getFileCount() > 0) {
				if (this.fileSystem.isMarked(this.galleryForm.getSelectedIndex())) {
					if (showingOptions) {
						galleryForm.updateCommand(MenuCommands.continueCommand);
					} else {
						galleryForm.updateCommand(MenuCommands.uploadCommand);
					}
				} else {
					if (fileSystem.getFileCount() > 0) {
						galleryForm.updateCommand(MenuCommands.markCommand);
					}
				}
			}
		}

	}

	/**
	 * Each call starts a new WebTaskThread with its own parameter and task code.
	 */
	private void startBackgroundTask(String param, int task) {
		WebTaskThread m = new WebTaskThread(this, param, task);
		m.start();
	}

	/**
	 * Returns false for null or when the platform cannot handle the URL; when the request is
	 * accepted the app is shut down at once and true is returned.
	 */
	public final boolean openUrl(String url) {
		if (url == null) {
			return false;
		}
		try {
			DebugLog.log("Opening URL: " + url);
			this.platformRequest(url);
			try {
				DebugLog.log("Exit");
				destroyApp(true);
				notifyDestroyed();
			} catch (MIDletStateChangeException ex) {
				DebugLog.log("Exit for Web Launch Failed");
			}
			return true;
		} catch (ConnectionNotFoundException ex) {
			DebugLog.log("PlatformRequest for http not supported");
		}
		return false;

	}

	/**
	 * @return the fileSystem
	 */
	public final FileManager getFileSystem() {
		return fileSystem;
	}

	/**
	 * @return the thumbnailLoader
	 */
	public final ThumbnailLoader getThumbnailLoader() {
		return thumbnailLoader;
	}

	/**
	 * @return the contactImporter
	 */
	public final ContactImporter getContactImporter() {
		return contactImporter;
	}

	/**
	 * @return the config
	 */
	public final AppSettings getSettings() {
		return config;
	}

	/**
	 * Types 0 and 4, like any type not listed, use the generic minimum-size message.
	 */
	public static String minSizeMessage(int type) {    	
		String msg = null;
		switch (type) {
		case 1: // note
			msg = Resources.get("E_NOTE_MIN");
			break;
		case 2: // whiteboard
			msg = Resources.get("E_WB_MIN");
			break;
		case 3: // business card
			msg = Resources.get("E_BC_MIN");
			break;
		default:
			msg = Resources.get("E_MIN");
			break;
		}
		return msg;
	}

	/**
	 * The buttons are static and null until the main menu is first built; missing stores show a
	 * count of 0.
	 */
	public final void updateMenuCounts() {
		if (alertsItem != null) {
			if (this.alertStore != null) {
				alertsItem.setCount(alertStore.getUnreadCount());
			} else {
				alertsItem.setCount(0);
			}
		}
		if (outboxItem != null) {
			if (this.outbox != null) {
				outboxItem.setCount(this.outbox.getItemCount());
			} else {
				outboxItem.setCount(0);
			}
		}
	}

	/**
	 * Shows a loading message while the outbox is null and an empty message when it has no items;
	 * otherwise it adds the outbox to the canvas on first use and makes it home.
	 */
	private void showPending() {
		DebugLog.debug("Show Outbox");
		if (this.outbox == null) {
			DebugLog.debug("Outbox is null");
			//still loading
			showMessage(Resources.get("T_PENDING_UPLOADS"), Resources.get("S_OUTBOX_LOADING"));
		} else if (outbox.isEmpty()) {
			DebugLog.debug("Outbox is still empty.");
			showMessage(Resources.get("T_PENDING_UPLOADS"), Resources.get("S_OUTBOX_EMPTY"));
		} else {
			DebugLog.debug("Activating Outbox");
			canvas.setHeader(headerBar);
			if (!canvas.containsItem(outbox)) {
				canvas.addItem(outbox, false);
			}
			this.outbox.show();
			canvas.setHome(outbox);
		}
	}

	/**
	 * destroyApp stops the workers before notifyDestroyed; any failure is only logged.
	 */
	public final void exitApp() {
		try {
			destroyApp(true);
			notifyDestroyed();
			DebugLog.log("Exit!!!");
		} catch (Exception ex) {
			DebugLog.log("Exit Failed");
		}
	}

	/**
	 * @return the tutorialHelper
	 */
	public final TutorialController getTutorialHelper() {
		return tutorialHelper;
	}

	/**
	 * Package-level helper for the start-up threads: it scans the directories, adds a sample image
	 * on a first run without a camera, loads the thumbnail cache and fills the gallery. It needs
	 * fileSystem and galleryForm, which startProgram creates.
	 */
	static void loadImages(MainMIDlet m, String[] dirs) {
		DebugLog.log("TS load images:" + System.currentTimeMillis());
		m.fileSystem.scanDirectories(dirs);

		if (!m.hasCamera && !m.config.isIntroDone()) {
			m.fileSystem.addSampleImage();
		}
		DebugLog.log("TS load cache:" + System.currentTimeMillis());
		m.fileSystem.getThumbnailCache().loadThumbnails();
		DebugLog.log("TS gallery.init()" + System.currentTimeMillis());
		m.galleryForm.loadInitialImages();
	}

	static GalleryList getGallery(MainMIDlet m) {
		return m.galleryForm;
	}

	static PageCanvas getCanvas(MainMIDlet m) {
		return m.canvas;
	}

	/**
	 * Builds the outbox with its commands and loads the saved pending uploads; it needs
	 * galleryForm for its image loader.
	 */
	static void initPending(MainMIDlet m) {
		DebugLog.log("initPending()");
		m.outbox = new PendingUploadList(m.fileSystem, m.galleryForm.getImageLoader());
		m.outbox.addCommand(MenuCommands.uploadPendingCommand);
		m.outbox.addCommand(MenuCommands.uploadAllPendingCommand);
		m.outbox.addCommand(MenuCommands.deletePendingCommand);
		m.outbox.addCommand(MenuCommands.deleteAllPendingCommand);
		m.outbox.addCommand(MenuCommands.outboxBackCommand);
		m.outbox.setTitle(Resources.get("T_PENDING_UPLOADS"));
		m.outbox.setCommandListener(m);
		m.outbox.loadPending();
	}

	static VirtualList getMainMenuForm(MainMIDlet m) {
		return m.mainMenuForm;
	}

	static Object getLock(MainMIDlet m) {
		return m.lock;
	}

	/**
	 * Sets ready to true, which ends uploadScans' wait at its next poll.
	 */
	static boolean setReady(MainMIDlet m, boolean ready) {
		m.ready = true;
		return true;
	}

	static boolean isGridInitialized(MainMIDlet m) {
		return m.gridInitialized;
	}

	static HeaderBar getHeaderBar(MainMIDlet m) {
		return m.headerBar;
	}

	/**
	 * Lets package classes such as the loader thread continue start-up after the permission form.
	 */
	static void startProgramFor(MainMIDlet mainMIDlet) {
		mainMIDlet.startProgram();
	}

	static ContactListScreen getShareField(MainMIDlet m) {
		return m.shareField;
	}

	static EditField getTitleField(MainMIDlet m) {
		return m.titleField;
	}

	static UploadManager getUploader(MainMIDlet m) {
		return m.uploader;
	}
}

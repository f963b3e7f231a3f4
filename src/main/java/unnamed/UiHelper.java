/*
 * Static helpers for a MIDP canvas interface: shared fonts and commands, a background loader,
 * string splitting, framed-panel drawing, keypad and soft-key mapping, key-hint images, a stored
 * version check and email quoting. The four draw methods share two bar images. They are built
 * lazily, sized from the width passed by the first call that finds them null, and later calls
 * reuse them whatever width they pass. checkStoredVersion writes the current version through
 * saveVersion when the record store is empty; otherwise it compares the stored and current
 * versions part by part using parseVersion. Several helpers print caught exceptions and return
 * null or false instead of throwing.
 */
package unnamed;

import com.dalritia.DebugLog;

import com.dalritia.MainMIDlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class UiHelper {
	/**
	 * Left half of the top and bottom bar, each (width/2)+1 pixels wide; draw methods add the
	 * right half as a mirrored copy. Both are set together by buildBarImages.
	 */
	private static Image topBar = null;
	private static Image bottomBar = null;
	public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font underlinedFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * Command labels are looked up through Resources once, when the class is initialised.
	 */
	public static Command backCommand = new Command(Resources.get("C_BACK"),
			Command.BACK, 0);
	public static Command exitCommand = new Command(Resources.get("C_EXIT"),
			Command.EXIT, 1);
	public static Command logCommand = new Command("*" + Resources.get("C_LOG"),
			Command.ITEM, 13);
	public static Command cancelCommand = new Command(Resources.get("C_CANCEL"),
			Command.CANCEL, 0);
	public static Command okCommand = new Command(Resources.get("C_OK"),
			Command.OK, 0);
	public static Command clearLogCommand = new Command("Clear Log",
			Command.ITEM, 5);
	/**
	 * Created on the first getKeyImage call; maps a resource path to its loaded Image so each key
	 * image is read only once.
	 */
	private static Hashtable keyImageCache = null;

	private UiHelper() {
	}

	/**
	 * Picks the background by the small font's height: 16 pixels or less loads the normal image,
	 * anything taller loads the big one. Returns null after printing the stack trace if loading
	 * fails.
	 */
	public static Image loadBackgroundImage() {
		Image img = null;
		try {
			if (smallFont.getHeight() <= 16) {
				DebugLog.logConsole("loading dalritia_bg_wide.png");
				img = Image.createImage("/dalritia_bg_wide.png");
			} else {
				DebugLog.logConsole("loading dalritia_big_bg_wide.png");
				img = Image.createImage("/dalritia_big_bg_wide.png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}

	/**
	 * Counts delimiters first, so the result always has count+1 entries, with empty strings for
	 * adjacent or edge delimiters. Example: "a,,b," with ',' has 3 delimiters and gives ["a", "",
	 * "b", ""].
	 */
	private static String[] tokenize(String text, char delim) {
		DebugLog.logConsole("Tokenize");
		int numTokens = 0;

		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == delim) {
				numTokens++;
			}
		}

		String[] tokens = new String[numTokens + 1];
		int curChar = 0;

		for (int i = 0; i < numTokens; i++) {
			tokens[i] = text.substring(curChar, text.indexOf(delim, curChar));
			DebugLog.logConsole("TOKEN: " + tokens[i]);
			curChar = text.indexOf(delim, curChar) + 1;
		}
		tokens[numTokens] = text.substring(curChar);
		DebugLog.logConsole("TOKEN2 :" + tokens[numTokens]);

		return tokens;
	}

	/**
	 * Returns null if either argument is null, and the whole text as one element if delims is
	 * empty. Otherwise each later delimiter character is replaced by the first, so a
	 * single-character tokenize handles all of them: "a;b c" with delims "; " becomes "a;b;c" and
	 * yields three tokens.
	 */
	public static String[] split(String text, String delims) {
		if ((delims == null) || (text == null))
			return null;
		if (delims.length() == 0) {
			String[] temp = new String[1];
			temp[0] = text;
			return temp;
		}

		// The ',' is only a placeholder; the first loop pass always overwrites it, because delims
		// is non-empty here.
		char match = ',';
		for (int i = 0; i < delims.length(); i++) {
			if (i == 0) {
				match = delims.charAt(i);
			} else {
				text = text.replace(delims.charAt(i), match);
			}
		}
		return tokenize(text, match);
	}

	/**
	 * Composes the left half of each bar on an image (outerWidth/2)+1 wide. The corner piece goes
	 * at x=0 and middle pieces are tiled from the corner's width to the right edge. The bottom bar
	 * uses its own corner and the middle piece rotated 180 degrees, aligned to the image bottom.
	 * Each image's height is taken from its corner image.
	 */
	private static void buildBarImages(int outerWidth) {
		Image middleBarImg = null;
		Image topSquareBarImg = null;
		Image bottomSquareBarImg = null;
		try {
			middleBarImg = Image.createImage("/bar_top.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			topSquareBarImg = Image.createImage("/bar_top_corner.png");
		} catch (Exception e) {
		}
		try {
			bottomSquareBarImg = Image.createImage("/bar_bottom_corner.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		topBar = Image.createImage((outerWidth / 2) + 1, topSquareBarImg
				.getHeight());
		bottomBar = Image.createImage((outerWidth / 2) + 1, bottomSquareBarImg
				.getHeight());
		Graphics topgg = topBar.getGraphics();
		Graphics bottomgg = bottomBar.getGraphics();
		// Counts the whole middle pieces that fit after the corner; the loop draws one extra so a
		// partial piece, clipped at the edge, fills the remainder. Example: width 101, corner 10,
		// middle 8 gives (51-10)/8 = 5, so six pieces cover x = 10..57.
		int middleBarCount = ((topgg.getClipWidth() - topSquareBarImg
				.getWidth()) / middleBarImg.getWidth());
		topgg.setColor(0xffffff);
		bottomgg.setColor(0xffffff);
		topgg.fillRect(0, 0, topgg.getClipWidth(), topgg.getClipHeight());
		bottomgg.fillRect(0, 0, bottomgg.getClipWidth(), bottomgg
				.getClipHeight());
		int currentXPos = topSquareBarImg.getWidth();
		for (int i = 0; i < middleBarCount + 1; i++) {
			topgg.drawImage(middleBarImg, currentXPos + i
					* middleBarImg.getWidth(), 0, Graphics.TOP
					| Graphics.LEFT);
			// the bottom bar uses the middle piece rotated by 180 degrees
			bottomgg
					.drawRegion(middleBarImg, 0, 0, middleBarImg.getWidth(),
							middleBarImg.getHeight(),
							Sprite.TRANS_ROT180, currentXPos + i
									* middleBarImg.getWidth(), bottomgg
									.getClipHeight(), Graphics.BOTTOM
									| Graphics.LEFT);
		}
		topgg.drawImage(topSquareBarImg, 0, 0, Graphics.TOP | Graphics.LEFT);
		bottomgg.drawImage(bottomSquareBarImg, 0, bottomgg.getClipHeight(),
				Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Draws each bar as the stored left half plus a mirrored copy anchored to the right edge. The
	 * +1 in the half width makes the halves overlap, so odd widths leave no gap: with width 101,
	 * they cover 0..50 and 50..100. Side lines join the bars at the top and bottom, and the
	 * caller's colour is restored at the end.
	 */
	public static void drawTopBar(Graphics g, int xPos, int yPos, int width,
			int height) {
		int origCol = g.getColor();
		if (topBar == null) {
			buildBarImages(width);
		}
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		// paint the upper bar
		g.drawRegion(topBar, 0, 0, topBar.getWidth(), topBar.getHeight(),
				Sprite.TRANS_NONE, xPos, yPos, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(topBar, 0, 0, topBar.getWidth(), topBar.getHeight(),
				Sprite.TRANS_MIRROR, xPos + width, yPos, Graphics.TOP
						| Graphics.RIGHT);
		// The source width comes from topBar, which equals bottomBar's width because both are
		// built from the same outerWidth.
		g.drawRegion(bottomBar, 0, 0, topBar.getWidth(), bottomBar.getHeight(),
				Sprite.TRANS_NONE, xPos, yPos + height, Graphics.BOTTOM
						| Graphics.LEFT);
		g.drawRegion(bottomBar, 0, 0, topBar.getWidth(), bottomBar.getHeight(),
				Sprite.TRANS_MIRROR, xPos + width, yPos + height,
				Graphics.BOTTOM | Graphics.RIGHT);
		g.setColor(0x6F82A2);
		g.drawLine(xPos, yPos + topBar.getHeight(), xPos, yPos + height
				- bottomBar.getHeight());
		g.drawLine(xPos + width - 1, yPos + topBar.getHeight(), xPos + width
				- 1, yPos + height - bottomBar.getHeight());
		g.setColor(origCol);
	}

	/**
	 * Uses only the top bar. Its bottom corners are that bar flipped vertically (mirror plus
	 * 180-degree rotation on the left, plain rotation on the right), and the side lines stop one
	 * top-bar height from each end.
	 */
	public static void drawFrame(Graphics g, int xPos, int yPos, int width,
			int height) {
		int origCol = g.getColor();
		if (topBar == null) {
			buildBarImages(width);
		}
		g.setColor(0xffffff);
		g.fillRect(xPos, yPos, width, height);
		g.drawRegion(topBar, 0, 0, topBar.getWidth(), topBar.getHeight(),
				Sprite.TRANS_NONE, xPos, yPos, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(topBar, 0, 0, topBar.getWidth(), topBar.getHeight(),
				Sprite.TRANS_MIRROR, xPos + width, yPos, Graphics.TOP
						| Graphics.RIGHT);
		g.drawRegion(topBar, 0, 0, topBar.getWidth(), topBar.getHeight(),
				Sprite.TRANS_MIRROR_ROT180, xPos, yPos + height, Graphics.BOTTOM
						| Graphics.LEFT);
		g.drawRegion(topBar, 0, 0, topBar.getWidth(), topBar.getHeight(),
				Sprite.TRANS_ROT180, xPos + width, yPos + height,
				Graphics.BOTTOM | Graphics.RIGHT);
		g.setColor(0x6F82A2);
		g.drawLine(xPos, yPos + topBar.getHeight(), xPos, yPos + height
				- topBar.getHeight());
		g.drawLine(xPos + width - 1, yPos + topBar.getHeight(), xPos + width
				- 1, yPos + height - topBar.getHeight());
		g.setColor(origCol);
	}

	/**
	 * Uses only the bottom bar, flipped vertically at the top and unchanged at the bottom. Only
	 * bottomBar is tested for null, which is enough because buildBarImages sets both images
	 * together.
	 */
	public static void drawBottomBar(Graphics g, int xPos, int yPos, int width,
			int height) {
		int origCol = g.getColor();
		if (bottomBar == null) {
			buildBarImages(width);
		}
		g.setColor(0xffffff);
		g.fillRect(xPos, yPos, width, height);
		g.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(), topBar.getHeight(),
				Sprite.TRANS_MIRROR_ROT180, xPos, yPos, Graphics.TOP
						| Graphics.LEFT);
		g.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(), topBar.getHeight(),
				Sprite.TRANS_ROT180, xPos + width, yPos, Graphics.TOP
						| Graphics.RIGHT);
		g.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(), topBar.getHeight(),
				Sprite.TRANS_NONE, xPos, yPos + height, Graphics.BOTTOM
						| Graphics.LEFT);
		g.drawRegion(bottomBar, 0, 0, bottomBar.getWidth(), topBar.getHeight(),
				Sprite.TRANS_MIRROR, xPos + width, yPos + height,
				Graphics.BOTTOM | Graphics.RIGHT);
		g.setColor(0x6F82A2);
		g.drawLine(xPos, yPos + bottomBar.getHeight(), xPos, yPos + height
				- bottomBar.getHeight());
		g.drawLine(xPos + width - 1, yPos + bottomBar.getHeight(), xPos + width
				- 1, yPos + height - bottomBar.getHeight());
		g.setColor(origCol);
	}

	/**
	 * Draws just the top bar, with side lines running to yPos+height, so the bottom of the panel
	 * stays open.
	 */
	public static void drawOpenPanel(Graphics g, int xPos, int yPos, int width,
			int height) {
		int origCol = g.getColor();
		if (topBar == null) {
			buildBarImages(width);
		}
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		// paint the upper bar
		g.drawRegion(topBar, 0, 0, topBar.getWidth(), topBar.getHeight(),
				Sprite.TRANS_NONE, xPos, yPos, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(topBar, 0, 0, topBar.getWidth(), topBar.getHeight(),
				Sprite.TRANS_MIRROR, xPos + width, yPos, Graphics.TOP
						| Graphics.RIGHT);
		g.setColor(0x6F82A2);
		g.drawLine(xPos, yPos + topBar.getHeight(), xPos, yPos + height);
		g.drawLine(xPos + width - 1, yPos + topBar.getHeight(), xPos + width
				- 1, yPos + height);
		g.setColor(origCol);
	}

	/*
	 * Maps a keypad key code to its character, '_' for any other key.
	 */
	public static char mapNumKey(int keyCode) {
		char keyChar = '_';
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			keyChar = '0';
			break;
		case Canvas.KEY_NUM1:
			keyChar = '1';
			break;
		case Canvas.KEY_NUM2:
			keyChar = '2';
			break;
		case Canvas.KEY_NUM3:
			keyChar = '3';
			break;
		case Canvas.KEY_NUM4:
			keyChar = '4';
			break;
		case Canvas.KEY_NUM5:
			keyChar = '5';
			break;
		case Canvas.KEY_NUM6:
			keyChar = '6';
			break;
		case Canvas.KEY_NUM7:
			keyChar = '7';
			break;
		case Canvas.KEY_NUM8:
			keyChar = '8';
			break;
		case Canvas.KEY_NUM9:
			keyChar = '9';
			break;
		case Canvas.KEY_STAR:
			keyChar = '*';
			break;
		case Canvas.KEY_POUND:
			keyChar = '#';
			break;
		}
		// Every key is logged, including unmapped ones that come out as '_'.
		DebugLog.logConsole("Num key action:" + keyChar);
		return keyChar;
	}

	/**
	 * Picks the image from the first "(n)" marker found, testing 1 to 9, then 0, *, and # in that
	 * order, so "(2) (5)" gives the key2 image. Returns null if no marker matches or the image
	 * fails to load.
	 */
	public static Image getKeyImage(String alphaCaps) {

		if (keyImageCache == null) {
			keyImageCache = new Hashtable();
		}
		String imgName = null;
		Image keyImage = null;
		if (alphaCaps.indexOf("(1)") >= 0) {
			imgName = "/key1.png";
		} else if (alphaCaps.indexOf("(2)") >= 0) {
			imgName = "/key2.png";
		} else if (alphaCaps.indexOf("(3)") >= 0) {
			imgName = "/key3.png";
		} else if (alphaCaps.indexOf("(4)") >= 0) {
			imgName = "/key4.png";
		} else if (alphaCaps.indexOf("(5)") >= 0) {
			imgName = "/key5.png";
		} else if (alphaCaps.indexOf("(6)") >= 0) {
			imgName = "/key6.png";
		} else if (alphaCaps.indexOf("(7)") >= 0) {
			imgName = "/key7.png";
		} else if (alphaCaps.indexOf("(8)") >= 0) {
			imgName = "/key8.png";
		} else if (alphaCaps.indexOf("(9)") >= 0) {
			imgName = "/key9.png";
		} else if (alphaCaps.indexOf("(0)") >= 0) {
			imgName = "/key0.png";
		} else if (alphaCaps.indexOf("(*)") >= 0) {
			imgName = "/key_star.png";
		} else if (alphaCaps.indexOf("(#)") >= 0) {
			imgName = "/key_pound.png";
		}
		try {
			if (imgName != null) {
				keyImage = (Image) keyImageCache.get(imgName);
				if (keyImage == null) {
					keyImage = Image.createImage(imgName);
					keyImageCache.put(imgName, keyImage);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return keyImage;
	}

	/**
	 * Keeps the app version string in record 1. If the store has any records, record 1 is
	 * overwritten; otherwise the version is added as the first record. Failures are printed and
	 * ignored.
	 */
	public static void saveVersion(String recordStoreName) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			byte[] versionData = com.dalritia.AppState.appVersion.getBytes();
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, versionData, 0, versionData.length);
			} else {
				int recordId = recordStore.addRecord(versionData, 0,
						versionData.length);
				DebugLog.logConsole("put version in record Id=" + recordId);
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the stored version is equal to or newer than currentVersion, comparing
	 * major, minor, then patch as numbers. For example, stored 1.10.0 against current 1.9.3 is
	 * true because 10 > 9. An empty store is initialised and counts as a match. A record 1 longer
	 * than 30 bytes, an unparsable version or a store error all end in false.
	 */
	public static boolean checkStoredVersion(String recordStoreName,
			String currentVersion) {
		DebugLog.log("Checking RS Version: " + recordStoreName);
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			if (recordStore.getNumRecords() < 1) { // nothing saved yet: store
				// the current version
				DebugLog.log("RS is empty: OK version, initializing");
				saveVersion(recordStoreName);
				return true;
			}

			// otherwise read the version
			byte[] data;
			if ((data = recordStore.getRecord(1)).length <= 30) {
				String version = new String(data);
				// Closes the store and sets it to null before comparing, so the finally block does
				// not close it a second time.
				recordStore.closeRecordStore();
				recordStore = null;
				int currentVersionParts[] = parseVersion(currentVersion);
				int storedVersionParts[] = parseVersion(version);
				if (storedVersionParts[0] > currentVersionParts[0]) {
					return true;
				} else if (storedVersionParts[0] != currentVersionParts[0]) {
					return false;
				} else { // major match
					if (storedVersionParts[1] > currentVersionParts[1]) {
						return true;
					} else if (storedVersionParts[1] != currentVersionParts[1]) {
						return false;
					} else { // major, minor match
						if (storedVersionParts[2] >= currentVersionParts[2]) {
							return true;
						}
						return false;
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log("Load Pending Exception:" + e.getClass());
			e.printStackTrace();
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Expects exactly three dot-separated numbers: the text before the first dot, between the
	 * first and last dot, and after the last dot. "2.4.1" gives {2, 4, 1}. Fewer dots or a
	 * non-numeric part throws, and checkStoredVersion catches it.
	 */
	private static int[] parseVersion(String version) {
		int parts[] = new int[3];
		int firstDot = version.indexOf('.');
		int secondDot = version.lastIndexOf('.');
		parts[0] = Integer.valueOf(version.substring(0, firstDot));
		parts[1] = Integer.valueOf(version.substring(firstDot + 1, secondDot));
		parts[2] = Integer.valueOf(version.substring(secondDot + 1));
		DebugLog.logConsole("Version parsed:" + parts[0] + "." + parts[1] + "."
				+ parts[2]);
		return parts;
	}

	/*
	 * Maps soft, clear and back keys to 1003 (left soft), 1004 (right soft),
	 * 1002 (clear) and 1005 (back); other keys are returned unchanged.
	 */
	public static int normalizeKey(Canvas canvas, int keyCode) {
		// Any key with a game action is returned unchanged, so the name and code mapping below
		// only sees keys without one.
		if (canvas.getGameAction(keyCode) != 0) {
			return keyCode;
		}
		String keyName = "";
		// For codes getKeyName rejects, keyName stays empty and only the raw-code switch can
		// match.
		try {
			keyName = canvas.getKeyName(keyCode).toUpperCase();
			DebugLog.logConsole("key: " + keyName);
		} catch (IllegalArgumentException e) {
			// key code is not recognized
		}
		if ("SOFT1".equals(keyName) || "LEFT SOFTKEY".equals(keyName)) {
			keyCode = 1003;
		} else if ("SOFT2".equals(keyName) || "RIGHT_SOFTKEY".equals(keyName)) {
			keyCode = 1004;
		} else if ("CLEAR".equals(keyName) || "C".equals(keyName)) {
			keyCode = 1002;
		} else if ("BACK".equals(keyName)) {
			keyCode = 1005;
		} else {
			// Falls back to raw codes when the key name matches none of the names above; any other
			// code passes through unchanged.
			switch (keyCode) {
			case -6:
				keyCode = 1003;
				break;
			case -7:
				keyCode = 1004;
				break;
			case -8:
				keyCode = 1002;
				break;
			case -11:
				keyCode = 1005;
				break;
			}
		}
		return keyCode;
	}

	/**
	 * Quotes the local part of the email address if it starts or ends with a
	 * period, contains two periods in a row or contains a character outside
	 * the allowed set.
	 * 
	 * @param emailAddress
	 *            the untested input email address
	 * @return email address with quotes around the local part if invalid, or
	 *         an empty string if the address has no '@'
	 */
	public static String formatEmailAddress(String emailAddress) {
		// Splits at the last '@', so "a@b@c" has local part "a@b". Because '@' is not in the
		// allowed set, that part is quoted, giving "\"a@b\"@c".
		int at = emailAddress.lastIndexOf('@');
		if (at < 0) {
			return "";
		}
		String localPart = emailAddress.substring(0, at);
		String domain = emailAddress.substring(at + 1);
		// Check that the local part does not have invalid characters
		final String atext = "!#$%\ufffd*+-/=?^_`{|}~.";
		boolean invalidLocal = false;
		// not allowed to starts or ends with a period
		if (localPart.endsWith(".") || localPart.startsWith(".")
				|| localPart.indexOf("..") >= 0) {
			invalidLocal = true;
		} else {
			// Only ASCII letters and digits are accepted directly. Any other character outside
			// atext, such as a space or a quote, makes the local part invalid. An empty local part
			// passes unquoted.
			int len = localPart.length();
			for (int i = 0; i < len; i++) {
				char c = localPart.charAt(i);
				if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')
						|| (c >= 'a' && c <= 'z')) {
					continue;
				}
				if (atext.indexOf(c) >= 0) {
					continue;
				}
				invalidLocal = true;
				break;
			}
		}
		if (invalidLocal) {
			emailAddress = "\"" + localPart + "\"@" + domain;
		}
		return emailAddress;
	}
}

/*
 * Static helpers for a MIDP application: they translate device key codes, keep the application
 * version in a record store and compare it with the running version, sort scanned items, format
 * times, strip phone numbers to digits and map item types to localized labels. The helpers are
 * independent except that shouldUpdateVersion reads record 1 and calls saveVersionRecord and
 * parseVersion. The only shared state is the public font fields, which nothing in this class
 * assigns.
 */
package com.dalritia;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Resources;
import unnamed.ValueEvaluator;
import unnamed.ScanItem;

public final class AppUtils {
	

	public static Font bodyFont;

	public static Font smallFont;

	public static Font boldFont;

	public static Font captionFont;

	public static Font titleFont;

	public static Font headingFont;

	public static Font monoFont;

	public static Font italicFont;

	public static Font footerFont;

	private AppUtils() {
	}

	/**
	 * Maps the twelve keypad codes (0-9, star, pound) to their characters; any other code, such as
	 * a soft or arrow key, yields '_'.
	 */
	public static char numKeyToChar(int keyCode) {
		char keyChar = '_';
		switch (keyCode) {
		case Canvas.KEY_STAR:
			keyChar = '*';
			break;
		case Canvas.KEY_POUND:
			keyChar = '#';
			break;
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
		default:
		}
		DebugLog.debug("Num key action:" + keyChar);
		return keyChar;
	}

	/**
	 * Stores the version of this application in the given record store,
	 * replacing the first record if there is one.
	 */
	public static void saveVersionRecord(String rsName) {

		RecordStore rs = null;

		byte[] data;

		try {
			// The store is created if absent. When it already has records, record ID 1 is
			// overwritten in place; otherwise the version is added, and shouldUpdateVersion reads
			// it back as record 1.
			rs = RecordStore.openRecordStore(rsName, true);

			data = AppState.appVersion.getBytes();

			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length); // update
			} else {
				// add record
				int recordId = rs.addRecord(data, 0, data.length); 
				DebugLog.debug("put version in record Id=" + recordId);
			}

			rs.closeRecordStore();

		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the stored version is at least currVersion, comparing major, then minor,
	 * then patch as numbers. For example, stored 1.10.0 against 1.9.4 gives true, 1.2.3 against
	 * 1.2.5 gives false, and equal versions give true. An empty store is first filled with
	 * AppState.appVersion and yields true. A record over 30 bytes, or any exception such as a
	 * malformed version, yields false.
	 */
	public static boolean shouldUpdateVersion(String rsName, String currVersion) {

		DebugLog.log("Checking RS Version: " + rsName);

		RecordStore rs = null;
		byte[] data;
		String savedVersion = null;

		try {
			rs = RecordStore.openRecordStore(rsName, true);

			if (rs.getNumRecords() < 1) {
				DebugLog.log("RS is empty: OK version, initializing");
				saveVersionRecord(rsName);
				return true;
			}

			data = rs.getRecord(1);

			if (data.length > 30) {
				return false;
			}

			savedVersion = new String(data);

			// It is closed and nulled here so that the finally block, which closes the store on
			// the early returns, does not close it a second time.
			rs.closeRecordStore();
			rs = null;

			int[] currVer = parseVersion(currVersion);
			int[] savedVer = parseVersion(savedVersion);

			// Compare versions:
			if (savedVer[0] > currVer[0])
				return true;
			if (savedVer[0] != currVer[0])
				return false;
			if (savedVer[1] > currVer[1])
				return true;
			if (savedVer[1] != currVer[1])
				return false;
			if (savedVer[2] < currVer[2])
				return false;
			return true;

		} catch (Exception e) {
			DebugLog.log("Load Pending Exception:" + e.getClass());
			e.printStackTrace();
			return false;

		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Splits at the first and last '.', so "2.10.3" gives {2, 10, 3}. Fewer than two periods makes
	 * a substring range invalid and throws, as does any non-numeric part; shouldUpdateVersion
	 * turns either into false.
	 */
	private static int[] parseVersion(String version) {

		int[] parsedVersion = new int[3];
		int period1 = version.indexOf('.');
		int period2 = version.lastIndexOf('.');

		int major = Integer.valueOf(version.substring(0, period1));
		int minor = Integer.valueOf(version.substring(period1 + 1, period2));
		int patch = Integer.valueOf(version.substring(period2 + 1));

		parsedVersion[0] = major;
		parsedVersion[1] = minor;
		parsedVersion[2] = patch;

		DebugLog.debug("Version parsed:" + parsedVersion[0] + "."
				+ parsedVersion[1] + "." + parsedVersion[2]);

		return parsedVersion;
	}

	/**
	 * Keys with a game action pass through. Other keys are matched by upper-cased name, then by
	 * raw code, to 1003 left soft, 1004 right soft, 1002 clear or 1005 back; e.g. with no name
	 * match, code -6 gives 1003. Unmatched codes come back unchanged.
	 */
	public static int normalizeKeyCode(Canvas canvas, int keyCode) {
		// keys that map to a game action are returned unchanged
		if (canvas.getGameAction(keyCode) != 0) {
			return keyCode;
		} else {
			// Stays empty if getKeyName throws, which sends the key to the raw-code fallback.
			String keyName = "";
			int newKeyCode = keyCode;

			// get the key name, in a try-catch just in case this would throw an
			// IllegalArgumentException for some reason.
			try {
				keyName = canvas.getKeyName(keyCode).toUpperCase();
			} catch (IllegalArgumentException e) {
			}

			if ("SOFT1".equals(keyName) || "LEFT SOFTKEY".equals(keyName)) {
				newKeyCode = 1003; // left soft key
			} else if ("SOFT2".equals(keyName) || "RIGHT_SOFTKEY".equals(keyName)) {
				newKeyCode = 1004; // right soft key
			} else if ("CLEAR".equals(keyName) || "C".equals(keyName)
					|| "BACKSPACE".equals(keyName)) {
				newKeyCode = 1002; // clear
			} else if ("BACK".equals(keyName) || "ESCAPE".equals(keyName)) {
				newKeyCode = 1005; // back
			} else {
				// Key name was not interpreted: fall back to raw key codes
				switch (keyCode) {
				case -6:
					newKeyCode = 1003;
					break;
				case -7:
					newKeyCode = 1004;
					break;
				case -8:
					newKeyCode = 1002;
					break;
				case -11:
					newKeyCode = 1005;
					break;
				}
			}

			return newKeyCode;
		}
	}

	/**
	 * Types 1 to 4 map to resource strings; any other value gives an empty label rather than null.
	 */
	public static String getItemTypeLabel(int item_type) {
		switch (item_type) {
		case 1:
			return Resources.getString("S_NOTE");		
		case 2:
			return Resources.getString("S_WHITEBOARD");			
		case 3:
			return Resources.getString("S_BUSINESS_CARD");
		case 4:
			return Resources.getString("S_PHOTO");			
		default:
			return "";
		}				
	}

	/**
	 * Sorts the items between the two indexes (inclusive) in place.
	 * 
	 * @param items
	 *            the items to sort
	 * @param lower
	 *            first index of the range
	 * @param upper
	 *            last index of the range
	 * @param newestFirst
	 *            passed on to the item comparison
	 */
	public static void quickSort(Vector items, int lower, int upper, boolean newestFirst) {

		Object o = null;

		int j = upper;
		int i = lower;

		// The middle element is the pivot, e.g. range 0..4 pivots on index 2. Every element must
		// be a ScanItem, and the range must be non-empty with both bounds inside the vector.
		ValueEvaluator current = (ScanItem) items.elementAt((lower + upper) / 2);

		// Hoare-style partition: i skips items that evaluate before the pivot, j skips items the
		// pivot evaluates before, and out-of-place pairs are swapped until the indexes cross,
		// leaving lower..j and i..upper to sort.
		do {
			while (((ScanItem) items.elementAt(i)).evaluate(current, newestFirst) < 0) {
				i++;
			}
			while (current.evaluate((ScanItem) items.elementAt(j), newestFirst) < 0) {
				j--;
			}

			if (i <= j) {
				o = items.elementAt(i);
				items.setElementAt(items.elementAt(j), i);
				items.setElementAt(o, j);
				i++;
				j--;
			}

		} while (i < j);

		// Runs once, since the body always returns; it recurses only on a side that still holds at
		// least two elements.
		do {
			if (lower < j) {
				quickSort(items, lower, j, newestFirst);
			}
			if (i < upper) {
				quickSort(items, i, upper, newestFirst);
			}

			return;

		} while (true);

	}

	/**
	 * Formats a string according to the given format. Possible formats are: %H
	 * - hour in 24 hours %h - hour in 12 hours %i - minutes %s - seconds %Y -
	 * year in form "yyyy" %y - year in form "yy" %m - month %d - day %a - am/pm
	 * as "am" or "pm" %A - am/pm as "AM" or "PM" % - mask format character
	 * 
	 * @param timevalue
	 *            Time in milliseconds
	 * @param format
	 *            Format
	 * @return Formated string
	 */
	public static String formatDate(long timevalue, String format) {
		// A null format gives null; the Calendar uses the default time zone.
		if (format == null)
			return null;

		Calendar date = Calendar.getInstance();
		date.setTime(new Date(timevalue));

		StringBuffer buf = new StringBuffer(16);
		// Set by '%' so the next character is read as a field code. A code not handled below,
		// including a second '%', emits nothing, as does a trailing '%'.
		boolean outputNext = false;

		for (int i = 0; i < format.length(); i++) {
			char ch = format.charAt(i);

			if (outputNext) {
				switch (ch) {
				// Hours, minutes and seconds are padded to two digits, but month, day and %y are
				// not. So 9:07 pm with "%h:%i %A" gives "09:07 PM", and a 12-hour value of 0
				// prints as 12.
				case 'H':
					if (date.get(Calendar.HOUR_OF_DAY) >= 10)
						buf.append(date.get(Calendar.HOUR_OF_DAY));
					else
						buf.append("0" + date.get(Calendar.HOUR_OF_DAY));
					break;
				case 'h':
					if (date.get(Calendar.HOUR) >= 10)
						buf.append(date.get(Calendar.HOUR));
					else if (date.get(Calendar.HOUR) == 0)
						buf.append("12");
					else
						buf.append("0" + date.get(Calendar.HOUR));
					break;

				case 'i':
					if (date.get(Calendar.MINUTE) >= 10)
						buf.append(date.get(Calendar.MINUTE));
					else
						buf.append("0" + date.get(Calendar.MINUTE));
					break;
				case 's':
					if (date.get(Calendar.SECOND) >= 10)
						buf.append(date.get(Calendar.SECOND));
					else
						buf.append("0" + date.get(Calendar.SECOND));
					break;

				case 'm':
					// Calendar months count from 0, hence the + 1.
					buf.append(date.get(Calendar.MONTH) + 1);
					break;
				case 'd':
					buf.append(date.get(Calendar.DAY_OF_MONTH));
					break;
				case 'Y':
					buf.append(date.get(Calendar.YEAR));
					break;
				case 'y':
					buf.append(date.get(Calendar.YEAR) % 100);
					break;

				case 'a':
					if (date.get(Calendar.AM_PM) == Calendar.AM)
						buf.append("am");
					else
						buf.append("pm");
					break;
				case 'A':
					if (date.get(Calendar.AM_PM) == Calendar.AM)
						buf.append("AM");
					else
						buf.append("PM");
					break;
				}

				outputNext = false;

			} else {
				if (ch == '%') {
					outputNext = true;

				} else {
					buf.append(ch);
					outputNext = false;
				}
			}
		}

		return buf.toString();
	}

	/**
	 * Keeps only ASCII digits, plus a '+' when it is the first character; e.g. "+44 (20) 123-45"
	 * gives "+442012345". A '+' anywhere else is dropped.
	 */
	public static String extractDigits(String telFormattedStr) {
		
		char[] telStrAsChars;
		int strLength;
		String VALIDDIGITS = "0123456789";
		String PLUS = "+";
		char currentChar;
		StringBuffer formattedNumber;
		String returnNumber;

		telStrAsChars = telFormattedStr.toCharArray();
		strLength = telStrAsChars.length;
		formattedNumber = new StringBuffer();

		if (telFormattedStr.startsWith(PLUS)) { 
			formattedNumber.append(PLUS); // keep a leading +
		}

		for (int i = 0; i < strLength; i++) {
			currentChar = telStrAsChars[i];
			if (VALIDDIGITS.indexOf(currentChar) >= 0) {
				formattedNumber.append(currentChar);
			}
		}
		returnNumber = formattedNumber.toString();
		return returnNumber;
	}

}

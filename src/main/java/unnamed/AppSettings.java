/*
 * Keeps the user, device, key and flag settings as strings in one MIDP record store and caches
 * each in an instance field, while the server URLs and API host live in static fields that debug
 * mode points at staging values. Getters fill their field lazily through loadSettings, which first
 * pads a short store with placeholder records and reads only on a later call. Setters write
 * through saveRecord and, for most values, update the cached field only when the write succeeded.
 * The placeholder "_" stands for an empty value in both directions. Static helpers validate e-mail
 * addresses and passwords and format dates with %-codes.
 */
package unnamed;

import com.dalritia.DebugLog;

import com.dalritia.AppState;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Settings kept in the record store "dalritia_settings", one string per record ID: 1 email, 2 name, 3
 * phone number, 4 device ID, 5 session key, 6 activation code, 7 notifications, 8 service URL, 9
 * subscriber URL, 10 share location, 11 auto scan, 12 save history, 13 show tutorial, 14 last
 * update, 15 offline mode, 16 account key, 17 user key, 18 retired app key, 19 intro done (the
 * sample page removed), 20 unused, 21 API host, 22 camera save folder. An empty value
 * is stored as "_" and read back as "".
 */
public final class AppSettings {

    /**
     * Each cached field stays null until a full load fills it; after that it holds the record text
     * with "_" turned into "", so null means not loaded and "" means stored empty.
     */
    private String email = null;
    private String name = null;
    private String deviceId = null;
    private String sessionKey = null;
    private String phoneNumber = null;
    private String activationCode = null;
    /**
     * Filled from record 7, where only the text "1" counts as enabled.
     */
    public boolean notificationsEnabled = false;

    private String shareLocation = null;
    private String autoScan = null;
    private String saveHistory = null;
    private String showTutorial = null;
    private String lastUpdate = null;
    private String offlineMode = null;
    private String accountKey = null;
    private String userKey = null;
    private String retiredAppKey = null;
    private String introDone = null;
    private String saveLocation = null;

    /** Records of the store; a shorter store is padded with blank records. */
    private static final int RECORDS = 22;

    /**
     * endpointUrl copies this value once when the class is initialized, so assigning shortUrl
     * later leaves endpointUrl unchanged.
     */
    public static String shortUrl = "http://m.docsnap.example/e.aspx";
    /** The web pages' entry point: the help links and the launch URLs. */
    public static String endpointUrl = shortUrl;
    public static String apiHost = "mobileapp.docsnap.example";
    /**
     * Every place that changes baseUrl (the constructor, setBaseUrl, loadSettings) also rebuilds
     * serviceUrl by appending "/Default.aspx" to it.
     */
    public static String baseUrl = "http://mobileapp.docsnap.example/MobileScan.Server.ApplicationServer";

// Main service URL
    public static String serviceUrl = baseUrl + "/Default.aspx";
    public static String subscriberUrl = "http://mobileapp.docsnap.example/MobileScan.Server.ApplicationServer/Subscribers/Default.aspx";

    /**
     * In debug mode the static host and URLs switch to staging values; because they are static,
     * this affects every user of the class, and a later debug-mode load can still override them
     * from records 8, 9 and 21.
     */
    public AppSettings() {
        if (AppState.debugMode) {
            apiHost = "staging.docsnap.example";
            baseUrl = "http://staging.docsnap.example/MobileScan.Server.ApplicationServer";
            serviceUrl = baseUrl + "/Default.aspx";
            subscriberUrl = "http://staging.docsnap.example/MobileScan.Server.ApplicationServer/Subscribers/Default.aspx";
        }
    }

    /**
     * Loads only when no code is cached, and reports true for a null or empty code; on a brand-new
     * store the first load only pads, so the code stays null and this returns true until activate
     * stores "1".
     */
    public final boolean needsActivation() {
        if (activationCode == null) {
            try {
                loadSettings();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if (activationCode == null || activationCode.equals("")) {
            return true;
        }

        return false;
    }

    /**
     * Builds "99", then zero padding, then at most 14 digits of a random long's absolute value,
     * and saves it as record 3; with a 10-digit value the loop adds zeros while the length is at
     * most 4, giving "99000" plus 10 digits (15 characters), while a 19-digit value gets no
     * padding and is cut to its first 14 digits (16 characters).
     */
    public final void generatePhoneNumber() {
        Random generator = new Random();
        StringBuffer buf = new StringBuffer();
        buf.append("99");
        String randomNumber = "" + (generator.nextLong());
        // The unary plus keeps the long numeric, so concatenating with "" yields its decimal text
        // without a sign.
        randomNumber = + Math.abs(Long.parseLong(randomNumber)) + "";
        while (buf.length() <= 14 - randomNumber.length()) {
            buf.append('0');
        }

        if (randomNumber.length() > 14)
            buf.append(randomNumber.substring(0, 14));
        else
            buf.append(randomNumber.substring(0));

        try {
            savePhoneNumber(buf.toString());
        } catch (Exception e) {
            DebugLog.log("Unable to generate new phoneNumber.");
            e.printStackTrace();
        }
    }

    /**
     * Like the other lazy getters, this loads only while the field is null; after a load that only
     * padded the store the field is still null and null is returned, and the next call tries
     * again.
     */
    public final String getDeviceId() {
        if (deviceId == null) {
            try {
                loadSettings();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return deviceId;
    }

    public final String getSessionKey() {
        if (sessionKey == null) {
            try {
                loadSettings();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return sessionKey;
    }

    public final String getPhoneNumber() {
        if (phoneNumber == null) {
            try {
                loadSettings();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return phoneNumber;
    }

    public final String getEmail() {
        if (email == null) {
            try {
                loadSettings();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return email;
    }

    /**
     * A null name makes saveRecord return false, so the cached name is kept; an empty name is
     * stored as "_" and cached as "".
     */
    public final void setName(String name) {
        if (saveRecord(name, 2)) {
            this.name = name;
        }
    }

    /**
     * Record 6 holding "1" makes needsActivation return false from then on.
     */
    public final void activate() throws Exception {
        if (saveRecord("1", 6)) {
            this.activationCode = "1";
        }

    }

    private void savePhoneNumber(String phoneNumber) throws Exception {
        if (saveRecord(phoneNumber, 3)) {
            this.phoneNumber = phoneNumber;
        }
    }

    /**
     * Writes record 8 and replaces the base and service URLs, even when the write fails. Record 8
     * is read back only in debug mode.
     */
    public static void setBaseUrl(String urlBase) throws Exception {
        saveRecord(urlBase, 8);

        baseUrl = urlBase;
        serviceUrl = urlBase + "/Default.aspx";
    }

    /** Record 21, read back only in debug mode like the URLs. */
    public static void setApiHost(String host) throws Exception {
        // The static host changes whether or not the write succeeded, as in setBaseUrl.
        saveRecord(host, 21);
        apiHost = host;
    }


    public static void setSubscriberUrl(String url) throws Exception {
        // The subscriber URL is replaced whether or not the write succeeded.
        saveRecord(url, 9);
        subscriberUrl = url;
    }

    /**
     * The email must be non-null, because toLowerCase runs before saveRecord's null check; both
     * the stored and the cached value are lowercased.
     */
    public final void setEmail(String email) throws Exception {
        if (saveRecord(email.toLowerCase(), 1)) {
            this.email = email.toLowerCase();
        }
    }

    public final void setNotificationsEnabled(boolean enabled) throws Exception {
        if (enabled) {
            saveRecord("1", 7);
        } else {
            saveRecord("0", 7);
        }

        // The flag is updated even when the write to record 7 failed.
        notificationsEnabled = enabled;
    }
    
    public final String getName() {
        if (name == null) {
            try {
                loadSettings();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return name;
    }

    /**
     * Opens the store without creating it, so it returns false until a load has created the store.
     * If id equals the next unused record ID the text is added and receives that ID, otherwise
     * record id is overwritten: with records 1 to 21 present, id 22 is added and id 5 is replaced.
     * Any exception, such as an id beyond the next ID, gives false.
     */
    private static boolean saveRecord(String text, int id) {
        RecordStore rs = null;

        if (text == null) {
            return false;
        }
        
        // The placeholder keeps a blank value as a real record; loadSettings maps it back to "".
        if (text.equals("")) text = "_";

        try
        {   

           rs = RecordStore.openRecordStore("dalritia_settings", false);

          byte[] recData=text.getBytes();

          int nextId = rs.getNextRecordID();

          if (nextId == id) {
              rs.addRecord(recData, 0, recData.length);
          } else {
              rs.setRecord(id, recData, 0, recData.length);
          }

        }
        catch (Exception e)
        {
           return false;
        }
        finally
        {
           // rs is still null when opening failed, and any exception from this close is swallowed.
           try { rs.closeRecordStore(); } catch (Exception e){ }
        }

    
        return true;
    }

    /**
     * Returns true only after every record was read; it returns false after a padding pass or when
     * a read throws, in which case fields read before the failure keep their new values.
     */
    public final boolean loadSettings() throws Exception {
        RecordStore rs = null;
        try
        {   

          // Passing true creates the store on first run, which saveRecord cannot do.
          rs = RecordStore.openRecordStore("dalritia_settings", true);

          int count = rs.getNumRecords();
          // A new or short store is padded with "_" records up to RECORDS. RMS numbers records
          // from 1 upward, so a new store gets IDs 1 to RECORDS. Nothing is read on this pass.
          if (count < RECORDS) {
            String blk = "_";
            for (int i = count; i < RECORDS; ++i) {
              rs.addRecord(blk.getBytes(), 0, blk.getBytes().length);
            }
            return false;
          }

          email = new String(rs.getRecord(1));
          if (email != null && email.equals("_")) {
              email = "";
          }
          name = new String(rs.getRecord(2));
          if (name != null && name.equals("_")) {
              name = "";
          }
          phoneNumber = new String(rs.getRecord(3));

        // In debug mode, records 8, 21 and 9 override the static URLs and host unless they still
        // hold the placeholder, and serviceUrl is rebuilt from the stored base URL.
        if (AppState.debugMode) {
            String url = new String(rs.getRecord(8));
            if (!url.equals("_")) {
                baseUrl = url;
                serviceUrl = url + "/Default.aspx";
            }
            String host = new String(rs.getRecord(21));
            if (!host.equals("_"))
                apiHost = host;

            String subscriber = new String(rs.getRecord(9));
            if (!subscriber.equals("_")) {
                subscriberUrl = subscriber;
            }
        }
          phoneNumber = new String(rs.getRecord(3));
          if (phoneNumber != null && phoneNumber.equals("_")) {
              phoneNumber = "";
          }

          deviceId = new String(rs.getRecord(4));
          if (deviceId != null && deviceId.equals("_")) {
              deviceId = "";
          }
          sessionKey = new String(rs.getRecord(5));
          if (sessionKey != null && sessionKey.equals("_")) {
              sessionKey = "";
          }
          activationCode = new String(rs.getRecord(6));

          if (activationCode != null && activationCode.equals("_")) {
              activationCode = "";
          }

          // Any other text, including the placeholder, means disabled.
          String notifications = new String(rs.getRecord(7));
          if (notifications.equals("1")) {
              notificationsEnabled = true;
          } else {
              notificationsEnabled = false;
          }

          shareLocation = new String(rs.getRecord(10));
          if (shareLocation != null && shareLocation.equals("_")) {
              shareLocation = "";
          }

          autoScan = new String(rs.getRecord(11));
          if (autoScan != null && autoScan.equals("_")) {
              autoScan = "";
          }

          saveHistory = new String(rs.getRecord(12));
          if (saveHistory != null && saveHistory.equals("_")) {
              saveHistory = "";
          }

          showTutorial = new String(rs.getRecord(13));
          if (showTutorial != null && showTutorial.equals("_")) {
              showTutorial = "";
          }

          lastUpdate = new String(rs.getRecord(14));
          if (lastUpdate != null && lastUpdate.equals("_")) {
              lastUpdate = "";
          }

          offlineMode = new String(rs.getRecord(15));
          if (offlineMode != null && offlineMode.equals("_")) {
              offlineMode = "";
          }
          // The records from 16 on use readRecord, which applies the same placeholder mapping.
          accountKey = readRecord(rs, 16);
          userKey = readRecord(rs, 17);
          retiredAppKey = readRecord(rs, 18);
          introDone = readRecord(rs, 19);
          saveLocation = readRecord(rs, 22);

        }
        catch (Exception e)
        {
           // Read errors are logged and reported as false rather than thrown.
           e.printStackTrace();
           DebugLog.log("Loading settings failed: " + e.getMessage() + "\n");
           return false;
        }
        finally
        {
           // An exception from closing is not caught here and leaves loadSettings, so callers
           // catch it.
           if (rs != null) rs.closeRecordStore();
        }

        return true;
    }

    /**
     * The only rule is a length of at least 6 characters.
     */
    public static boolean isValidPassword(String password) {
        if (password == null) return false;

        // Password cannot be less than 6 characters
        if (password.length() < 6) {
            return false;
        }

        return true;
    }

    public static boolean isValidEmail(String email) {
        if (email == null) {
            return false;
        }

        if (email.equals("")) return false;

        // Email cannot have a blank component
        // And it must have an @ and domain
        int atPos = email.indexOf('@');
        if (atPos <= 0 || atPos >= email.length() - 1) {
            return false;
        }

        // Only the last dot is checked, so dots before the '@' are allowed when another dot
        // follows it.
        int dotPos = email.lastIndexOf('.');

        // There must be at least one dot, and it must be after the @.
        // The dot cannot be at the start of the string.
        // The dot cannot be the last character.
        if (dotPos <= atPos || dotPos == 0 || dotPos == email.length() - 1) {
            return false;
        }

        // The dot cannot immediately follow the @.
        if (Math.abs(dotPos - atPos) <= 1) return false;

        // Must have at least 5 characters.  a@b.c
        if (email.length() < 5) return false;

        return true;
    }

    /**
     * Month and day are not zero-padded, so month 3, day 7 ends in "-3-7".
     */
    public static String formatDate(long time) {
        return AppSettings.formatDate(time, "%Y-%m-%d");
    }

    /**
     * Walks the pattern: a '%' marks the next character as a code, other characters are copied,
     * and an unknown code or a trailing '%' produces nothing. The codes H, h, i and s are padded
     * to two digits, while d, m and y are not. Calendar.getInstance uses the default time zone.
     */
    public static String formatDate(long d, String formatString) {
        if (formatString == null) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(d));
        StringBuffer buf = new StringBuffer(16);
        
        boolean foundControlChar = false;
        for (int i = 0; i < formatString.length(); i++) {
            char ch = formatString.charAt(i);
            
            if (foundControlChar) {
                foundControlChar = false;

                switch (ch) {
                    case 'A':
                        if (cal.get(Calendar.AM_PM) == Calendar.AM) {
                            buf.append("AM");
                        } else {
                            buf.append("PM");
                        }
                        break;

                    case 'a':
                        if (cal.get(Calendar.AM_PM) == Calendar.AM) {
                            buf.append("am");
                        } else {
                            buf.append("pm");
                        }
                        break;

                    case 'H':
                        if (cal.get(Calendar.HOUR_OF_DAY) >= 10) {
                            buf.append(cal.get(Calendar.HOUR_OF_DAY));
                        } else {
                            buf.append("0" + cal.get(Calendar.HOUR_OF_DAY));
                        }
                        break;

                    // Calendar.HOUR is 0 at noon and at midnight, and both print as "12"; hours 1
                    // to 9 get a leading zero.
                    case 'h':
                        if (cal.get(Calendar.HOUR) >= 10) {
                            buf.append(cal.get(Calendar.HOUR));
                        } else if (cal.get(Calendar.HOUR) == 0) {
                            buf.append("12");
                        } else {
                            buf.append("0" + cal.get(Calendar.HOUR));
                        }
                        break;

                    case 'd':
                        buf.append(cal.get(Calendar.DAY_OF_MONTH));
                        break;

                    case 'm':
                        buf.append(cal.get(Calendar.MONTH) + 1);
                        break;

                    case 'y':
                        // The two-digit year is not padded, so a year ending in 05 prints as "5".
                        int year = cal.get(Calendar.YEAR) % 100;
                        buf.append(year);
                        break;

                    case 'Y':
                        buf.append(cal.get(Calendar.YEAR));
                        break;

                    case 's':
                        if (cal.get(Calendar.SECOND) >= 10) {
                            buf.append(cal.get(Calendar.SECOND));
                        } else {
                            buf.append("0" + cal.get(Calendar.SECOND));
                        }
                        break;

                    case 'i':
                        if (cal.get(Calendar.MINUTE) >= 10) {
                            buf.append(cal.get(Calendar.MINUTE));
                        } else {
                            buf.append("0" + cal.get(Calendar.MINUTE));
                        }
                        break;
                }
            } else if (ch == '%') {
                foundControlChar = true;
                continue;
            } else {
                buf.append(ch);
            }
        }

        return buf.toString();
    }

    /**
     * True once record 11 holds a non-empty value; setAutoScan only ever writes "1", and
     * clearSettings is the only path here back to unset.
     */
    public final boolean hasAutoScan() {
        if (autoScan == null) {
            try {
                loadSettings();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (autoScan != null && autoScan.length() > 0) {
            return true;
        }

        return false;
    }
    
    /**
     * True once markTutorialDone has written "1" to record 13; a placeholder record reads as ""
     * and gives false.
     */
    public final boolean isTutorialDone() {
        if (showTutorial == null) {
            try {
                loadSettings();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (showTutorial != null && showTutorial.length() > 0) {
            return true;
        }

        return false;
    }


    /**
     * True once setOfflineMode has written "1" to record 15.
     */
    public final boolean hasOfflineMode() {
        if (offlineMode == null) {
            try {
                loadSettings();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (offlineMode != null && offlineMode.length() > 0) {
            return true;
        }

        return false;
    }
    
    /**
     * The flag setters write "1" and update their field only on a successful write.
     */
    public final void setShareLocation() {
        if (saveRecord("1", 10)) {
            shareLocation = "1";
        }
    }

    public final void setAutoScan() {
        if (saveRecord("1", 11)) {
            autoScan = "1";
        }
    }

    public final void markTutorialDone() {
        if (saveRecord("1", 13)) {
            showTutorial = "1";
        }
    }

    public final void setOfflineMode() {
        if (saveRecord("1", 15)) {
            offlineMode = "1";
        }
    }

    /**
     * Maps the placeholder to "", so a record never read back as "_" reaches the caller.
     */
    private static String readRecord(RecordStore rs, int id) throws Exception {
        String value = new String(rs.getRecord(id));
        return value.equals("_") ? "" : value;
    }

    /**
     * Reads the store when the new records were not read yet: a store that had to be padded is
     * read on the second load.
     */
    private void ensureLoaded() {
        // One load may only pad the store; a full read then sets accountKey to at least "", which
        // ends the loop. If the store cannot be opened, both tries fail and the fields stay null.
        for (int i = 0; i < 2 && accountKey == null; i++) {
            try {
                loadSettings();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The value of a key record; empty means not created yet and gives null. */
    private static String key(String value) {
        return (value == null || value.length() == 0) ? null : value;
    }

    /**
     * Returns null until a non-empty key has been stored in record 16.
     */
    public final String getAccountKey() {
        ensureLoaded();
        return key(accountKey);
    }

    public final void setAccountKey(String key) {
        if (saveRecord(key, 16)) {
            accountKey = key;
        }
    }

    public final String getUserKey() {
        ensureLoaded();
        return key(userKey);
    }

    public final void setUserKey(String key) {
        if (saveRecord(key, 17)) {
            userKey = key;
        }
    }

    /**
     * Reads record 4 like getDeviceId, but returns null for an empty value where getDeviceId
     * returns "".
     */
    public final String getDeviceKey() {
        ensureLoaded();
        return key(deviceId);
    }

    public final void setDeviceKey(String key) {
        if (saveRecord(key, 4)) {
            deviceId = key;
        }
    }

    /** The web pages know the user by the account key, so it is the token for View scans. */
    public final String getSecurityToken() {
        return getAccountKey();
    }

    /**
     * Unlike the other key getters, this returns "" rather than null when record 18 is empty.
     */
    public final String getRetiredAppKey() {
        ensureLoaded();
        return retiredAppKey;
    }

    public final void setRetiredAppKey(String key) {
        if (saveRecord(key, 18)) {
            retiredAppKey = key;
        }
    }

    /** The sample page stays in the gallery until it is removed once. */
    public final boolean isIntroDone() {
        ensureLoaded();
        return key(introDone) != null;
    }

    /**
     * false stores "", which is written as "_" and read back as "", so isIntroDone returns false
     * again.
     */
    public final void setSampleRemoved(boolean removed) {
        String value = removed ? "1" : "";
        if (saveRecord(value, 19)) {
            introDone = value;
        }
    }

    /** The folder the camera saves to, or null when none is set. */
    public final String getSaveLocation() {
        ensureLoaded();
        return key(saveLocation);
    }

    /**
     * A null folder leaves the old value in place, while "" clears it so getSaveLocation gives
     * null.
     */
    public final void setSaveLocation(String folder) {
        if (saveRecord(folder, 22)) {
            saveLocation = folder;
        }
    }

    /** Deletes the whole store (account, device and flags); the next load creates it anew. */
    public final void clearSettings() {
        try {
            // A failed delete is only logged; the cached fields are reset either way.
            RecordStore.deleteRecordStore("dalritia_settings");
        } catch (Exception e) {
            DebugLog.log("Clearing settings failed: " + e.getMessage());
        }
        // Nulling the caches makes every getter reload; the static URLs and host keep their
        // current values.
        email = name = deviceId = sessionKey = phoneNumber = activationCode = null;
        shareLocation = autoScan = saveHistory = showTutorial = lastUpdate = offlineMode = null;
        accountKey = userKey = retiredAppKey = introDone = saveLocation = null;
        try {
            // This load recreates and pads the store and returns false, so the caches stay null
            // until a getter loads again.
            loadSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

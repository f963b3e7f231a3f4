package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.dalritia.AppState;
import com.dalritia.DebugLog;
import com.dalritia.MainMIDlet;

/**
 * The client of the service's web API: every call POSTs one XML request to the service URL and
 * reads an XML response through HttpMessage (the contact card download reads the raw body through
 * DefaultItem). A response whose status code is not 200 throws a CodeException with that code.
 */
public final class ApiClient {

    /** Processing keys of the scan types 1 (note), 2 (whiteboard), 3 (business card), 4 (photo). */
    private static final String[] PROCESSING_KEYS = { "",
        "883A9DA96C834b809A0D3360FB173947", "FD5649020E7F4c59A8C36A77C31DDAD3",
        "6690B83C8182452286EFA9BC2CCCA075", "EE4C4F215380461496312047666D9EA1" };

    /** Whether the last response announced new messages. */
    private static boolean moreAvailable = false;

    private final MainMIDlet midlet;
    private String session = null;

    // The open request, closed by cancel from another thread:
    private HttpConnection connection;
    private InputStream input;
    private OutputStream output;

    public ApiClient(MainMIDlet midlet) {
        this.midlet = midlet;
    }

    public static boolean isMoreAvailable() {
        return moreAvailable;
    }

    /**
     * Opens a session unless one is held and force is false.
     * @return the status code of the request, 200 when a session is held
     */
    public int createChannel(boolean force) throws IOException {
        if (session != null && !force) {
            return 200;
        }
        session = null;
        StringBuffer p = new StringBuffer();
        element(p, "appVersion", AppState.appVersion);
        element(p, "platform", "Java");
        element(p, "device", System.getProperty("microedition.platform"));
        try {
            session = call("createChannel", p).resultString;
            return 200;
        } catch (CodeException e) {
            return e.code;
        }
    }

    /** @return the new account key and user key */
    public String[] createUser() throws CodeException, IOException {
        Hashtable value = (Hashtable) call("createUser", new StringBuffer()).getResultTable().get("value");
        return new String[] { (String) value.get("accountkey"), (String) value.get("userkey") };
    }

    public String createDevice(String accountKey, String userKey) throws CodeException, IOException {
        StringBuffer p = keys(accountKey, userKey);
        element(p, "model", System.getProperty("microedition.platform"));
        return call("createDevice", p).resultString;
    }

    public String createJob(String accountKey, String userKey, String deviceKey) throws CodeException, IOException {
        StringBuffer p = keys(accountKey, userKey);
        element(p, "deviceKey", deviceKey);
        return call("createJob", p).resultString;
    }

    /** Creates a job item for each page that has none yet and stores its key on the item. */
    public void createJobItems(String accountKey, String userKey, OutboxItem job) throws CodeException, IOException {
        Vector pages = new Vector();
        StringBuffer p = keys(accountKey, userKey);
        element(p, "jobKey", job.getName());
        p.append("<items>");
        for (Enumeration e = job.getItems().elements(); e.hasMoreElements();) {
            ScanItem page = (ScanItem) e.nextElement();
            if (job.getJobKey(page) == null) {
                pages.addElement(page);
                p.append("<item>");
                element(p, "fileName", page.getFileName());
                p.append("</item>");
            }
        }
        p.append("</items>");
        if (pages.isEmpty()) {
            return;
        }
        HttpMessage response = call("createJobItems", p);
        // The answer lists the items in the order they were sent.
        int i = 0;
        for (Enumeration e = children(response.resultNode, "jobItem"); e.hasMoreElements() && i < pages.size();) {
            job.setJobKey((ScanItem) pages.elementAt(i++), child((XmlNode) e.nextElement(), "key"));
        }
    }

    /** @return the number of the item's bytes the server holds from its start */
    public int uploadChunk(String accountKey, String userKey, String fileName, String jobKey, String jobItemKey,
            int offset, byte[] data, int dataOffset, int length, String checksum) throws CodeException, IOException {
        StringBuffer p = keys(accountKey, userKey);
        element(p, "jobKey", jobKey);
        element(p, "jobItemKey", jobItemKey);
        element(p, "fileName", fileName);
        element(p, "offset", String.valueOf(offset));
        element(p, "length", String.valueOf(length));
        byte[] piece = new byte[length];
        System.arraycopy(data, dataOffset, piece, 0, length);
        element(p, "data", Base64.encode(piece));
        if (checksum != null) {
            element(p, "checksum", checksum);
        }
        return Integer.parseInt(call("uploadChunk", p).resultString.trim());
    }

    /** Sends the job to be processed for its recipients; returns the results node. */
    public XmlNode startProcessing(String accountKey, String userKey, OutboxItem job) throws CodeException, IOException {
        StringBuffer p = keys(accountKey, userKey);
        element(p, "jobKey", job.getName());
        int type = job.getScanType();
        element(p, "processingKey", type > 0 && type < PROCESSING_KEYS.length ? PROCESSING_KEYS[type] : "");
        element(p, "title", job.getLabel());
        element(p, "subject", job.getNote());
        list(p, "emails", "email", job.getEmails());
        list(p, "faxes", "fax", job.getFaxes());
        list(p, "mobiles", "mobile", job.getMobileNumbers());
        return call("startProcessing", p).resultNode;
    }

    public XmlNode getNewMessages(String accountKey, String userKey) throws CodeException, IOException {
        return call("getNewMessages", keys(accountKey, userKey)).resultNode;
    }

    public void markMessagesRead(String accountKey, String userKey, Vector messageKeys) throws CodeException, IOException {
        StringBuffer p = keys(accountKey, userKey);
        list(p, "keys", "key", messageKeys);
        call("markMessagesRead", p);
    }

    public void deleteMessages(String accountKey, String userKey, Vector messageKeys) throws CodeException, IOException {
        StringBuffer p = keys(accountKey, userKey);
        list(p, "keys", "key", messageKeys);
        call("deleteMessages", p);
    }

    public String retrieveAccountKey(String userKey) throws CodeException, IOException {
        StringBuffer p = new StringBuffer();
        element(p, "userKey", userKey);
        return call("retrieveAccountKey", p).resultString;
    }

    /**
     * The web page of a task (1 all scans, 2 one scan, 20 buy, 30 reset password) for the stored
     * account; null without an account key.
     */
    public String buildRedirectUrl(String key, int task) {
        String account = midlet.getSettings().getAccountKey();
        if (account == null) {
            return null;
        }
        StringBuffer url = new StringBuffer(AppSettings.endpointUrl);
        url.append("?c=").append(task);
        if (key != null) {
            url.append("&key=").append(TextUtil.urlEncode(key));
        }
        url.append("&account=").append(TextUtil.urlEncode(account));
        return url.toString();
    }

    /** The service's record of the current application; "productUrl" keeps its case. */
    public Hashtable getLatestApplication() throws CodeException, IOException {
        // Asked at start too (the retired app key), before anything opened a session.
        int channel = createChannel(false);
        if (channel != 200) {
            throw new CodeException(channel);
        }
        StringBuffer p = new StringBuffer();
        element(p, "appVersion", AppState.appVersion);
        element(p, "platform", "Java");
        Hashtable value = (Hashtable) call("getLatestApplication", p).getResultTable().get("value");
        Hashtable app = (Hashtable) value.get("application");
        app.put("productUrl", app.get("producturl"));
        return app;
    }

    /** Downloads an item of a scan set (a contact card) into the attachment's data. */
    public void downloadScanSetItem(String accountKey, String userKey, Attachment attachment) throws CodeException, IOException {
        StringBuffer p = keys(accountKey, userKey);
        element(p, "scanSetKey", attachment.getUrl());
        element(p, "itemKey", attachment.getPath());
        DefaultItem request = new DefaultItem(request("downloadScanSetItem", p), AppSettings.serviceUrl);
        send(request);
        attachment.setThumbnail(request.getResponseBytes());
    }

    /** Closes the open request; its blocked read or write then throws. */
    public void cancel() {
        try {
            if (input != null) input.close();
        } catch (IOException e) {
        }
        try {
            if (output != null) output.close();
        } catch (IOException e) {
        }
        try {
            if (connection != null) connection.close();
        } catch (IOException e) {
        }
    }

    private HttpMessage call(String method, StringBuffer params) throws CodeException, IOException {
        HttpMessage message = new HttpMessage(request(method, params), AppSettings.serviceUrl);
        send(message);
        int code = message.parseResponse();
        moreAvailable = message.hasNewMessages();
        if (code != 200) {
            throw new CodeException(code);
        }
        return message;
    }

    private String request(String method, StringBuffer params) {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<request method=\"").append(method).append("\">");
        if (session != null) {
            element(xml, "session", session);
        }
        return xml.append(params).append("</request>").toString();
    }

    /** POSTs the message's request and keeps the body of a 200 answer as its response. */
    private void send(HttpMessage message) throws CodeException, IOException {
        DebugLog.debug("POST " + message.getFullUrl());
        try {
            byte[] body = message.getRequestMessage().getBytes("UTF-8");
            connection = (HttpConnection) Connector.open(message.getFullUrl());
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            output = connection.openOutputStream();
            output.write(body);
            output.close();
            output = null;
            int status = connection.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                throw new CodeException(status);
            }
            input = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            message.setResponseBytes(bytes.toByteArray());
        } finally {
            cancel();
            input = null;
            output = null;
            connection = null;
        }
    }

    private static StringBuffer keys(String accountKey, String userKey) {
        StringBuffer p = new StringBuffer();
        element(p, "accountKey", accountKey);
        element(p, "userKey", userKey);
        return p;
    }

    private static void element(StringBuffer xml, String name, String text) {
        xml.append('<').append(name).append('>');
        if (text != null) {
            xml.append(TextUtil.escapeXml(text));
        }
        xml.append("</").append(name).append('>');
    }

    private static void list(StringBuffer xml, String name, String itemName, Vector values) {
        xml.append('<').append(name).append('>');
        if (values != null) {
            for (Enumeration e = values.elements(); e.hasMoreElements();) {
                element(xml, itemName, e.nextElement().toString());
            }
        }
        xml.append("</").append(name).append('>');
    }

    /** The children named name of the node's children (e.g. each jobItem of jobItems). */
    private static Enumeration children(XmlNode node, String name) {
        Vector found = new Vector();
        for (Enumeration e = node.getChildren(); e.hasMoreElements();) {
            for (Enumeration g = ((XmlNode) e.nextElement()).getChildren(); g.hasMoreElements();) {
                XmlNode n = (XmlNode) g.nextElement();
                if (name.equalsIgnoreCase(n.getTagName())) {
                    found.addElement(n);
                }
            }
        }
        return found.elements();
    }

    private static String child(XmlNode node, String name) {
        for (Enumeration e = node.getChildren(); e.hasMoreElements();) {
            XmlNode n = (XmlNode) e.nextElement();
            if (name.equalsIgnoreCase(n.getTagName())) {
                return n.getContent().trim();
            }
        }
        return null;
    }
}

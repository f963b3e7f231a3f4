/* Stand-in for the service's web API server, which cannot be had here (shared/protocol.md is the
 * wire format). It keeps sessions, accounts, devices, jobs, uploaded files, scan sets and alert
 * messages in memory; given a file (main's second argument), it keeps all but the sessions there
 * across its restarts. It does not scan, fax, mail or sell: processing answers 610 ("no scans
 * remaining") unless a test has called setPaid(true). Bound to 127.0.0.1 only. */
package com.dalritia.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Routes each HTTP request by path: the page path gets a fixed HTML page, and a POST to the
 * service path is parsed as XML whose method attribute picks the handler. downloadScanSetItem
 * answers a vCard and turns a Refusal into the HTTP status, while answer wraps every other
 * method's results in a response whose status code carries the Refusal. Every call but
 * createChannel needs its session, and all but createUser, retrieveAccountKey and
 * getLatestApplication need a matching userKey and accountKey. A job then takes items, chunked
 * uploads that a matching SHA-1 checksum completes, and startProcessing.
 */
public final class ApiServer {
    static final String SERVICE_PATH = "/MobileScan.Server.ApplicationServer/Default.aspx";
    static final String PAGE_PATH = "/e.aspx";
    static final String[] PROCESSING_KEYS = { "",
        "883A9DA96C834b809A0D3360FB173947", "FD5649020E7F4c59A8C36A77C31DDAD3",
        "6690B83C8182452286EFA9BC2CCCA075", "EE4C4F215380461496312047666D9EA1" };

    /** A request the server refuses with an application code. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code) {
            super("code " + code);
            this.code = code;
        }
    }

    static final class Account implements Serializable {
        final String key = newKey();
        final String userKey = newKey();
        final List<String> devices = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
    }

    static final class Item implements Serializable {
        final String key = newKey();
        final String fileName;
        byte[] bytes = new byte[0];
        boolean complete;

        Item(String fileName) {
            this.fileName = fileName;
        }
    }

    static final class Job implements Serializable {
        final String key = newKey();
        final Account account;
        final String device;
        final List<Item> items = new ArrayList<>();

        Job(Account account, String device) {
            this.account = account;
            this.device = device;
        }
    }

    static final class ScanSet implements Serializable {
        final String key = newKey();
        final Job job;
        final int type;
        final String title;

        ScanSet(Job job, int type, String title) {
            this.job = job;
            this.type = type;
            this.title = title;
        }
    }

    static final class Message implements Serializable {
        final String key = newKey();
        final int code;
        final String timestamp;
        final String subject;
        final String text;
        final String details;
        boolean read;
        boolean deleted;

        Message(int code, String subject, String text, String details) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.code = code;
            this.timestamp = f.format(new Date());
            this.subject = subject;
            this.text = text;
            this.details = details;
        }
    }

    private final HttpServer server;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Account> accountsByUser = new HashMap<>();
    private final Map<String, Job> jobs = new HashMap<>();
    private final Map<String, ScanSet> scanSets = new HashMap<>();
    private boolean paid = false;
    private String minimumVersion = null;
    private final File file;

    public ApiServer(int port) throws IOException {
        this(port, null);
    }

    /** Keeps accounts, jobs and scan sets in the file (read here when it exists), or in memory without one. */
    @SuppressWarnings("unchecked")
    public ApiServer(int port, File file) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        this.file = file;
        if (file != null && file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                Object[] state = (Object[]) in.readObject();
                accountsByUser.putAll((Map<String, Account>) state[0]);
                jobs.putAll((Map<String, Job>) state[1]);
                scanSets.putAll((Map<String, ScanSet>) state[2]);
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
            args.length > 1 ? new File(args[1]) : null);
        s.start();
        System.out.println("API server stand-in on 127.0.0.1:" + s.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Processing is the paid step; only a test switches it on. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Sessions opened with an older app version are answered 510 (upgrade required). */
    public synchronized void setMinimumVersion(String version) {
        this.minimumVersion = version;
    }

    /** The bytes held for the uploaded file of that name (its last upload), or null. */
    public synchronized byte[] uploadedFile(String fileName) {
        byte[] found = null;
        for (Job job : jobs.values()) {
            for (Item item : job.items) {
                if (item.fileName.equals(fileName) && item.complete) {
                    found = item.bytes;
                }
            }
        }
        return found;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String type = "text/xml; charset=utf-8";
        int status = 200;
        try {
            if (path.endsWith(PAGE_PATH)) {
                type = "text/html; charset=utf-8";
                String query = ex.getRequestURI().getQuery();
                String text = query != null && query.contains("c=20")
                    ? "Purchasing is not available here." : "The service's web pages stand here.";
                body = ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith(SERVICE_PATH) && "POST".equals(ex.getRequestMethod())) {
                Element request = parse(ex.getRequestBody());
                String method = request.getAttribute("method");
                if (method.equals("downloadScanSetItem")) {
                    type = "text/x-vcard; charset=utf-8";
                    try {
                        body = download(request).getBytes(StandardCharsets.UTF_8);
                    } catch (Refusal r) {
                        status = r.code;
                        body = new byte[0];
                    }
                } else {
                    body = answer(request, method).getBytes(StandardCharsets.UTF_8);
                }
            } else {
                status = 404;
                body = new byte[0];
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(Element request, String method) {
        StringBuilder results = new StringBuilder();
        Account account = null;
        int code = 200;
        try {
            if (method.equals("createChannel")) {
                String key = newKey();
                sessions.put(key, text(request, "appVersion"));
                results.append(element("key", key));
            } else {
                String session = sessions.get(text(request, "session"));
                if (session == null) {
                    throw new Refusal(503);
                }
                // An old app may still ask which version to get.
                if (minimumVersion != null && compareVersions(session, minimumVersion) < 0
                        && !method.equals("getLatestApplication")) {
                    throw new Refusal(510);
                }
                account = serve(request, method, results);
            }
        } catch (Refusal r) {
            code = r.code;
            results.setLength(0);
        }
        // A refused upload or processing changes what is held too (bytes dropped, a 210 queued).
        if (file != null && method.matches("create(User|Device|Job|JobItems)|uploadChunk|startProcessing|markMessagesRead|deleteMessages")) {
            save();
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>");
        xml.append("<status><code>").append(code).append("</code></status>");
        xml.append("<results>").append(results).append("</results>");
        if (account != null && hasNew(account)) {
            xml.append("<notifications><newMessages/></notifications>");
        }
        return xml.append("</response>").toString();
    }

    private Account serve(Element request, String method, StringBuilder results) throws Refusal {
        if (method.equals("createUser")) {
            Account a = new Account();
            accountsByUser.put(a.userKey, a);
            results.append("<value>").append(element("accountKey", a.key)).append(element("userKey", a.userKey)).append("</value>");
            return a;
        }
        if (method.equals("retrieveAccountKey")) {
            Account a = accountsByUser.get(text(request, "userKey"));
            if (a == null) {
                throw new Refusal(400);
            }
            results.append(element("key", a.key));
            return a;
        }
        if (method.equals("getLatestApplication")) {
            results.append("<value><application>").append(element("key", "stand-in"))
                .append(element("name", "Dalritia")).append(element("description", "The current version"))
                .append(element("version", minimumVersion == null ? "2.1.0" : minimumVersion))
                .append(element("productUrl", "http://m.docsnap.example" + PAGE_PATH + "?c=101"))
                .append("</application></value>");
            return null;
        }
        Account a = accountsByUser.get(text(request, "userKey"));
        if (a == null || !a.key.equals(text(request, "accountKey"))) {
            throw new Refusal(540);
        }
        switch (method) {
            case "createDevice": {
                String device = newKey();
                a.devices.add(device);
                results.append(element("key", device));
                break;
            }
            case "createJob": {
                Job job = new Job(a, text(request, "deviceKey"));
                jobs.put(job.key, job);
                results.append(element("key", job.key));
                break;
            }
            case "createJobItems": {
                Job job = job(a, text(request, "jobKey"));
                results.append("<jobItems>");
                for (Element item : children(child(request, "items"), "item")) {
                    Item it = new Item(text(item, "fileName"));
                    job.items.add(it);
                    results.append("<jobItem>").append(element("fileName", it.fileName)).append(element("key", it.key)).append("</jobItem>");
                }
                results.append("</jobItems>");
                break;
            }
            case "uploadChunk":
                results.append(element("offset", String.valueOf(upload(a, request))));
                break;
            case "startProcessing":
                results.append(process(a, request));
                break;
            case "getNewMessages":
                results.append("<messages>");
                for (Message m : a.messages) {
                    if (!m.read && !m.deleted) {
                        results.append("<message>").append(element("key", m.key)).append(element("code", String.valueOf(m.code)))
                            .append(element("creationTimestamp", m.timestamp)).append(element("resolvedSubject", m.subject))
                            .append(element("resolvedMessage", m.text));
                        if (m.details != null) {
                            results.append("<details><value>").append(m.details).append("</value></details>");
                        }
                        results.append("</message>");
                    }
                }
                results.append("</messages>");
                break;
            case "markMessagesRead":
            case "deleteMessages":
                for (Element k : children(child(request, "keys"), "key")) {
                    for (Message m : a.messages) {
                        if (m.key.equals(k.getTextContent().trim())) {
                            if (method.equals("deleteMessages")) {
                                m.deleted = true;
                            } else {
                                m.read = true;
                            }
                        }
                    }
                }
                break;
            default:
                throw new Refusal(400);
        }
        return a;
    }

    /** Stores a piece at its offset when it joins the bytes held, and answers the count held. */
    private int upload(Account a, Element request) throws Refusal {
        Job job = job(a, text(request, "jobKey"));
        Item item = null;
        for (Item it : job.items) {
            if (it.key.equals(text(request, "jobItemKey"))) {
                item = it;
            }
        }
        if (item == null) {
            throw new Refusal(400);
        }
        if (item.complete) {
            return item.bytes.length;
        }
        int offset = Integer.parseInt(text(request, "offset"));
        byte[] data = Base64.getMimeDecoder().decode(text(request, "data"));
        int held = item.bytes.length;
        if (offset <= held) {
            int end = Math.max(held, offset + data.length);
            byte[] merged = new byte[end];
            System.arraycopy(item.bytes, 0, merged, 0, held);
            System.arraycopy(data, 0, merged, offset, data.length);
            item.bytes = merged;
            held = end;
        }
        String checksum = text(request, "checksum");
        if (!checksum.isEmpty()) {
            if (checksum.trim().equals(sha1(item.bytes))) {
                item.complete = true;
            } else {
                item.bytes = new byte[0];
                throw new Refusal(400);
            }
        }
        return held;
    }

    private String process(Account a, Element request) throws Refusal {
        Job job = job(a, text(request, "jobKey"));
        if (job.items.isEmpty()) {
            throw new Refusal(400);
        }
        for (Item it : job.items) {
            if (!it.complete) {
                throw new Refusal(400);
            }
        }
        for (Element e : children(child(request, "emails"), "email")) {
            if (!e.getTextContent().contains("@")) {
                throw new Refusal(620);
            }
        }
        List<String> faxes = new ArrayList<>();
        for (Element e : children(child(request, "faxes"), "fax")) {
            faxes.add(e.getTextContent().trim());
        }
        List<String> numbers = new ArrayList<>(faxes);
        for (Element e : children(child(request, "mobiles"), "mobile")) {
            numbers.add(e.getTextContent().trim());
        }
        for (String n : numbers) {
            if (!n.matches(".*[0-9].*")) {
                throw new Refusal(620);
            }
        }
        String title = text(request, "title");
        if (!paid) {
            a.messages.add(new Message(210, "No scans remaining",
                "Your scan \"" + title + "\" was not processed: you have no scans remaining.", null));
            throw new Refusal(610);
        }
        int type = 0;
        for (int i = 1; i < PROCESSING_KEYS.length; i++) {
            if (PROCESSING_KEYS[i].equalsIgnoreCase(text(request, "processingKey"))) {
                type = i;
            }
        }
        ScanSet set = new ScanSet(job, type, title);
        scanSets.put(set.key, set);
        a.messages.add(new Message(500, title, "Your scan \"" + title + "\" has been processed.", details(set, null)));
        for (String fax : faxes) {
            a.messages.add(new Message(603, "Fax failed", "The stand-in sends no faxes.", details(set, fax)));
        }
        return "<scanSet>" + element("key", set.key) + "</scanSet>";
    }

    /** The ScanSetInfo of a scan set, as the client reads a message's details. */
    private static String details(ScanSet set, String fax) {
        StringBuilder d = new StringBuilder();
        d.append(element("accountKey", set.job.account.key)).append(element("deviceKey", set.job.device));
        if (fax != null) {
            d.append(element("faxNumber", fax));
        }
        d.append("<scanSet>").append(element("key", set.key)).append(element("status", "success"))
            .append(element("name", set.title)).append("</scanSet><scanSetItems>");
        for (Item it : set.job.items) {
            d.append("<scanSetItem>").append(element("key", it.key))
                .append(element("processingKey", PROCESSING_KEYS[set.type])).append(element("status", "success"))
                .append("</scanSetItem>");
        }
        return d.append("</scanSetItems>").append(element("scanSetKey", set.key)).toString();
    }

    /** A contact card for the first item of a business card scan, built from the scan's title. */
    private synchronized String download(Element request) throws Refusal {
        if (sessions.get(text(request, "session")) == null) {
            throw new Refusal(503);
        }
        Account a = accountsByUser.get(text(request, "userKey"));
        if (a == null || !a.key.equals(text(request, "accountKey"))) {
            throw new Refusal(540);
        }
        ScanSet set = scanSets.get(text(request, "scanSetKey"));
        if (set == null || set.job.account != a || set.type != 3 || set.job.items.isEmpty()
                || !set.job.items.get(0).key.equals(text(request, "itemKey"))) {
            throw new Refusal(404);
        }
        return "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:" + set.title + "\r\nN:" + set.title + ";;;;\r\nEND:VCARD\r\n";
    }

    /** Writes what the service keeps (not the sessions, paid or the minimum version) to the file. */
    private void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new Object[] { accountsByUser, jobs, scanSets });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Job job(Account a, String key) throws Refusal {
        Job job = jobs.get(key);
        if (job == null || job.account != a) {
            throw new Refusal(400);
        }
        return job;
    }

    private boolean hasNew(Account a) {
        for (Message m : a.messages) {
            if (!m.read && !m.deleted) {
                return true;
            }
        }
        return false;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    static String sha1(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String newKey() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    static Element parse(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(b.toByteArray())).getDocumentElement();
    }

    static Element child(Element e, String name) {
        if (e == null) {
            return null;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equalsIgnoreCase(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<>();
        if (e != null) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && n.getNodeName().equalsIgnoreCase(name)) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    /** The text of the named child, "" when there is none. */
    static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? "" : c.getTextContent().trim();
    }

    static String element(String name, String text) {
        String t = text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + t + "</" + name + ">";
    }
}

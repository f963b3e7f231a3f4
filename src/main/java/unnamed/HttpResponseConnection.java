/*
 * Wraps a MIDP HttpConnection so that, after readResponse(), the status line and headers are
 * parsed by hand from the same data stream that the caller later reads the body from.
 * readResponse() opens the stream once, then calls parseStatusLine and parseHeaders, which both
 * consume text through readLine. After it succeeds, headersRead switches the status and header
 * getters from the wrapped connection to the parsed fields. Every other call is passed through to
 * the wrapped connection, cast to the matching interface.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Wraps an HttpConnection. Once readResponse() has been called, the status line and the response
 * headers are parsed from the response stream by this class rather than by the platform.
 */
public final class HttpResponseConnection implements HttpConnection {
    /**
     * Underlying connection; it is cast to InputConnection, OutputConnection, ContentConnection or
     * Connection as each method needs.
     */
    private HttpConnection conn; 
    // Whether headers have been read
    private boolean headersRead = false;
    // List of headers
    private Hashtable headers;
    // Headers
    private String responseHeaders[];
    /**
     * Parallel to responseHeaders: the key at each index belongs to the value at the same index.
     */
    private String responseHeaderKeys[];
    // Response code
    private int respCode;
    /**
     * Text after the status code, for example "OK"; it stays null until a status line parses.
     */
    private String respMessage;
    // Data stream
    private DataInputStream strm;
    
    public HttpResponseConnection(HttpConnection conn) {
        this.conn = conn;   
    }
    
    /**
     * Must run before the body is read, because it consumes the status and header lines from strm.
     * The stream is kept even when parsing fails, so openInputStream still returns it afterwards.
     */
    public final void readResponse() throws IOException {
        strm = ((InputConnection)conn).openDataInputStream();
        if (!parseStatusLine(strm)) {
            throw new IOException("Malformed HTTP response");
        }
        parseHeaders(strm);
        headersRead = true;
    }
    
    private boolean parseStatusLine(DataInputStream strm) {
        String statusLine = readLine(strm);
        /*
            EXAMPLE: 
            HTTP/1.1 200 OK
        */
        respCode = -1;
        respMessage = null;
        if (statusLine == null) {
            return false;
        } else {
            int i = statusLine.indexOf(" ");
            int j = -1;
            String token = statusLine.substring(0,i);
            if ( !token.startsWith("HTTP") ) {
                return false;
            } else if ( statusLine.length() <= i ) {
                return false;
            } else {
                // For "HTTP/1.1 200 OK", i is 8 and the rest after the first space is "200 OK", so
                // j is 3 here.
                j = statusLine.substring(i + 1).indexOf(" ");
                if ( j < 0 ) {
                    return false;
                } else {
                    statusLine = statusLine.substring(i + 1);
                    // Turns j into a position in the full line (3 + 9 = 12), so j - i - 1 = 3 is
                    // the code's length in the shortened line.
                    j += i + 1;
                    token = statusLine.substring(0,(j-i)-1);
                    try {
                        respCode = Integer.parseInt(token);
                    } catch( NumberFormatException nfe ) {
                        return false;
                    }
                    // Starts at j - i = 4 in "200 OK", which yields "OK".
                    respMessage = statusLine.substring((j-i));
                    return true;
                }
            }
        }
    }
    
    /**
     * Reads lines until an empty line or the end of the stream. A line with no colon aborts with
     * IOException.
     */
    private void parseHeaders(DataInputStream strm) throws IOException {
        headers = new Hashtable();
        String line = null;
        while( (line = readLine(strm)) != null && !"".equals(line) ) {
            int idx = line.indexOf(':');
            if ( idx < 0 ) {
                throw new IOException("Error in header");
            }
            String key = line.substring(0,idx);
            // Skips two characters after the colon, assuming ": " as separator. "Content-Length:
            // 42" gives "42", and "X:" gives "".
            String value = line.length() <= idx + 1 ? "" : line.substring(idx+2);
            // Keys are stored lower-cased and a repeated key overwrites the earlier value, so
            // lookups are case-insensitive and last-wins.
            key = key.toLowerCase();
            headers.put(key,value);
        }
        // Initialize arrays for access to the headers by index
        int idx = 0;
        // The index order comes from the Hashtable's enumeration, not from the order in the
        // response.
        responseHeaders = new String[headers.size()];
        responseHeaderKeys = new String[headers.size()];
        for ( Enumeration e = headers.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            responseHeaderKeys[idx] = key;
            responseHeaders[idx] = (String)headers.get(key);
            ++idx;
        }
    }
    
    /**
     * Returns the line without its terminator, or null on end of stream or a read error; a partial
     * last line is then dropped.
     */
    private static String readLine(DataInputStream strm) {
        StringBuffer line = new StringBuffer();
        int i = 0;
        
        while (true) {
            int ob = i;
            try {
                i = strm.read();
            } catch (IOException ex) {
                return null;
            }
            // A CR is never stored, but it stays in i, so the next pass sees it as ob.
            if (i == 13) {
                continue;
            }
            if (i < 0) {
                return null;
            }
            // Only CR LF ends a line; a bare LF is kept as a character.
            if (i == 10 && ob == 13) {
                break;
            }
            line.append((char) i);
        }
        return line.toString();
    }

    public long getDate() throws IOException {
        return conn.getDate();
    }

    public long getExpiration() throws IOException {
        return conn.getExpiration();
    }

    public String getFile() {
        return conn.getFile();
    }

    /**
     * The key is lower-cased to match how parseHeaders stored the keys.
     */
    public String getHeaderField(String key) throws IOException {
        if ( headersRead && headers != null ) {
            return (String)headers.get(key.toLowerCase());
        }
        return conn.getHeaderField(key);
    }

    /**
     * The index refers to the arrays built in parseHeaders, so it follows Hashtable order.
     */
    public String getHeaderField(int num) throws IOException {
        if ( headersRead ) {
            if (num >= responseHeaders.length) return null;
            return responseHeaders[num];
        }
        return conn.getHeaderField(num);
    }

    /**
     * Passes straight through to the wrapped connection even after readResponse, like
     * getHeaderFieldInt.
     */
    public long getHeaderFieldDate(String key, long style) throws IOException {
        return conn.getHeaderFieldDate(key,style);
    }

    public int getHeaderFieldInt(String key, int style) throws IOException {
        return conn.getHeaderFieldInt(key,style);
    }

    public String getHeaderFieldKey(int index) throws IOException {
        if ( headersRead ) {
            if (index >= responseHeaderKeys.length) return null;
            return responseHeaderKeys[index];
        }
        return conn.getHeaderFieldKey(index);
    }

    public String getHost() {
        return conn.getHost();
    }

    public long getLastModified() throws IOException {
        return conn.getLastModified();
    }

    public int getPort() {
        return conn.getPort();
    }

    public String getProtocol() {
        return conn.getProtocol();
    }

    public String getQuery() {
        return conn.getQuery();
    }

    public String getRef() {
        return conn.getRef();
    }

    public String getRequestMethod() {
        return conn.getRequestMethod();
    }

    public String getRequestProperty(String p) {
        return conn.getRequestProperty(p);
    }

    public int getResponseCode() throws IOException {
        if ( headersRead ) return respCode; else {
            return conn.getResponseCode();
        }
    }

    public String getResponseMessage() throws IOException {
        if ( headersRead ) return respMessage; else {
            return conn.getResponseMessage();
        }
    }

    public String getURL() {
        return conn.getURL();
    }

    public void setRequestMethod(String method) throws IOException {
        conn.setRequestMethod(method);
    }

    public void setRequestProperty(String key, String value) throws IOException {
        conn.setRequestProperty(key,value);
    }

    public String getEncoding() {
        return ((ContentConnection)conn).getEncoding();
    }

    public long getLength() {
        if ( headersRead ) {
            String length = (String)headers.get("content-length");
            long len_l = -1;
            // A missing content-length header makes parseLong fail, so -1 is returned, as it is
            // for a non-numeric value.
            try { len_l = Long.parseLong(length); } catch( NumberFormatException nfe ) {}
            return len_l;
        }
        return ((ContentConnection)conn).getLength();
    }

    public String getType() {
        return ((ContentConnection)conn).getType();
    }

    public DataInputStream openDataInputStream() throws IOException {
        // Once readResponse has run, the caller gets the same stream, already positioned at the
        // start of the body.
        if ( strm != null ) return strm;
        return ((InputConnection)conn).openDataInputStream();
    }

    public InputStream openInputStream() throws IOException {
        if ( strm != null ) return strm;
        return ((InputConnection)conn).openInputStream();
    }

    public void close() throws IOException {
        ((Connection)conn).close();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return ((OutputConnection)conn).openDataOutputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return ((OutputConnection)conn).openOutputStream();
    }
}

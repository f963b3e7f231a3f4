/*
 * Wraps an HttpConnection and, once open has run, reads the status line and headers from the raw
 * data stream itself instead of asking the wrapped connection. open parses the status line, stores
 * the headers in a lower-cased Hashtable plus parallel key and value arrays, then sets ready. From
 * then on the response code, message, header lookups and content length come from these parsed
 * values, while the other getters pass straight through. The stream opened by open is kept and
 * handed out again by openDataInputStream and openInputStream, so body reads start right after the
 * blank line that ends the headers.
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

public final class CachedHttpConnection implements HttpConnection {

	private HttpConnection connection;
	/**
	 * Opened in open and positioned at the body once the headers have been read.
	 */
	private DataInputStream input;

	private Hashtable headers;
	/**
	 * values and keys hold the entries of headers in the order its Enumeration gave, so index n
	 * gives a matching key and value.
	 */
	private String[] values;
	private String[] keys;

	private int responseCode;

	private String responseMessage;

	/**
	 * Set only after the status line and headers parsed without error; the getters check it to
	 * choose parsed values over the wrapped connection's.
	 */
	public boolean ready = false;

	public CachedHttpConnection(HttpConnection connection){
		this.connection = connection;
	}

	public final void open() throws IOException {
		this.input = this.connection.openDataInputStream();
		DataInputStream dis = this.input;
		
		if(!parseStatusLine(dis))
			throw new IOException("Malformed HTTP response");

		readHeaders(dis);

		this.ready = true;
	}

	/**
	 * Splits a line such as "HTTP/1.1 200 OK" at its first two spaces: the part before the first
	 * must start with HTTP, the part between becomes responseCode 200, and the rest, "OK", becomes
	 * responseMessage. Returns false, with the code left at -1, when no line can be read, no
	 * second space follows, or the code is not a number.
	 */
	private boolean parseStatusLine(DataInputStream dis) {
		String l = readLine(dis);
		responseCode = -1;
		responseMessage = null;
		if(l == null) // error
			return false;

		int i, s;
		i = s = 0;
		String version = l.substring(s, l.indexOf(" "));
		if(! version.startsWith("HTTP"))
			return false;

		if(l.length() <= (s + version.length()))
			return false;

		s = s + version.length() + 1;
		// i is measured from s, so the code runs from s to s + i.
		i = l.substring(s).indexOf(" ");
		if(i < 0)
			return false;

		try {
			this.responseCode = Integer.parseInt(l.substring(s, s + i));
		} catch(NumberFormatException e) {
			return false;
		}
		this.responseMessage = l.substring(s + i + 1);
		return true;
	}

	private void readHeaders(DataInputStream dis) throws IOException {
		this.headers = new Hashtable();

		String l;
		int i;

		// Stops at the empty line that ends the headers, or at the end of the stream.
		while((l = readLine(dis)) != null) {
			if(l.equals(""))
				break;

			i = l.indexOf(':');
			if(i < 0)
				throw new IOException("Error in header");

			String k, v;

			k = l.substring(0, i);
			// Skips the colon and one character after it, so "Content-Type: text/html" gives
			// "text/html"; a line ending at the colon gives "".
			v = l.length() <= i + 1 ? ""
					
					: l.substring(i + 2);

			// Keys are lower-cased so getHeaderField(String) matches any case; a repeated header
			// keeps only its last value.
			this.headers.put(k.toLowerCase(), v);
		}

		int i2 = 0;
		this.values = new String[this.headers.size()];
		this.keys = new String[this.headers.size()];
		Enumeration e = this.headers.keys();
		while(e.hasMoreElements()) {
			String k = (String)e.nextElement();
			this.keys[i2] = k;
			this.values[i2] = (String)this.headers.get(k);
			i2++;
		}
	}

	/**
	 * Reads one byte at a time and casts each to a char, so only single-byte text comes out as
	 * written. Every '\r' is dropped, and a '\n' ends the line only when the byte before it was
	 * '\r'; a lone '\n' is kept in the text. Returns null at end of stream or on a read error, and
	 * any partial line is lost.
	 */
	private static String readLine(DataInputStream dis) {
		StringBuffer sb = new StringBuffer();

		int c = 0, lastc = 0;
		for(;;) {
			lastc = c;
			try {
				if((c = dis.read()) < 0)
					return null;
			} catch(IOException e) {
				return null;
			}
			if(c == '\r')
				continue;

			if(c == '\n' && lastc == '\r')
				break;

			sb.append((char)c);
		}
		return sb.toString();
	}

	public final long getDate() throws IOException {
		return this.connection.getDate();
	}

	public final long getExpiration() throws IOException {
		return this.connection.getExpiration();
	}

	public final String getFile() {
		return this.connection.getFile();
	}

	public final String getHeaderField(String name) throws IOException {
		// Once ready, names are lowercased to match the stored keys.
		if (this.ready && this.headers != null)
			return (String)this.headers.get(name.toLowerCase());
		return this.connection.getHeaderField(name);
	}

	public final String getHeaderField(int n) throws IOException {
		if (this.ready) {
			if(n >= this.values.length) return null;
			return this.values[n];
		}
		
		return this.connection.getHeaderField(n);
	}

	public final long getHeaderFieldDate(String name, long def) throws IOException {
		return this.connection.getHeaderFieldDate(name, def);
	}

	public final int getHeaderFieldInt(String name, int def) throws IOException {
		return this.connection.getHeaderFieldInt(name, def);
	}

	public final String getHeaderFieldKey(int n) throws IOException {
		if (this.ready) {
			if(n >= this.keys.length) return null;
			return this.keys[n];
		}
		
		return this.connection.getHeaderFieldKey(n);
	}

	public final String getHost() {
		return this.connection.getHost();
	}

	public final long getLastModified() throws IOException {
		return this.connection.getLastModified();
	}

	public final int getPort() {
		return this.connection.getPort();
	}

	public final String getProtocol() {
		return this.connection.getProtocol();
	}

	public final String getQuery() {
		return this.connection.getQuery();
	}

	public final String getRef() {
		return this.connection.getRef();
	}

	public final String getRequestMethod() {
		return this.connection.getRequestMethod();
	}

	public final String getRequestProperty(String key) {
		return this.connection.getRequestProperty(key);
	}

	public final int getResponseCode() throws IOException {
		if (this.ready)
			return this.responseCode;
		
		return this.connection.getResponseCode();
	}

	public final String getResponseMessage() throws IOException {
		if (this.ready)
			return this.responseMessage;
		
		return this.connection.getResponseMessage();
	}

	public final String getURL() {
		return this.connection.getURL();
	}

	public final void setRequestMethod(String method) throws IOException {
		this.connection.setRequestMethod(method);
	}

	public final void setRequestProperty(String key, String value)
			throws IOException {
		this.connection.setRequestProperty(key, value);
	}

	public final String getEncoding() {
		return ((ContentConnection)this.connection).getEncoding();
	}

	public final long getLength() {
		if (this.ready) {
			try {
				// Parsing a missing or non-numeric content-length throws NumberFormatException,
				// which gives -1.
				return Long.parseLong((String)this.headers.get("content-length"));
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		
		return ((ContentConnection)this.connection).getLength();
	}

	public final String getType() {
		return ((ContentConnection)this.connection).getType();
	}

	public final DataInputStream openDataInputStream() throws IOException {
		// After open, the stream already past the headers is returned, so the body is read from
		// the right place.
		if (this.input != null)
			return this.input;
		
		return ((InputConnection)this.connection).openDataInputStream();
	}

	public final InputStream openInputStream() throws IOException {
		if (this.input != null) return this.input;
		return ((InputConnection)this.connection).openInputStream();
	}

	public final void close() throws IOException {
		((Connection)this.connection).close();
	}

	public final DataOutputStream openDataOutputStream() throws IOException {
		return ((OutputConnection)this.connection).openDataOutputStream();
	}

	public final OutputStream openOutputStream() throws IOException {
		return ((OutputConnection)this.connection).openOutputStream();
	}
}

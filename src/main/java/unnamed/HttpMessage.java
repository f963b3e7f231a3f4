package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import com.dalritia.DebugLog;

/***
 * Base class for HTTP Messages
 */
public class HttpMessage {

	private int statusCode;
	public String url, responseMessage, resultString;
	private String urlSuffix = "", requestMessage;
	public XmlNode resultNode;
	private Hashtable resultTable;
	private boolean newMessagesFlag = false;

	// raw bytes of the response, decoded as UTF-8
	private byte[] responseBytes;

	/**
	 * Holds one request and the fields parsed from its XML response.
	 */
	public HttpMessage() {
		super();
	}

	public HttpMessage(String message, String serviceUrl) {
		this();

		requestMessage = message;
		url = serviceUrl;
	}

	/**
	 * Get the full URL (base URL and any URL Suffix).
	 * 
	 * @return the full URL
	 */
	public final String getFullUrl() {
		return url + urlSuffix;
	}

	/**
	 * Set the base URL for the request.
	 * 
	 * @param url
	 *            the base url.
	 */
	public final void setUrl(String url) {
		DebugLog.debug("Setting url: " + url);

		this.url = url;
	}

	/**
	 * Get the request message XML as a string.
	 * 
	 * @return request message XML
	 */
	public final String getRequestMessage() {
		
		DebugLog.debug("Request Message:" + requestMessage);
		
		return requestMessage;
	}

	/**
	 * Parse the responseMessage XML
	 * 
	 * @return the parsed status code, or -1 if there is no parsable response
	 */
	public int parseResponse() {

		XmlNode responseNode;
		int startLoc;

		if (responseMessage == null || responseMessage.equals("")) {
			return -1;
		}

		// Anything before the XML declaration is dropped. With no declaration, the result is -1.
		if ((startLoc = responseMessage.indexOf("<?xml")) < 0) {
			return -1;
		}

		responseMessage = responseMessage.substring(startLoc);

		responseNode = new XmlNode();

		try {
			responseNode.parse(responseMessage.toCharArray(), 0,
					responseMessage.length(), 1);
		} catch (XmlParseException ex) {
			ex.printStackTrace();
			return -1;
		}

		XmlNode current;

		DebugLog.debug("Response node tag name:" + responseNode.getTagName());

		Enumeration children = responseNode.enumerateChildren();
		while (children.hasMoreElements()) {
			current = (XmlNode) children.nextElement();

			if (current.getTagName().equalsIgnoreCase("status")) {

				Enumeration childChildren = current.enumerateChildren();
				while (childChildren.hasMoreElements()) {

					current = (XmlNode) childChildren.nextElement();
					if (current.getTagName().equalsIgnoreCase("code")) {
						// A non-numeric code throws NumberFormatException to the caller.
						statusCode = Integer.parseInt(current.getContent());
						DebugLog.debug("Parsed Status Code:" + statusCode);
					}
				}

			} else if (current.getTagName().equalsIgnoreCase("results")) {

				resultNode = current;

				// Only a single child fills resultString. Otherwise it keeps its earlier value.
				if (current.getChildList().size() == 1) {
					resultString = ((XmlNode) current.getChildList().firstElement())
							.getContent();
				}

				DebugLog.debug("Parsed Result String:" + resultString);

			} else if (current.getTagName().equalsIgnoreCase("notifications")) {

				checkNotifications(current);
			}
		}

		// Stays 0 when the response has no status code element.
		return statusCode;
	}

	/**
	 * Set data for response message. This data will be converted to a UTF-8
	 * String.
	 * 
	 * @param data
	 *            byte array containing data to set response message to
	 */
	public final void setResponseBytes(byte[] data) {
		
		// The raw bytes are kept even when decoding fails, in which case responseMessage is left
		// unchanged.
		this.responseBytes = data;	
		
		try {			
			setResponseMessage(new String(data, "utf-8"));	
			DebugLog.debug(responseMessage);
			
		} catch (UnsupportedEncodingException ex) {
			DebugLog.log("Unable to set response data as utf-8 is not supported.");
		}
		
	}
	
	public final byte[] getResponseBytes() {
		return responseBytes;
	}
		
	public final void setResponseMessage(String responseMessage) {
		DebugLog.debug("Response Message:" + responseMessage);
		this.responseMessage = responseMessage;
	}
	
	protected final Hashtable getResultTable() {
		
		// Built once from resultNode, which parseResponse must have set. Later changes to
		// resultNode are not reflected.
		if (resultTable == null) {
			resultTable = new Hashtable();
			fillTable(resultTable, resultNode);
		}
			
		return resultTable;
	}
	
	/**
	 * Elements with children become nested tables, and others map to their content. Keys are
	 * lower-cased tag names, so a repeated tag keeps only its last value.
	 */
	private void fillTable(Hashtable parentTable, XmlNode updateNode) {
		
		Hashtable table = null;
		Enumeration childNodes = updateNode.enumerateChildren();
		
		XmlNode child;
		
		while (childNodes.hasMoreElements()) {
			
			child = (XmlNode) childNodes.nextElement();
			
			if (child.countChildren() > 0) {
				table = new Hashtable();
				parentTable.put(child.getTagName().toLowerCase(), table);
				fillTable(table, child);
			} else {
				parentTable.put(child.getTagName().toLowerCase(), child.getContent());
			}
		}
	}

	private void checkNotifications(XmlNode current) {

		XmlNode n;
		Enumeration childNodes = current.enumerateChildren();
		while (childNodes.hasMoreElements()) {

			n = (XmlNode) childNodes.nextElement();

			// The flag is only ever set here, never cleared.
			if (n.getTagName().equalsIgnoreCase("newMessages"))
				newMessagesFlag = true;
		}
	}

	public final boolean hasNewMessages() {
		return newMessagesFlag;
	}

}

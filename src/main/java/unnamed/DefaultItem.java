/*
 * HTTP message built from XML and a URL; parseResponse always returns 200.
 */
package unnamed;

public final class DefaultItem extends HttpMessage {

    public DefaultItem(String xml, String url) {
        super(xml, url);
    }

   
    public final int parseResponse() { return 200; }
}

package unnamed;

public final class DefaultItem extends HttpMessage {

    public DefaultItem(String url, String xml) {
        super(url, xml);
    }

   
    /**
     * Always reports 200 without inspecting the response.
     */
    public final int parseResponse() { return 200; }
}

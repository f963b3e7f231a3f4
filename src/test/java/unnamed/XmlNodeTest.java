/*
 * Tests XmlNode's parser and the response rules of HttpMessage. The helper parse passes a whole
 * string to a fresh node as a char array. The helper response gives a body to an HttpMessage built
 * with empty arguments. The parser must skip the XML declaration and comments, decode named,
 * hexadecimal and decimal entities, give empty tags empty content, and throw XmlParseException on
 * a crossed end tag or an unknown entity. parseResponse must return the status code, -1 without
 * XML and 0 without a status. Its result table must be keyed by lower-cased tag names.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** The XML parser and the response rules of HttpMessage that every API call rests on. */
public class XmlNodeTest {

    static XmlNode parse(String xml) {
        XmlNode node = new XmlNode();
        node.parse(xml.toCharArray(), 0, xml.length(), 1);
        return node;
    }

    @Test
    public void parsesElementsEntitiesAndEmptyTagsAfterTheDeclaration() {
        // The '>' inside the quoted attribute must not end the tag. &#x41; and &#66; decode to A
        // and B, so b's content is "<&AB".
        XmlNode root = parse("<?xml version=\"1.0\"?>\n<!-- c --><a x=\"1>2\"><b>&lt;&amp;&#x41;&#66;</b><c/><b>two</b></a>");
        assertEquals("a", root.getTagName());
        // The count is three, the two b elements and c, because the comment is not a child.
        assertEquals(3, root.countChildren());
        XmlNode b = (XmlNode) root.getChildList().elementAt(0);
        assertEquals("<&AB", b.getContent());
        assertEquals("", ((XmlNode) root.getChildList().elementAt(1)).getContent());
    }

    @Test(expected = XmlParseException.class)
    public void aMismatchedEndTagIsAnError() {
        parse("<a><b></a></b>");
    }

    @Test(expected = XmlParseException.class)
    public void anUnknownEntityIsAnError() {
        parse("<a>&nbsp;</a>");
    }

    static HttpMessage response(String body) {
        HttpMessage m = new HttpMessage("", "");
        m.setResponseMessage(body);
        return m;
    }

    @Test
    public void theStatusCodeAndTheSingleResultAreRead() {
        // The "junk" before the declaration must be skipped, the code 610 is read from status, and
        // the single key inside results becomes resultString.
        HttpMessage m = response("junk<?xml version=\"1.0\"?><response><status><code>610</code></status>"
            + "<results><key>K</key></results><notifications><newMessages/></notifications></response>");
        assertEquals(610, m.parseResponse());
        assertEquals("K", m.resultString);
        assertTrue(m.hasNewMessages());
    }

    @Test
    public void aResponseWithoutXmlIsMinusOneAndWithoutStatusZero() {
        // An HTML page with no XML declaration gives -1.
        assertEquals(-1, response("<html>gateway</html>").parseResponse());
        // A response that has no status element gives 0.
        assertEquals(0, response("<?xml version=\"1.0\"?><response><results/></response>").parseResponse());
    }

    @Test
    public void theResultTableNestsElementsUnderLowerCasedNames() {
        HttpMessage m = response("<?xml version=\"1.0\"?><response><status><code>200</code></status>"
            + "<results><value><accountKey>A</accountKey><userKey>U</userKey></value></results></response>");
        m.parseResponse();
        // The nested value element becomes a Hashtable, and its child names are stored in lower
        // case, so accountKey is found under "accountkey".
        Hashtable value = (Hashtable) m.getResultTable().get("value");
        assertEquals("A", value.get("accountkey"));
        assertEquals("U", value.get("userkey"));
    }
}

/*
 * Parses one XML element tree from a char array by recursive descent: parse sets up the cursor and
 * calls parseElement, which reads the start tag, then loops over text, entities, CDATA, comments
 * and child elements until the matching end tag. The cursor fields live on the node parse was
 * called on. Children are filled through that node's methods, so only their tagName, content and
 * children are set. Errors throw XmlParseException with the open tag and the current line.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One element of a small XML parser: its tag name, its text content (never null) and its child
 * elements. Attributes are skipped, as no caller reads them; the XML declaration, comments and
 * processing instructions are skipped too, and entities (named, &#N; and &#xN;) are decoded.
 */
public final class XmlNode {

  private String tagName = "";
  private final StringBuffer content = new StringBuffer();
  private final Vector children = new Vector();

  // Parser position, shared by the nodes of one parse through the root:
  private char[] input;
  private int pos;
  private int end;
  /**
   * Line number for error messages. Only next() advances it, so loops that bump pos directly stop
   * before any '\n' or skip only fixed markers that hold none.
   */
  private int line;

  public XmlNode() {
  }

  /**
   * Parses the first element of input[offset..end) into this node.
   * @return the position after the element
   */
  public int parse(char[] input, int offset, int end, int startingLine) {
    this.input = input;
    this.pos = offset;
    this.end = end;
    this.line = startingLine;
    skipMisc();
    if (pos >= end || input[pos] != '<') {
      throw new XmlParseException(null, line, "no root element");
    }
    parseElement(this);
    return pos;
  }

  private void parseElement(XmlNode node) {
    pos++; // '<'
    int start = pos;
    // The tag name runs to the first space, '>' or '/', so "<br/>" yields "br".
    while (pos < end && !isSpace(input[pos]) && input[pos] != '>' && input[pos] != '/') {
      pos++;
    }
    node.tagName = new String(input, start, pos - start);
    if (node.tagName.length() == 0) {
      throw new XmlParseException(null, line, "empty tag name");
    }
    // Attributes are skipped up to the end of the start tag; quoted values may hold '>'.
    char quote = 0;
    // Reads through next() so that newlines inside attributes still count. While quote holds the
    // opening quote char, '>' and '/' do not end the tag, so title="a>b" is skipped whole.
    while (pos < end && (quote != 0 || (input[pos] != '>' && input[pos] != '/'))) {
      char c = next();
      if (quote != 0 && c == quote) {
        quote = 0;
      } else if (quote == 0 && (c == '"' || c == '\'')) {
        quote = c;
      }
    }
    if (pos >= end) {
      throw new XmlParseException(node.tagName, line, "unexpected end of input");
    }
    // A '/' outside quotes must be followed by '>', and gives an element with no content or
    // children.
    if (input[pos] == '/') {
      pos++;
      expect('>', node.tagName);
      return;
    }
    pos++; // '>'
    // Each pass takes one char, one entity, a CDATA section, a comment or instruction, a whole
    // child element or the end tag. Text, including white space between children, goes untrimmed
    // into this node's content.
    while (true) {
      if (pos >= end) {
        throw new XmlParseException(node.tagName, line, "missing end tag");
      }
      char c = input[pos];
      if (c != '<') {
        if (c == '&') {
          node.content.append(parseEntity(node.tagName));
        } else {
          node.content.append(next());
        }
      } else if (startsWith("</")) {
        pos += 2;
        int nameStart = pos;
        while (pos < end && input[pos] != '>' && !isSpace(input[pos])) {
          pos++;
        }
        String closing = new String(input, nameStart, pos - nameStart);
        // Nesting is checked by name only, so <a><b></a> fails here on b, reporting end tag a.
        if (!closing.equals(node.tagName)) {
          throw new XmlParseException(node.tagName, line, "end tag " + closing + " does not match");
        }
        while (pos < end && input[pos] != '>') {
          next();
        }
        expect('>', node.tagName);
        return;
      } else if (startsWith("<![CDATA[")) {
        // CDATA text is copied raw, so '&' and '<' inside it are neither decoded nor parsed.
        pos += 9;
        while (pos < end && !startsWith("]]>")) {
          node.content.append(next());
        }
        pos += 3;
      } else if (startsWith("<!--") || startsWith("<?")) {
        // skipMisc also drops the white space after the comment or instruction, so that space is
        // missing from content.
        skipMisc();
      } else {
        // The child is appended before it is parsed, which keeps children in document order.
        XmlNode child = new XmlNode();
        node.children.addElement(child);
        parseElement(child);
      }
    }
  }

  /** Skips white space, comments, processing instructions and the declaration. */
  private void skipMisc() {
    while (pos < end) {
      if (isSpace(input[pos])) {
        next();
      } else if (startsWith("<?")) {
        skipPast("?>");
      } else if (startsWith("<!--")) {
        skipPast("-->");
      } else if (startsWith("<!")) {
        skipPast(">");
      } else {
        return;
      }
    }
  }

  private void skipPast(String marker) {
    while (pos < end && !startsWith(marker)) {
      next();
    }
    if (pos >= end) {
      throw new XmlParseException(null, line, "missing " + marker);
    }
    pos += marker.length();
  }

  private char parseEntity(String tag) {
    int semi = pos;
    // The ';' must be at most 12 chars past '&'; a longer or unterminated reference fails here
    // instead of scanning the rest of the input.
    while (semi < end && input[semi] != ';' && semi - pos < 12) {
      semi++;
    }
    if (semi >= end || input[semi] != ';') {
      throw new XmlParseException(tag, line, "unterminated entity");
    }
    // name is the text between '&' and ';'. For "&#x3C;" it is "#x3C", which parses as hex 3C = 60
    // and returns '<'.
    String name = new String(input, pos + 1, semi - pos - 1);
    pos = semi + 1;
    if (name.equals("amp")) return '&';
    if (name.equals("lt")) return '<';
    if (name.equals("gt")) return '>';
    if (name.equals("quot")) return '"';
    if (name.equals("apos")) return '\'';
    try {
      if (name.startsWith("#x") || name.startsWith("#X")) {
        return (char) Integer.parseInt(name.substring(2), 16);
      }
      if (name.startsWith("#")) {
        return (char) Integer.parseInt(name.substring(1));
      }
    } catch (NumberFormatException e) {
      // reported below
    }
    throw new XmlParseException(tag, line, "unknown entity &" + name + ";");
  }

  private boolean startsWith(String s) {
    if (pos + s.length() > end) {
      return false;
    }
    for (int i = 0; i < s.length(); i++) {
      if (input[pos + i] != s.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  private void expect(char c, String tag) {
    if (pos >= end || input[pos] != c) {
      throw new XmlParseException(tag, line, "'" + c + "' expected");
    }
    pos++;
  }

  /**
   * Each '\n' this consumes raises line by one.
   */
  private char next() {
    char c = input[pos++];
    if (c == '\n') {
      line++;
    }
    return c;
  }

  private static boolean isSpace(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r';
  }

  public String getTagName() {
    return tagName;
  }

  public String getName() {
    return tagName;
  }

  public String getTag() {
    return tagName;
  }

  /** The element's own text, with its children's text left out; "" when it has none. */
  public String getContent() {
    return content.toString();
  }

  public String getText() {
    return getContent();
  }

  public String getValue() {
    return getContent();
  }

  public Enumeration getChildren() {
    return children.elements();
  }

  public Enumeration enumerateChildren() {
    return children.elements();
  }

  public Vector getChildList() {
    // Returns the node's own Vector, so changes to it change this node's children.
    return children;
  }

  public int countChildren() {
    return children.size();
  }
}

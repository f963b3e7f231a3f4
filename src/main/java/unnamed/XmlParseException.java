package unnamed;

/**
 * This exception is thrown if the XML definition could not be correctly parsed.
 */
public final class XmlParseException extends RuntimeException {
  /**
   * Constructs a new exception and initializes it with the given values.
   * @param tag the name of the tag where the parse error occurred (may be null)
   * @param lineNo the line number where the error occurred in the XML definition
   * @param message detailed information about what went wrong
   */
  public XmlParseException(String tag, int lineNo, String message) {
    // A null tag gives "the XML definition", while tag "item" at line 3 gives "... of a item-tag
    // at line 3: ...".
    super("XML Parse Exception during parsing of " + 
      ((tag == null) ? "the XML definition" : "a " + tag + "-tag") +
      " at line " + lineNo + ": " + message);
  }
}

/*
 * Holds a label's text, read and replaced through its getter and setter.
 */
package unnamed;

public final class Label extends Element {
    
    // Text of this label:
    private String text;
    
    public final String getText() { return text; }
    public final void setText(String newText) { text = newText; }
}

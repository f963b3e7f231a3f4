package unnamed;

/**
 * A recipient row of the share list: its text (an address or number), the address book field it
 * came from as destination type (103 e-mail, 115 phone) and, for phones, the kind of number
 * (4 fax, 16 mobile).
 */
public abstract class Element {

    private int destinationType;
    private int contactKind;

    public abstract String getText();
    public abstract void setText(String newText);

    // The text as the list shows it:
    public final String getDisplayText() { return getText(); }

    public final int getDestinationType() { return destinationType; }
    public final void setDestinationType(int type) { destinationType = type; }

    public final int getContactKind() { return contactKind; }
    public final void setContactKind(int kind) { contactKind = kind; }
}

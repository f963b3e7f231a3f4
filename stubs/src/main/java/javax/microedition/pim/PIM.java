/* Stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator 2.0.4 lacks: the address
 * book. Only what the app calls. The one address book lives in memory for the life of the JVM;
 * committed contacts are listed by getInstance().committed(). */
package javax.microedition.pim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Keeps one in-memory address book that hands out a single ContactList; vCard text is parsed into
 * VCard items, and items copied into the list through importContact are recorded by commit.
 */
public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_WRITE = 3;

    private static final PIM INSTANCE = new PIM();
    private final Vector committed = new Vector();
    private final AddressBook book = new AddressBook();

    public static PIM getInstance() {
        return INSTANCE;
    }

    /**
     * The mode argument is ignored in this stub, unlike JSR-75, where an invalid mode throws
     * IllegalArgumentException.
     */
    public PIMList openPIMList(int type, int mode) throws PIMException {
        if (type != CONTACT_LIST) {
            throw new PIMException("only the contact list is offered");
        }
        return book;
    }

    /** The contacts committed so far, each a VCard. */
    public Vector committed() {
        return committed;
    }

    /** Reads the vCards of the stream (BEGIN:VCARD ... END:VCARD). */
    public PIMItem[] fromSerialFormat(InputStream in, String encoding)
            throws PIMException, UnsupportedEncodingException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = in.read()) >= 0) {
                bytes.write(b);
            }
        } catch (IOException e) {
            throw new PIMException(e.getMessage());
        }
        String text = new String(bytes.toByteArray(), encoding == null ? "UTF-8" : encoding);
        Vector cards = new Vector();
        VCard card = null;
        String[] lines = text.replace("\r\n ", "").replace("\n ", "").split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.equalsIgnoreCase("BEGIN:VCARD")) {
                card = new VCard();
            } else if (line.equalsIgnoreCase("END:VCARD") && card != null) {
                cards.addElement(card);
                card = null;
            } else if (card != null && line.indexOf(':') > 0) {
                card.addLine(line);
            }
        }
        if (cards.isEmpty()) {
            throw new PIMException("no vCard in the data");
        }
        PIMItem[] items = new PIMItem[cards.size()];
        cards.copyInto(items);
        return items;
    }

    private final class AddressBook implements ContactList {
        public boolean isSupportedField(int field) {
            return field == Contact.EMAIL || field == Contact.FORMATTED_NAME
                || field == Contact.NAME || field == Contact.TEL;
        }

        public Contact importContact(Contact contact) {
            return new VCard((VCard) contact, this);
        }
    }

    /** One contact read from a vCard: its values per field, each with its attributes. */
    final class VCard implements Contact {
        private final Vector fields = new Vector();
        private final Vector values = new Vector();
        private final Vector attributes = new Vector();
        private final AddressBook list;

        VCard() {
            list = null;
        }

        VCard(VCard from, AddressBook list) {
            fields.addAll(from.fields);
            values.addAll(from.values);
            attributes.addAll(from.attributes);
            this.list = list;
        }

        void addLine(String line) {
            int colon = line.indexOf(':');
            String[] head = line.substring(0, colon).split(";");
            String value = line.substring(colon + 1);
            String name = head[0].toUpperCase();
            int attrs = 0;
            for (int i = 1; i < head.length; i++) {
                String p = head[i].toUpperCase();
                if (p.indexOf("CELL") >= 0) attrs |= ATTR_MOBILE;
                if (p.indexOf("FAX") >= 0) attrs |= ATTR_FAX;
            }
            if (name.equals("FN")) {
                add(FORMATTED_NAME, value, attrs);
            } else if (name.equals("N")) {
                String[] parts = (value + ";;;;").split(";", -1);
                // This stub keeps only the family and given names, so the NAME array has two
                // elements, unlike JSR-75, where its indices run through NAME_SUFFIX.
                add(NAME, new String[] { empty(parts[0]), empty(parts[1]) }, attrs);
            } else if (name.equals("TEL")) {
                add(TEL, value, attrs);
            } else if (name.equals("EMAIL")) {
                add(EMAIL, value, attrs);
            }
        }

        private String empty(String s) {
            return s.length() == 0 ? null : s;
        }

        private void add(int field, Object value, int attrs) {
            fields.addElement(new Integer(field));
            values.addElement(value);
            attributes.addElement(new Integer(attrs));
        }

        private int at(int field, int index) {
            for (int i = 0; i < fields.size(); i++) {
                if (((Integer) fields.elementAt(i)).intValue() == field && index-- == 0) {
                    return i;
                }
            }
            throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
        }

        public int countValues(int field) {
            int n = 0;
            for (int i = 0; i < fields.size(); i++) {
                if (((Integer) fields.elementAt(i)).intValue() == field) n++;
            }
            return n;
        }

        public String getString(int field, int index) {
            return (String) values.elementAt(at(field, index));
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) values.elementAt(at(field, index));
        }

        public int getAttributes(int field, int index) {
            return ((Integer) attributes.elementAt(at(field, index))).intValue();
        }

        public void commit() throws PIMException {
            if (list == null) {
                throw new PIMException("the contact belongs to no list");
            }
            if (!committed.contains(this)) {
                committed.addElement(this);
            }
        }
    }
}

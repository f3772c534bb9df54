package pl.jaldano.ecdbc.forms.db;

/**
 * Class representing string used for communication with database layer.<br />
 * The wrapped string is never null; null input is stored as an empty string.
 */
public class DBString {

    private String string;

    /** Creates a new instance of DBString as empty String */
    public DBString() {
        string = "";
    }

    /** Creates a new instance of DBString by converting java String to DBString */
    public DBString(String string) {
        if (string == null) {
            this.string = "";
        } else {
            this.string = string;
        }
    }

    /** Checks if DBString is empty.
     * @return true if DBString is empty, false otherwise */
    public boolean isEmpty() {
        // Null input is stored as "", so null and empty both count as empty here.
        if (string.equals("") || string == null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object object) {
        // Compares the wrapped text with the argument. The result is true for an equal
        // String and for another DBString holding equal text.
        if (object instanceof DBString) {
            return string.equals(((DBString) object).string);
        }
        return string.equals(object);
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }

    /** Check if DBString equals other string, ignoring case distinction */
    public boolean equalsIgnoreCase(String string) {
        return this.string.equalsIgnoreCase(string);
    }

    /** Changes string to SQL quoted string */
    public String getQuotedString() {
        String quotedString;
        if (isEmpty()) {
            // An empty string becomes SQL null, so "" is never written as an empty literal.
            quotedString = "null";
        } else {
            // Single quotes are doubled: it's becomes 'it''s'.
            quotedString = "'" + string.replaceAll("'", "''") + "'";
        }
        return quotedString;
    }

    /** Get java String from DBString */
    public String getString() {
        if (string == null) {
            return "";
        } else {
            return string;
        }
    }

    /** Set java String in DBString */
    public void setString(String string) {
        if (string == null) {
            this.string = "";
        } else {
            this.string = string;
        }
    }
}

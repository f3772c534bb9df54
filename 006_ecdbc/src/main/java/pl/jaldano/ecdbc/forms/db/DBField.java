package pl.jaldano.ecdbc.forms.db;

/**
 * A column name with its SQL value (a literal or "?") for the insert and update statements of the models.
 */
public class DBField {
    private String name;
    private String value;

    public DBField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

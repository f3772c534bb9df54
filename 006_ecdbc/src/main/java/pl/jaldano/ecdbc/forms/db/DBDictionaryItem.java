package pl.jaldano.ecdbc.forms.db;

/**
 * One combo box entry: the text shown and the code stored.
 */
public class DBDictionaryItem {
    private String name;
    private String value;

    public DBDictionaryItem(String name, String value) {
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

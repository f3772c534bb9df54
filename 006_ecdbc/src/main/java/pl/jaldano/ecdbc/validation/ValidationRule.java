package pl.jaldano.ecdbc.validation;

import java.sql.PreparedStatement;

/**
 * One rule of ValidationRules.xml: its prepared query (hospital code, operation number) and the
 * message shown when it fails. Type: 0 mandatory, 1 helper, 2 info, 3 other.
 */
public class ValidationRule {
    private String name;
    private int type;
    private String message;
    private PreparedStatement query;

    public ValidationRule(String name, int type, String message, PreparedStatement query) {
        this.name = name;
        this.type = type;
        this.message = message;
        this.query = query;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public PreparedStatement getQuery() {
        return query;
    }
}

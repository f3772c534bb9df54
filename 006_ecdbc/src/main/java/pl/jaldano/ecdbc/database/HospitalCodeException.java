/*
 * Exception carrying one of the three Code reasons; its message is that reason's name, and getCode
 * returns it.
 */
package pl.jaldano.ecdbc.database;

/**
 * Tells why the hospital code check failed.
 */
@SuppressWarnings("serial")
public class HospitalCodeException extends Exception {
    public enum Code { MISSING, AMBIGUOUS, INVALID }

    private Code code;

    public HospitalCodeException(Code code) {
        super(code.toString());
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}

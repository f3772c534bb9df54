package pl.jaldano.ecdbc;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * Static error reporting: a message box (or stderr when there is no display) tagged with the code
 * of the place that failed. A critical error ends the program.
 */
public class EcdbcMsg {
    private static Frame defaultParent = null;

    private EcdbcMsg() {
    }

    public static Frame getDefaultParent() {
        return defaultParent;
    }

    public static void setDefaultParent(Frame parent) {
        defaultParent = parent;
    }

    public static void nonCriticalError(String code, String message) {
        nonCriticalError(defaultParent, code, message);
    }

    public static void nonCriticalError(Component parent, String code, String message) {
        show(parent, "Error", code, message);
    }

    public static void criticalError(Component parent, String code, String message) {
        show(parent, "Critical error", code, message + "\nThe program will be closed.");
        System.exit(1);
    }

    /**
     * Joins the messages of the whole exception chain, one a line.
     */
    public static String getSQLExceptionMessages(SQLException e) {
        String result = "";
        for (SQLException ex = e; ex != null; ex = ex.getNextException()) {
            if (result.length() > 0)
                result += "\n";
            result += ex.getMessage() + " (SQLState " + ex.getSQLState() + ")";
        }
        return result;
    }

    private static void show(Component parent, String title, String code, String message) {
        String text = "[" + code + "] " + message;
        System.err.println(title + ": " + text);
        if (!GraphicsEnvironment.isHeadless())
            JOptionPane.showMessageDialog(parent == null ? defaultParent : parent, text, title,
                JOptionPane.ERROR_MESSAGE);
    }
}

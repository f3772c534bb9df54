package pl.jaldano.ecdbc.forms;

import java.awt.FontMetrics;

import javax.swing.JComponent;

/**
 * Shortens a text with "..." so that it fits the width of the field that shows it.
 */
public class StringTrimmer {
    private static final String ELLIPSIS = "...";

    public StringTrimmer() {
    }

    public String trim(JComponent field, String text) {
        if (text == null || field.getWidth() <= 0)
            return text;
        FontMetrics fm = field.getFontMetrics(field.getFont());
        java.awt.Insets insets = field.getInsets();
        int width = field.getWidth() - insets.left - insets.right;
        if (fm.stringWidth(text) <= width)
            return text;
        int end = text.length();
        while (end > 0 && fm.stringWidth(text.substring(0, end) + ELLIPSIS) > width)
            end--;
        return text.substring(0, end) + ELLIPSIS;
    }
}

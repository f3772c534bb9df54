/*
 * Builds a blank paper form from an HTML template and prints it as one page. The constructor fills
 * the template's labels from the language bundle. It gives each of the five repeating item rows
 * blank spacing and replaces the other field and value placeholders with dotted lines. The
 * finished HTML goes into an editor pane. print() asks for a printer through the standard dialog
 * and paints that pane via the inner Printable.
 */
package pl.jaldano.ecdbc.print;

import cb.jdynamite.JDynamiTe;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JEditorPane;

public class EmptyFormPrinter {
    /**
     * Sizes the pane to the page's printable area on the first call only, then paints the whole
     * pane as page 0.
     */
    private class MyPrintable implements Printable {
        /**
         * Set after the first sizing, so repeated print calls for the same page reuse the pane's
         * layout.
         */
        private boolean setupDone_;

        public int print(Graphics g, PageFormat pf, int pageIndex) {
            if (!setupDone_) {
                pe_.setSize(new Dimension((int) pf.getImageableWidth(), (int) pf.getImageableHeight()));
                setupDone_ = true;
            }

            // Only page 0 exists, so content taller than the imageable height is not continued on
            // another page.
            if (pageIndex > 0)
                return Printable.NO_SUCH_PAGE;
            else {
                Graphics2D g2 = (Graphics2D) g;
                // Moves the origin to the top-left of the printable area so that painting at 0,0
                // falls inside the margins.
                g2.translate(pf.getImageableX(), pf.getImageableY());
                pe_.paint(g2);
                return Printable.PAGE_EXISTS;
            }
        }
    }

    public EmptyFormPrinter() throws IOException {
        JDynamiTe dynamite = new JDynamiTe();
        dynamite.setInput(getClass().getResourceAsStream("/pl/jaldano/ecdbc/print/form.html"));
        setLabels(dynamite);
        String emptySpace = "<br></br><br></br>";
        String[] items = new String[]{"diagnose", "nca","complication", "procedure","gprf"};

        // Each row's dynamic element is parsed while its value holds the blank spacing, before
        // fillDots later overwrites every val_ and fld_ variable with dots.
        for (int i = 0; i < items.length; i++) {
            dynamite.setVariable("val_" + items[i], emptySpace);
            dynamite.parseDynElem("rep_" + items[i] + "s");
        }

        dynamite.setVariable("fld_comment", emptySpace);


        fillDots(dynamite);

        dynamite.parse();
        pe_ = new JEditorPane();
        pe_.setContentType("text/html");
        pe_.setText(dynamite.toString());
    }

    /**
     * Instance field initializers run before the constructor body, so the bundle is already loaded
     * when the constructor calls setLabels.
     */
    private Preferences preferences = Preferences.userNodeForPackage(getClass());
    private ResourceBundle resource = ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang");

    /**
     * A template variable named lbl_X receives the bundle's text for key X, for example lbl_name
     * takes the entry name; a key absent from the bundle makes getString throw
     * MissingResourceException.
     */
    void setLabels(JDynamiTe dynamite) {

        for (Enumeration it = dynamite.getVariableKeys(); it.hasMoreElements();) {
            String key = (String) it.nextElement();
            if (key.startsWith("lbl_")) {
                String resourceKey = key.substring(4);
                dynamite.setVariable(key, resource.getString(resourceKey));
            }
        }
    }

    /**
     * Dots separated by non-breaking spaces, which the HTML renderer keeps instead of collapsing
     * them into one gap.
     */
    private static final String dots = ".&nbsp;&nbsp;.&nbsp;&nbsp;.&nbsp;&nbsp;.&nbsp;&nbsp;.&nbsp;&nbsp;.&nbsp;&nbsp;.&nbsp;&nbsp;.&nbsp;&nbsp;.&nbsp;&nbsp;";

    void fillDots(JDynamiTe dynamite) {
        for (Enumeration it = dynamite.getVariableKeys(); it.hasMoreElements();) {
            String key = (String) it.nextElement();
            if (key.startsWith("fld_") || key.startsWith("val_"))
                dynamite.setVariable(key, dots);
        }
    }

    private JEditorPane pe_;

    /**
     * Cancelling the dialog prints nothing, and a PrinterException is rethrown unchecked.
     */
    public void print() {
        try {
            PrinterJob printJob = PrinterJob.getPrinterJob();
            Printable printable = new MyPrintable();

            printJob.setPrintable(printable);
            if (printJob.printDialog())
                printJob.print();
        } catch (PrinterException ex) {
            throw new RuntimeException(ex);
        }
    }
}

/*
 * Dialog that shows lines of text in an ImportPanel and asks the user to confirm or cancel an
 * import, answering through a flag that the panel's buttons set.
 */
package pl.jaldano.ecdbc.export;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public class ImportDialog extends JDialog {
    private ImportPanel panel;
    private boolean shouldImport;

    /** Creates new form ImportDialog
     * @param parent
     * @param modal
     */
    public ImportDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        this.setLayout(new BorderLayout());
        panel = new ImportPanel();
        getContentPane().add(panel);
        pack();

        panel.getImportButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                shouldImport = true;
                dispose();
            }
        });

        panel.getCancelButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                dispose();
            }
        });
    }

    public void addLine(String line) {
        panel.addLine(line);
    }

    /**
     * The flag is cleared first so a confirmation from an earlier showing does not carry over. For
     * a modal dialog, setVisible blocks until either button disposes the window, so the returned
     * value reflects this showing only.
     */
    public boolean shouldImport() {
        shouldImport = false;
        setVisible(true);
        return shouldImport;
    }
}

package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.gui.DialogParts;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal input of the id of a tour tip; the export goes into the numbered subfolder of parentDir.
 * The next free number is proposed. After OK, idOrNull holds the id; it stays null on cancel.
 */
public class TippIdDialog extends JDialog {
    private static final long serialVersionUID = -1L;

    public String idOrNull = null;

    public TippIdDialog(File parentDir) {
        super(TourenplanerApp.getMainWnd(), TPStrings.get("DLG_TIPPID_TITLE"), true);
        final JTextField txtId = new JTextField(String.valueOf(nextFreeNumber(parentDir)), 15);

        JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT));
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        center.add(new JLabel(TPStrings.get("DLG_TIPPID_ID") + ":"));
        center.add(txtId);

        JButton btnOK = DialogParts.button("BUTTON_OK", e -> {
            String id = txtId.getText().trim();
            idOrNull = id.isEmpty() ? null : id;
            dispose();
        });
        JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> dispose());

        DialogParts.layout(this, center, btnOK, btnCancel);
    }

    /** one more than the highest numbered subfolder; 1 if there is none */
    static int nextFreeNumber(File parentDir) {
        int max = 0;
        File[] files = parentDir == null ? null : parentDir.listFiles(File::isDirectory);
        if (files != null) {
            for (File f : files) {
                try {
                    max = Math.max(max, Integer.parseInt(f.getName()));
                } catch (NumberFormatException e) {
                    // not a numbered folder
                }
            }
        }
        return max + 1;
    }

    public void center() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
    }
}

/*
 * Borderless dialog with a white panel showing a title and an animated wait icon, centred on its
 * owner. It shows no progress value, and its owner closes it by calling dispose.
 */
package pl.jaldano.ecdbc.export;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ProgressDialog extends JDialog {


    public ProgressDialog(Frame owner, String title) {
        super(owner);
        buildGui(title);
        // Runs after the pack in buildGui, so the final size is known when centring.
        setLocationRelativeTo(owner);
    }

    private void buildGui(String title) {
        setUndecorated(true);

        JPanel p = new JPanel();
        p.setBackground(Color.WHITE);
        p.setLayout(new BorderLayout());
        p.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEtchedBorder(),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JLabel l = new JLabel(title);
        l.setIcon(new ImageIcon(ProgressDialog.class.getResource(
            "/pl/jaldano/ecdbc/images/wait30trans.gif")));
        p.add(l, BorderLayout.NORTH);

        getContentPane().add(p);
        pack();
    }
}

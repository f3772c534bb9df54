/*
 * Swing panel with a scrollable text area above a row of Import and Cancel buttons, preferring 600
 * by 400 pixels. It exposes both buttons so an owning dialog can attach its own listeners, and
 * lets callers append text one line at a time.
 */
package pl.jaldano.ecdbc.export;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ImportPanel extends javax.swing.JPanel {

    /** Creates new form ImportPanel */
    public ImportPanel() {
        initComponents();
    }


    /**
     * Each call adds a trailing newline, so lines passed without one still appear on separate
     * rows.
     */
    public void addLine(String line) {
        jTextArea1.append(line + "\n");
    }


    /**
     * The handler wired in initComponents does nothing, so the button's effect comes only from
     * listeners added through this getter.
     */
    public JButton getImportButton() {
        return jButton1;
    }


    public JButton getCancelButton() {
        return jButton2;
    }


    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel1 = new JPanel();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();

        setLayout(new BorderLayout());

        setPreferredSize(new Dimension(600, 400));
        jButton1.setText("Import");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton1);

        jButton2.setText("Cancel");
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton2);

        // The buttons go to the south edge and the text area to the centre, so resizing stretches
        // only the text area.
        add(jPanel1, BorderLayout.SOUTH);

        jScrollPane1.setViewportView(jTextArea1);

        add(jScrollPane1, BorderLayout.CENTER);

    }

    /**
     * Left empty; both buttons act only through listeners that the owner adds.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
    }

    private void jButton2ActionPerformed(ActionEvent evt) {
    }


    private JButton jButton1;
    private JButton jButton2;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;

}

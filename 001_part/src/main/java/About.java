/*
 * Shows the About dialog. It reads three lines of a label file as the title, the text and the back
 * button, lays them out right to left, centers the dialog on the screen and shows it at once; the
 * button only disposes of the dialog.
 */
import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Modeless dialog owned by the main window; labels: title, text, back.
 */
final class About extends JDialog
{
    private static final long      serialVersionUID   = 3L;

    protected String               fileSeparator      = System.getProperty("file.separator");

    public About(final Awqaf awqaf0)
    {
        // Passing false makes the dialog modeless, so the owner window stays usable while the
        // dialog is open.
        super(awqaf0,false);

        // If the file has fewer than three lines, as when it cannot be read, one of the indices
        // below throws.
        String[] labels = Awqaf.StreamConverter(".." + fileSeparator + "language" + fileSeparator + "AboutArabicFixed.txt");

        int ref = 0;
        setTitle(labels[ref++]);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);

        JLabel text = new JLabel(labels[ref++]);
        text.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
        add(text,BorderLayout.CENTER);

        JButton back = new JButton(labels[ref++],new ImageIcon(".." + fileSeparator + "images" + fileSeparator +"exit.png"));
        back.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });
        add(back,BorderLayout.SOUTH);

        getContentPane().applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        pack();
        Awqaf.centerInScreen(this);
        setVisible(true);
    }
}

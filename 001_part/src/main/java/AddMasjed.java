/*
 * Modeless dialog for entering one masjed: a name field, a two-choice class selector and a
 * description area, each titled from a label file read in a fixed order. A radio listener keeps
 * the chosen class in masjedClass, and the add button reads it when it inserts a row into the
 * Masjed table through a fresh Derby connection. After a successful or duplicate insert the form
 * goes back to its defaults. The back button refreshes the owner's masjed table and disposes the
 * dialog, and closing the window triggers it too. The constructor ends by showing the dialog, so
 * creating one is enough to open it.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

final class AddMasjed extends JDialog
{    
    private static final long      serialVersionUID   = 3L;
    
    /**
     * Joins the path parts for the label file, the icons and the database, all of which are
     * reached through ".." relative to the working directory.
     */
    protected String               fileSeparator      = System.getProperty("file.separator"); 
    /**
     * Holds the selected class between clicks. It starts at FIRST_CLASS to match the first radio
     * button, which is created selected, and only the radio listener writes it.
     */
    protected masjedCategory       masjedClass        = masjedCategory.FIRST_CLASS;
    
    public AddMasjed(final Awqaf awqaf0)
    {
        // False makes the dialog modeless, so the owner window stays usable while it is open.
        super(awqaf0,false);        
        
        String[] labels = Awqaf.StreamConverter(".." + fileSeparator + "language" + fileSeparator + "AddMasjedArabicFixed.txt");
        
        // Index into labels, advanced once per use. The label file must list its eight entries in
        // build order: title, name, class panel, first choice, second choice, description, add,
        // back.
        int ref = 0;
        setTitle(labels[ref++]);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);
        
        JPanel masjedNamePanel = new JPanel(new BorderLayout());
        masjedNamePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),labels[ref++], 0, 0, null, Color.red));
        add(masjedNamePanel,BorderLayout.NORTH);
        final JTextField masjedNameField = new JTextField();
        masjedNamePanel.add(masjedNameField);
        
        JPanel masjedClassPanel = new JPanel(new GridLayout(2,1));
        masjedClassPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),labels[ref++], 0, 0, null, Color.red));
        add(masjedClassPanel,BorderLayout.CENTER);
        final JRadioButton firstClass = new JRadioButton(labels[ref++],true);
        final JRadioButton secondClass = new JRadioButton(labels[ref++]);
        masjedClassPanel.add(firstClass);
        masjedClassPanel.add(secondClass);
        
        // Only action events update masjedClass, so a selection made with setSelected instead of a
        // click or doClick would leave the field out of step with the buttons.
        ActionListener listener = new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {                
                if (e.getSource() == firstClass)
                {
                    masjedClass = masjedCategory.FIRST_CLASS;
                }
                if (e.getSource() == secondClass)
                {
                    masjedClass = masjedCategory.SECOND_CLASS;
                }
            }
        };
        firstClass.addActionListener(listener);
        secondClass.addActionListener(listener);
        // The group makes the two choices mutually exclusive; the listener alone records which one
        // is chosen.
        ButtonGroup group = new ButtonGroup();
        group.add(firstClass);
        group.add(secondClass);
        
        JPanel SouthPanel = new JPanel(new BorderLayout());
        add(SouthPanel,BorderLayout.SOUTH);
        
        JPanel masjedDescriptionPanel = new JPanel(new BorderLayout());
        masjedDescriptionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),labels[ref++], 0, 0, null, Color.red));
        SouthPanel.add(masjedDescriptionPanel,BorderLayout.CENTER);
        final JTextArea masjedDescriptionArea = new JTextArea();      
        // The 300 by 150 preferred size also makes pack give the dialog a width of at least 300.
        masjedDescriptionPanel.setPreferredSize(new Dimension(300,150));
        masjedDescriptionPanel.add(new JScrollPane(masjedDescriptionArea));
        
        JPanel buttonsPanel = new JPanel(new GridLayout(1,2));
        SouthPanel.add(buttonsPanel,BorderLayout.SOUTH);
        JButton addMasjed = new JButton(labels[ref++],new ImageIcon(".." + fileSeparator + "images" + fileSeparator +"ok.png"));
        addMasjed.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                try 
                {
                    // A new connection is opened and closed per insert; the close calls run even
                    // if execute throws.
                    Connection conn = DriverManager.getConnection("jdbc:derby:.." + fileSeparator + "awqafDatabase","root","secret");
                    try
                    {
                    // The three positional values fill the table's columns in their declared
                    // order: name, class, description.
                    PreparedStatement sta = conn.prepareStatement("INSERT INTO Masjed VALUES (?, ?, ?)");
                    try
                    {
                    // Name and description are trimmed; a blank name is sent as an empty string,
                    // since nothing here blocks it.
                    sta.setString(1, masjedNameField.getText().trim());
                    // Stores the enum constant's name as text, for example "SECOND_CLASS".
                    sta.setString(2, String.valueOf(masjedClass));
                    sta.setString(3, masjedDescriptionArea.getText().trim());
                    
                    sta.execute();   
                    }
                    finally
                    {
                    sta.close();
                    }
                    }
                    finally
                    {
                    conn.close();
                    }
                }
                catch (SQLException f)
                {
                    // Every SQL failure is logged to standard error before the code chooses which
                    // dialog to show.
                    System.err.println("SQLException: " + f.getMessage());
                    // A duplicate name is detected only by the text "unique index" in the message;
                    // any other SQL error is shown to the user and the form is kept.
                    if (f.getMessage().indexOf("unique index") > -1)
                    {
                        
                        Object[] options = { "Continue" };
                        // With a single custom option the user can only acknowledge. The return
                        // value is ignored, and execution falls through to clearing the form.
                        JOptionPane.showOptionDialog(getContentPane(), "you entered this name, please another one?","خطأ",
                                JOptionPane.YES_NO_OPTION,JOptionPane.ERROR_MESSAGE,null,options,options[0]);
                    } 
                    else
                    {
                        JOptionPane.showMessageDialog(getContentPane(), f.getMessage(), "خطأ", JOptionPane.ERROR_MESSAGE);
                        // Returning skips the reset below, so the typed values stay for
                        // correction.
                        return;
                    }
                }
                // The form is cleared after a success or a duplicate name, so a rejected duplicate
                // must be retyped.
                masjedNameField.setText("");
                masjedDescriptionArea.setText("");
                // doClick both selects the first button and fires the listener, which returns
                // masjedClass to FIRST_CLASS; setSelected alone would leave the field at its old
                // value.
                firstClass.doClick();
            }
        });
        buttonsPanel.add(addMasjed);
        JButton back = new JButton(labels[ref++],new ImageIcon(".." + fileSeparator + "images" + fileSeparator +"exit.png"));
        back.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                // Reloads the owner's masjed view so that rows added in this dialog appear there.
                awqaf0.loadMasjedTable();
                setVisible(false);
                dispose();
            }
        });
        buttonsPanel.add(back);
        
        
        // Replaces the earlier DISPOSE_ON_CLOSE, so the title-bar close does nothing by itself and
        // the listener below handles it.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) 
            {
                // Routes closing through the back button, so the owner's table is refreshed
                // however the dialog is left.
                back.doClick();
            }
        });
        // Applied after every component is added, because it affects only the components present
        // at the time of the call.
        getContentPane().applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        // pack runs before centering so the final size is known when the position is computed.
        pack();
        Awqaf.centerInScreen(this); 
	setVisible(true);
    }
}

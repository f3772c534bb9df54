/*
 * Modeless dialog for entering one sheekh: a name field, four category radio buttons split over
 * two titled panels, and a description area, all titled in order from a label file. The four
 * buttons share one group and one listener, so one category at a time is kept in sheekhClass. The
 * add button writes that category, the name and the description into the Sheekh table. A
 * successful or duplicate insert resets the form to DAERAH_NON_PAID. Back, or closing the window,
 * refreshes the owner's sheekh table and disposes the dialog, and the constructor ends by showing
 * it.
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

final class AddSheekh extends JDialog
{    
    private static final long      serialVersionUID   = 3L;
    
    protected String               fileSeparator      = System.getProperty("file.separator"); 
    /**
     * Tracks the chosen category. The default DAERAH_NON_PAID matches daerahNonPaid, the only
     * button created selected.
     */
    protected sheekhCategory       sheekhClass        = sheekhCategory.DAERAH_NON_PAID;  
    
    public AddSheekh(final Awqaf awqaf0)
    {
        // False keeps the dialog modeless, so the main window stays usable alongside it.
        super(awqaf0,false);        
        
        String[] labels = Awqaf.StreamConverter(".." + fileSeparator + "language" + fileSeparator + "AddSheekhArabicFixed.txt");
        
        // Labels are consumed in build order, eleven in all: title, name, first panel, its two
        // choices, second panel, its two choices, description, add, back.
        int ref = 0;
        setTitle(labels[ref++]);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);
        
        JPanel sheekhNamePanel = new JPanel(new BorderLayout());
        sheekhNamePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),labels[ref++], 0, 0, null, Color.red));
        add(sheekhNamePanel,BorderLayout.NORTH);
        final JTextField sheekhNameField = new JTextField();
        sheekhNamePanel.add(sheekhNameField);
        
        JPanel wezarahPanel = new JPanel(new GridLayout(2,1));
        wezarahPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),labels[ref++], 0, 0, null, Color.red));
        add(wezarahPanel,BorderLayout.WEST);
        final JRadioButton wezarahPaid = new JRadioButton(labels[ref++]);
        final JRadioButton wezarahNonPaid = new JRadioButton(labels[ref++]);
        wezarahPanel.add(wezarahPaid);
        wezarahPanel.add(wezarahNonPaid);
        
        JPanel daerahPanel = new JPanel(new GridLayout(2,1));
        daerahPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),labels[ref++], 0, 0, null, Color.red));
        add(daerahPanel,BorderLayout.CENTER);
        final JRadioButton daerahPaid = new JRadioButton(labels[ref++]);
        final JRadioButton daerahNonPaid = new JRadioButton(labels[ref++],true);
        daerahPanel.add(daerahPaid);
        daerahPanel.add(daerahNonPaid);
        
        // One listener serves all four buttons. Each branch compares the event source with a
        // different button, so at most one assignment runs per click.
        ActionListener listener = new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                if (e.getSource() == wezarahPaid)
                {
                    sheekhClass = sheekhCategory.WEZARAH_PAID;
                }
                if (e.getSource() == wezarahNonPaid)
                {
                    sheekhClass = sheekhCategory.WEZARAH_NON_PAID;
                }
                if (e.getSource() == daerahPaid)
                {
                    sheekhClass = sheekhCategory.DAERAH_PAID;
                }
                if (e.getSource() == daerahNonPaid)
                {
                    sheekhClass = sheekhCategory.DAERAH_NON_PAID;
                }
            }
        };
        wezarahPaid.addActionListener(listener);
        wezarahNonPaid.addActionListener(listener);
        daerahPaid.addActionListener(listener);
        daerahNonPaid.addActionListener(listener);
        // A single group spans both panels, so choosing in one panel clears any choice in the
        // other and only one of the four categories is selected.
        ButtonGroup group = new ButtonGroup();
        group.add(wezarahPaid);
        group.add(wezarahNonPaid);
        group.add(daerahPaid);
        group.add(daerahNonPaid);
        
        JPanel SouthPanel = new JPanel(new BorderLayout());
        add(SouthPanel,BorderLayout.SOUTH);
        
        JPanel sheekhDescriptionPanel = new JPanel(new BorderLayout());
        sheekhDescriptionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),labels[ref++], 0, 0, null, Color.red));
        SouthPanel.add(sheekhDescriptionPanel,BorderLayout.CENTER);
        final JTextArea sheekhDescriptionArea = new JTextArea();      
        // With a preferred width of 0 the description panel does not widen the dialog; only its
        // 150 height counts after pack.
        sheekhDescriptionPanel.setPreferredSize(new Dimension(0,150));
        sheekhDescriptionPanel.add(new JScrollPane(sheekhDescriptionArea));
        
        JPanel buttonsPanel = new JPanel(new GridLayout(1,2));
        SouthPanel.add(buttonsPanel,BorderLayout.SOUTH);
        JButton addSheekh = new JButton(labels[ref++],new ImageIcon(".." + fileSeparator + "images" + fileSeparator +"ok.png"));
        addSheekh.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                try 
                {
                    // Try-with-resources closes the statement and then the connection, in reverse
                    // order of opening, whether or not execute throws.
                    try (Connection conn = DriverManager.getConnection("jdbc:derby:.." + fileSeparator + "awqafDatabase","root","secret");
                         PreparedStatement sta = conn.prepareStatement("INSERT INTO Sheekh VALUES (?, ?, ?)"))
                    {
                    // The positional values fill the table's columns in order: trimmed name,
                    // category text such as "WEZARAH_PAID", trimmed description.
                    sta.setString(1, sheekhNameField.getText().trim());
                    sta.setString(2, String.valueOf(sheekhClass));
                    sta.setString(3, sheekhDescriptionArea.getText().trim());
                    
                    sta.execute();   
                    }
                }
                catch (SQLException f)
                {
                    // Every failure is logged to standard error first, whatever dialog follows.
                    System.err.println("SQLException: " + f.getMessage());
                    // A message containing "unique index" produces the duplicate-name dialog; other
                    // failures show their message and keep the typed data.
                    if (f.getMessage().indexOf("unique index") > -1)
                    {   
                        Object[] options = { "Continue" };
                        // With one custom option the user can only acknowledge. The result is
                        // discarded, and the form is cleared afterwards.
                        JOptionPane.showOptionDialog(getContentPane(), "you entered this name, please another one?","خطأ",
                                JOptionPane.YES_NO_OPTION,JOptionPane.ERROR_MESSAGE,null,options,options[0]);
                    } 
                    else
                    {
                        JOptionPane.showMessageDialog(getContentPane(), f.getMessage(), "خطأ", JOptionPane.ERROR_MESSAGE);
                        // Returning skips the reset, so the user can correct the entered data.
                        return;
                    }
                }
                // Cleared after a successful insert or a duplicate name.
                sheekhNameField.setText("");
                sheekhDescriptionArea.setText("");
                // doClick selects daerahNonPaid and fires the listener, which puts sheekhClass
                // back to its default; setSelected alone would not update the field.
                daerahNonPaid.doClick();
            }
        });
        buttonsPanel.add(addSheekh);
        JButton back = new JButton(labels[ref++],new ImageIcon(".." + fileSeparator + "images" + fileSeparator +"exit.png"));
        back.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                // Refreshes the owner's sheekh list so that new rows show up once the dialog is
                // gone.
                awqaf0.loadSheekhTable();
                setVisible(false);
                dispose();
            }
        });
        buttonsPanel.add(back);
        
        
        // Overrides the DISPOSE_ON_CLOSE set earlier, so the window listener below decides what
        // closing does.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) 
            {
                // Sends the close through back so the refresh always runs.
                back.doClick();
            }
        });
        // Orientation is applied once all components exist, because it affects only the current
        // component tree.
        getContentPane().applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        // Sizing happens before centering, so the centered position uses the packed size.
        pack();
        Awqaf.centerInScreen(this); 
	setVisible(true);
    }
}

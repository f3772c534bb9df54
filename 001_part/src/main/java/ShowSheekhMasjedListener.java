/*
 * Loads every row of the Sheekh and Masjed tables into two side-by-side columns of checkboxes on
 * the main panel. Each box is labelled with a name and carries its description as a tooltip. Both
 * queries run on one statement of a single connection. The panel is swapped only after both
 * queries are read, so on a database error the failure is logged and the previous view stays.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

class ShowSheekhMasjedListener implements ActionListener
{
    final String[] labels;
    final Awqaf   awqaf;

    ShowSheekhMasjedListener(final Awqaf awqaf0, final String[] sArray)
    {
        super();
        this.awqaf      = awqaf0;
        this.labels     = sArray;
    }
    
    public void actionPerformed(ActionEvent e)
    {   
        // Declared outside the try so that finally can close it when a query fails.
        Connection conn = null;
        try 
        {
            conn = DriverManager.getConnection("jdbc:derby:.." + Awqaf.fileSeparator + "awqafDatabase","root","secret");
            // One statement serves both queries; each result set is closed before the next query
            // or the statement's close.
            Statement sta = conn.createStatement();

            ResultSet rs = sta.executeQuery("SELECT * FROM Sheekh");
            Vector<JCheckBox> sheekhNameBox = new Vector<JCheckBox>();
            while (rs.next())
            {
                JCheckBox temp = new JCheckBox(rs.getString("sheekhName"));
                // The <HTML> prefix makes Swing render the tooltip as HTML, and each newline
                // becomes <br>: "a\nb" is shown as the two lines a and b.
                temp.setToolTipText("<HTML>" + rs.getString("description").replaceAll("\n", "<br>"));
                sheekhNameBox.add(temp);
            }
            rs.close();
            
            JPanel warpperSheekh = new JPanel(new BorderLayout());
            warpperSheekh.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),labels[0], 0, 0, null, Color.red));
            
            // One grid row per checkbox; with no rows the grid has zero rows and one column, which
            // GridLayout accepts.
            JPanel sheekhContentPanel = new JPanel(new GridLayout(sheekhNameBox.size(),1));
            JScrollPane sheekhList = new JScrollPane(sheekhContentPanel);
            warpperSheekh.add(sheekhList,BorderLayout.CENTER);
            
            for(int i=0; i<sheekhNameBox.size(); i++)
            {
                sheekhContentPanel.add(sheekhNameBox.elementAt(i));
            }

            rs = sta.executeQuery("SELECT * FROM Masjed");
            Vector<JCheckBox> masjedNameBox = new Vector<JCheckBox>();
            while (rs.next())
            {   
                JCheckBox temp = new JCheckBox(rs.getString("masjedName"));
                temp.setToolTipText("<HTML>" + rs.getString("description").replaceAll("\n", "<br>"));
                masjedNameBox.add(temp);
            }
            rs.close();

            sta.close();
            // Closed here, once both queries are done; the second close in finally is a no-op on
            // an already closed connection.
            conn.close();
            
            JPanel warpperMasjed = new JPanel(new BorderLayout());
            warpperMasjed.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),labels[5], 0, 0, null, Color.red));
            
            JPanel masjedContentPanel = new JPanel(new GridLayout(masjedNameBox.size(),1));
            JScrollPane masjedList = new JScrollPane(masjedContentPanel);
            warpperMasjed.add(masjedList,BorderLayout.CENTER);
            
            for(int i=0; i<masjedNameBox.size(); i++)
            {
                masjedContentPanel.add(masjedNameBox.elementAt(i));
            }
            
            // Content is replaced only at this point, so a failed query never leaves the panel
            // half cleared.
            awqaf.mainPanel.removeAll();
            awqaf.mainPanel.setLayout(new GridLayout(1,2));
            awqaf.mainPanel.add(warpperSheekh);
            awqaf.mainPanel.add(warpperMasjed);
            // Right-to-left orientation puts the first-added sheekh column on the right and the
            // masjed column on the left.
            awqaf.mainPanel.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
            SwingUtilities.updateComponentTreeUI(awqaf.mainPanel);
        }

        catch (SQLException f)
        {
            // The error is only logged; no message reaches the user.
            System.err.println("SQLException: " + f.getMessage());
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException f)
                {
                    System.err.println("SQLException: " + f.getMessage());
                }
            }
        }
    }
}

/*
 * Replaces the main panel's content with a titled list of first-class masjeds, each followed by
 * its assigned sheekh in parentheses. It calls distribute on the frame first and then reads three
 * of the frame's vectors, relying on that call to have filled them.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

class ShowFirstClassListener implements ActionListener
{
    final String[] labels;
    final Awqaf   awqaf;

    ShowFirstClassListener(final Awqaf awqaf0, final String[] sArray)
    {
        super();
        this.awqaf      = awqaf0;
        this.labels     = sArray;
    }
    
    public void actionPerformed(ActionEvent e)
    {           
        awqaf.distribute();

        JPanel firstClassMasjedPanel = new JPanel(new BorderLayout());        
        firstClassMasjedPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),labels[6], 0, 0, null, Color.red));
            
        // GridLayout accepts zero rows when there is one column, so an empty list gives an empty
        // panel.
        JPanel FCMPanel = new JPanel(new GridLayout(awqaf.firstClassMasjed.size(),1));
        JScrollPane FCMList = new JScrollPane(FCMPanel);
        firstClassMasjedPanel.add(FCMList,BorderLayout.CENTER);
            
        JLabel FCMTemp;
        for(int i=0; i<awqaf.firstClassMasjed.size(); i++)
        {
            // Indicator i is an index into daerahNonPaidSheekh. For example, masjed "A" with
            // indicator 2, where sheekh entry 2 is "B", is shown as "A(B)".
            FCMTemp = new JLabel(awqaf.firstClassMasjed.elementAt(i) + "(" + awqaf.daerahNonPaidSheekh.elementAt(awqaf.firstClassMasjedIndicator.elementAt(i)) + ")");
            FCMPanel.add(FCMTemp);
        }
        
        awqaf.mainPanel.removeAll();
        // Only one panel goes into this two-column grid, so the other cell stays empty.
        awqaf.mainPanel.setLayout(new GridLayout(1,2));
        awqaf.mainPanel.add(firstClassMasjedPanel);
        awqaf.mainPanel.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        // Besides updating the look and feel, this revalidates and repaints the panel so that the
        // new children are laid out.
        SwingUtilities.updateComponentTreeUI(awqaf.mainPanel);
    }
}

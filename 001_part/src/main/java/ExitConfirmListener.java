/*
 * Confirms an exit when the window is closing: labels 0 and 1 are the choices, 2 the message and 3
 * the title. Only the first choice, index 0, shuts the database down and then ends the process.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

class ExitConfirmListener extends WindowAdapter
{
    final String[] labels;
    final Awqaf   awqaf;

    ExitConfirmListener(final Awqaf awqaf0, final String[] sArray)
    {
        super();
        this.awqaf      = awqaf0;
        this.labels     = sArray;
    }
    
    public void windowClosing(WindowEvent e)
    {
        Object[] options = { this.labels[0], this.labels[1] };
        int option = JOptionPane.showOptionDialog(this.awqaf.getContentPane(),this.labels[2],this.labels[3],JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,options,options[0]);
        if (option == 0)
        {
            Awqaf.shutdownDB();
            System.exit(0);
        }
    }
}

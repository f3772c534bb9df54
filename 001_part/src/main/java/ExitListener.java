/*
 * Action version of the exit prompt. Labels 1 and 2 are the choices, 3 the message and 4 the
 * title. The first choice shuts the database down before exiting; any other answer does nothing.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class ExitListener implements ActionListener
{
    final String[] labels;
    final Awqaf   awqaf;

    ExitListener(final Awqaf awqaf0, final String[] sArray)
    {
        super();
        this.awqaf      = awqaf0;
        this.labels     = sArray;
    }
    
    public void actionPerformed(ActionEvent e)
    {
        Object[] options = { this.labels[1], this.labels[2] };
        int option = JOptionPane.showOptionDialog(awqaf.getContentPane(),this.labels[3],this.labels[4],JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,options,options[0]);
        if (option == 0)
        {
            Awqaf.shutdownDB();
            System.exit(0);
        }
    }
}

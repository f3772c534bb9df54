/*
 * Each action creates a fresh AddMasjed, which shows itself; since it is modeless, several can be
 * open at once.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OpenAddMasjedListener implements ActionListener
{

    final Awqaf   awqaf;

    OpenAddMasjedListener(final Awqaf awqaf0)
    {
        super();
        this.awqaf      = awqaf0;
    }

    public void actionPerformed(ActionEvent e)
    {       
        new AddMasjed(awqaf);
    }  
}

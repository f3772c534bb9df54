/*
 * Each action creates a fresh AddSheekh, which shows itself; since it is modeless, several can be
 * open at once.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OpenAddSheekhListener implements ActionListener
{    
    final Awqaf   awqaf;

    OpenAddSheekhListener(final Awqaf awqaf0)
    {
        super();
        this.awqaf      = awqaf0;
    }

    public void actionPerformed(ActionEvent e)
    {            
        new AddSheekh(awqaf);
    }  
}

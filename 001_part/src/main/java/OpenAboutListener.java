/*
 * Creates a new About for the stored frame on each action event and does nothing else.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OpenAboutListener implements ActionListener
{
    final Awqaf   awqaf;

    OpenAboutListener(final Awqaf awqaf0)
    {
        super();
        this.awqaf      = awqaf0;
    }

    public void actionPerformed(ActionEvent e)
    {
        new About(awqaf);
    }  
}

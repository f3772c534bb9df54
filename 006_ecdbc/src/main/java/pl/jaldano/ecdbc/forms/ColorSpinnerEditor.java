/*
 * A text field that mirrors a spinner, showing the source spinner's current value as text on every
 * change event.
 */
package pl.jaldano.ecdbc.forms;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorSpinnerEditor extends JTextField implements ChangeListener{
    public void stateChanged(ChangeEvent e){
        JSpinner jSpinner = (JSpinner) e.getSource();
        setText(jSpinner.getValue().toString());
    }
}

/*
 * A spinner whose editor is a plain text field: the spinner pushes each value change into the
 * field, and pressing Enter or leaving the field parses the text back into an Integer value. Text
 * that is not an integer keeps focus in the field with all of it selected.
 */
package pl.jaldano.ecdbc.forms;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;

public class ColorSpinner extends JSpinner implements ActionListener, FocusListener{
    
    public ColorSpinner(){
        super();
        init();
    }
 
    public ColorSpinner(SpinnerModel spinnerModel){
        super(spinnerModel);
        init();
    }
    
    /**
     * Registering the editor as a change listener and then firing stateChanged once makes the
     * field show the model's starting value at once.
     */
    private void init(){
        ColorSpinnerEditor colorSpinnerEditor = new ColorSpinnerEditor();
        setEditor(colorSpinnerEditor);
        addChangeListener(colorSpinnerEditor);
        colorSpinnerEditor.addActionListener(this);
        colorSpinnerEditor.addFocusListener(this);
        fireStateChanged();
    }

    /**
     * The text must parse as a decimal integer: "42" sets 42, while "4x" or an empty field throws
     * and leaves the value unchanged.
     */
    public void actionPerformed(ActionEvent e){
        JTextField jTextField = (JTextField) e.getSource();
        try{
            setValue(new Integer(jTextField.getText()));
        }catch(NumberFormatException ex){
            jTextField.requestFocusInWindow();
            jTextField.selectAll();
        }
    }
 
    public void focusGained(FocusEvent e){
    }
 
    /**
     * Uses the same parsing as Enter, so leaving the field also commits what was typed.
     */
    public void focusLost(FocusEvent e){
        JTextField jTextField = (JTextField) e.getSource();
        try{
            setValue(new Integer(jTextField.getText()));
        }catch(NumberFormatException ex){
            jTextField.requestFocusInWindow();
            jTextField.selectAll();
        }
    }
}

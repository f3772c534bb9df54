/*
 * Marks fields as invalid by painting them in one highlight colour with a tooltip, and undoes this
 * later. The first highlight stores each component's original background in a table, and
 * unHighLight restores that colour, clears the tooltip and drops the entry.
 */
package pl.jaldano.ecdbc.forms;

import java.awt.Color;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.UIManager;

public class FieldHighLighter{

    Color color;
    Hashtable<JComponent, Color> fieldBackgrounds;

    public FieldHighLighter(){
        color = UIManager.getDefaults().getColor("textHighlight");
        fieldBackgrounds = new Hashtable<JComponent, Color>();
    }

    public FieldHighLighter(Color color){
        this.color = color;
        fieldBackgrounds = new Hashtable<JComponent, Color>();
    }

    public void highLight(JComponent jComponent){
        highLight(jComponent, "required field");
    }

    public void highLight(JComponent jComponent, String message){
        // Only the first highlight stores the background, so a field highlighted twice still gets
        // its true original colour back.
        if(!fieldBackgrounds.containsKey(jComponent))
            fieldBackgrounds.put(jComponent, jComponent.getBackground());
        jComponent.setBackground(color);
        jComponent.setToolTipText(message);
    }

    public void unHighLight(JComponent jComponent){
        if(fieldBackgrounds.containsKey(jComponent)){
            jComponent.setBackground(fieldBackgrounds.get(jComponent));
            fieldBackgrounds.remove(jComponent);
            jComponent.setToolTipText(null);
        }
    }
    
}

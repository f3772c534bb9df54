package pl.jaldano.ecdbc.forms;

import javax.swing.JPanel;

/**
 * Base for panels shown in EditDialog; the title becomes the dialog title.
 */
public abstract class EditForm extends JPanel{

    private String title;

    public EditForm(){
        // Default title when none is given.
        title = "Edit Form";
    }

    public EditForm(String title){
        this.title = title;
    }

    /**
     * Saves the form data, highlighting invalid fields with the given highlighter.
     * @param fieldHighLighter FieldHighLighter object
     * @return true if data was saved, false otherwise
     */
    public abstract boolean saveData(FieldHighLighter fieldHighLighter);

    /**
     * @return the title
     */
    public String getTitle(){
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title){
        this.title = title;
    }
}

package pl.jaldano.ecdbc.forms.patient;

/**
 * A patient list cell: the shown text and whether all the patient's operations are valid.
 */
public class PatientListCellValue {
    private String name;
    private boolean valid;

    public PatientListCellValue() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}

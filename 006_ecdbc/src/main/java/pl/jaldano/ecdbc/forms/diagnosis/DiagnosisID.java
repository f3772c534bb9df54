package pl.jaldano.ecdbc.forms.diagnosis;

import pl.jaldano.ecdbc.forms.patient.PatientFactorID;

/**
 * The <code>DiagnosisID</code> class represents primary key for the Patient_Factor table for
 * factors of class "diagnosis".
 */
public class DiagnosisID extends PatientFactorID {
    
    /** Creates a new instance of DiagnosisID. */
    public DiagnosisID() {
    }
    
}

package pl.jaldano.ecdbc.forms.procedure;

import pl.jaldano.ecdbc.forms.operation.OperationFactorID;

/**
 * The <code>ProcedureID</code> class represents primary key for the Operation_Factor table for
 * factors of class "procedure".
 */
public class ProcedureID extends OperationFactorID {
    
    /** Creates a new instance of ProcedureID. */
    public ProcedureID() {
    }
    
}

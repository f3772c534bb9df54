package pl.jaldano.ecdbc.forms.complication;

import pl.jaldano.ecdbc.forms.operation.OperationFactorID;

/**
 * The <code>ComplicationID</code> class represents primary key for the Operation_Factor table for
 * factors of class "complication".
 */
public class ComplicationID extends OperationFactorID {
    
    /** Creates a new instance of ComplicationID. */
    public ComplicationID() {
    }
    
}

package pl.jaldano.ecdbc.forms.complication;

import pl.jaldano.ecdbc.forms.operation.OperationFactorIDCreator;

/**
 * Adds nothing to the parent creator; it exists so complication keys have their own creator type.
 */
public class ComplicationIDCreator extends OperationFactorIDCreator {
    
    /** Creates a new instance of ComplicationIDCreator. */
    public ComplicationIDCreator() {
    }
    
}

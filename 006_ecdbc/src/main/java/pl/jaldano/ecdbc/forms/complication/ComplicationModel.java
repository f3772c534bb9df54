/*
 * Complication form model that passes either an existing complication key or the owning
 * operation's key to OperationFactorModel and adds no behaviour of its own.
 */
package pl.jaldano.ecdbc.forms.complication;

import java.sql.SQLException;

import pl.jaldano.ecdbc.forms.operation.OperationFactorModel;
import pl.jaldano.ecdbc.forms.operation.OperationID;

public class ComplicationModel extends OperationFactorModel {
    
    /**
     * Creates a new instance of ComplicationModel.
     */
    public ComplicationModel(ComplicationID complicationID) throws SQLException {
        super(complicationID);
    }
    
    public ComplicationModel(OperationID operationID) throws SQLException {
        super(operationID);
    }
    
}

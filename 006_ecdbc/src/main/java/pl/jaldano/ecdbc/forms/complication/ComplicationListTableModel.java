package pl.jaldano.ecdbc.forms.complication;

import pl.jaldano.ecdbc.forms.operation.OperationID;

/**
 * Builds the query behind the complication list. Only the first column, factor_name, is displayed;
 * the other three columns stay readable from the result set, for example for row IDs.
 */
public class ComplicationListTableModel {

	private static final int columnCount = 1;

	/** Creates a new instance of ComplicationListTableModel */
	public ComplicationListTableModel() {
	}

	public static String getSQL(OperationID operationID) {
		String sqlSelect = "select factor_name, factor.factor_code, operation_factor.hospital_code, operation_factor.operation_no "
				+ "from operation_factor, factor where operation_factor.factor_code = factor.factor_code and factor_class_name = 'complication'";
		String sqlWhere = "";
		// With a null operation ID, complications of every operation are listed.
		if (operationID != null) {
			// quotes in the hospital code are doubled so it stays inside the SQL literal
			sqlWhere = "and hospital_code = '" + String.valueOf(operationID.getHospitalCode()).replace("'", "''") + "' " + "and operation_no = "
					+ operationID.getOperationNo();
		}

		String sqlOrderBy = "order by factor_name";

		// The joining spaces keep the clauses apart; an empty where part only adds an extra space.
		return sqlSelect + " " + sqlWhere + " " + sqlOrderBy;
	}

	public static int getColumnCount() {
		return columnCount;
	}
}

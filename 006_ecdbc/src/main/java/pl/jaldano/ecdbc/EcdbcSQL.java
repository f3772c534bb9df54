/*
 * Builds SQL text for the complication, patient-list and schema-check queries as plain strings for
 * callers to run. The methods share no state; text values go through escapeLiteral before being
 * quoted, while operation numbers are appended unquoted.
 */
package pl.jaldano.ecdbc;

import pl.jaldano.ecdbc.forms.operation.OperationID;

public class EcdbcSQL {

    private EcdbcSQL() {
    }
    
    /**
     * Doubles each single quote so the value fits inside a quoted SQL literal, e.g. O'Neil becomes
     * O''Neil; a null value becomes the text null.
     */
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }
    
    public static String getPFtCLSQL(OperationID operationID) {
        
        String sqlSelect = "select factor_name, factor.factor_code, operation_factor.hospital_code, operation_factor.operation_no "
        + "from operation_factor, factor "
        + "where operation_factor.factor_code = factor.factor_code "
        + "and factor_class_name = 'complication'";
        
        String sqlWhere = "";
        
        // With a null operationID the where part stays empty, so the query lists complication
        // factors across all operations.
        if (operationID != null) {
            sqlWhere = "and hospital_code = '" + escapeLiteral(operationID.getHospitalCode()) + "' "
            + "and operation_no = " + operationID.getOperationNo();
        }
        
        String sqlOrderBy = "order by factor_name";
        
        
        return sqlSelect + " " + sqlWhere + " " + sqlOrderBy;
        
    }
    
    /**
     * Lists complication factors not yet recorded for the given operation; unlike getPFtCLSQL,
     * operationID must be non-null here.
     */
    public static String getCAFcCN(OperationID operationID) {
        
        String sql =
                "select distinct factor_name, factor_code from factor where factor_class_name = 'complication' and factor_code not in "
                + "(select "
                + "factor_code from operation_factor "
                + "where hospital_code = '" + escapeLiteral(operationID.getHospitalCode()) + "' "
                + "and operation_no = " + operationID.getOperationNo()
                + ") "
                + "order by "
                + "factor_name";
        
        return sql;
    }
    
    public static String getEgSQL() {
        // nr is 0 when no user table named PATIENT exists in the system catalog.
        String sql = "select count(*) as nr from sys.systables where tabletype = 'T' and tablename = 'PATIENT'";
        return sql;
    }
    
    public static String getEgNcSQL() {
        String sql = "select * from patient";
        return sql;
    }
    
    public static String getPFtPLNamesSQL() {
        // The first column joins last and first name with a space; the key columns follow it.
        String sql = "select last_name || ' ' || first_name, hospital_code, patient_no from patient order by last_name, first_name";
        return sql;
    }
    
    public static String getPFtPLLocalIDSQL() {
        String sql = "select patient_local_id, hospital_code, patient_no from patient order by patient_local_id";
        return sql;
    }
    
}

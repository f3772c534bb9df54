/*
 * Holds one hospital code shared process-wide through static accessors; it is "HCZ" until
 * setHospitalCode replaces it.
 */
package pl.jaldano.ecdbc.forms;

public class HospitalCode {
    static String hospitalCode = "HCZ";

    private HospitalCode() {
    }
    
    public static String getHospitalCode() {
        return hospitalCode;
    }
    
    public static void setHospitalCode(String newHospitalCode) {
        hospitalCode = newHospitalCode;
    }
    
}

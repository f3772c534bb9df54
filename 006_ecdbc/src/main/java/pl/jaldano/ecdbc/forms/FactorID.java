package pl.jaldano.ecdbc.forms;

/**
 * The <code>FactorID</code> class represents primary key for the Factor table.
 */
public interface FactorID {
    
    /**
     * To get factor_code property.
     */
    public String  getFactorCode();
    
    /**
     * To set factor_code property.
     */
    public void    setFactorCode(String factorCode);
    
    /**
     * Declared here so implementations give a readable text form of the key.
     */
    public String  toString();
}

package com.dorratra.introscope.agent.db;

/**
 * Small class to store the id of a class and the id of a method.
 */
class ClassMethodId {
    /**
     * Class id
     */
    private int classId = -1;

    /**
     * Method id
     */
    private int methodId = -1;
    
    /**
     * Class skip status
     */
    private int classSkipStatus = -1;

    /**
     * Constructor of  ClassMethodId.
     * 
     * @param id
     *           class id
     */
    public ClassMethodId(int id) {
        // A negative id means "not defined", as hasNoClass and hasNoMethod test; every field
        // starts at -1 so an object built from a class id alone reports no method and an unknown
        // skip status.
        setClassId(id);
    }

    /**
     * Set the class id.
     * 
     * @param classId
     *            the classId to set
     */
    void setClassId(int classId) {
        this.classId = classId;
    }

    /**
     * Get the class id.
     * 
     * @return the classId
     */
    int getClassId() {
        return classId;
    }

    /**
     * Set the method id.
     * 
     * @param methodId
     *           the methodId to set
     */
    void setMethodId(int methodId) {
        this.methodId = methodId;
    }

    /**
     * Get the method id.
     * 
     * @return the methodId
     */
    int getMethodId() {
        return methodId;
    }
    
    /**
     * Set the class skip status.
     * 
     * @param classSkipStatus
     *            the classSkipStatus to set
     */
    void setClassSkipStatus(int classSkipStatus) {
        // The skip status is held as a plain int; callers compare it with the kTraced and kSkipped
        // constants of CompilerLogDatabaseTransaction, and -1 means no status has been read yet.
        this.classSkipStatus = classSkipStatus;
    }
    
    /**
     * Get the class skip status.
     * 
     * @return the classSkipStatus
     */
    int getClassSkipStatus() {
        return classSkipStatus;
    }

    /**
     * Indicates whether there is no method id defined.
     *
     * @return true when there is no method id.
     */
    public boolean hasNoMethod() {
        // Any negative value counts as missing, not just -1.
        return getMethodId() < 0;
    }
    
    /**
     * Indicates whether there is no class id defined.
     *
     * @return true when there is no class id.
     */
    public boolean hasNoClass() {
        return getClassId() < 0;
    }
}

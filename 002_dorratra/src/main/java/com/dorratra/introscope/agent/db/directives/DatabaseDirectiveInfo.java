/*
 * Mutable holder for one directive row: the string columns live in a fixed eight-slot array and
 * the flags in separate fields. The collection reads the type and permanence to choose and filter
 * directives, and the directive classes read the names and flags in their constructors.
 */
package com.dorratra.introscope.agent.db.directives;

public class DatabaseDirectiveInfo {

    /**
     * Slot layout: 0 class, 1 method, 2 resource, 3 tracer type, 4 group, 5 label, 6 calling
     * class, 7 calling method; unset slots stay null.
     */
    private String[] bufferValues = new String[8];
    
	private int lineNumber;
	private boolean fIsPermanent,fIsTemporary,fIsActive,fIsStaticActive;
	/**
	 * Chooses the directive class in DatabaseDirectiveCollection; it defaults to 0, the plain
	 * exact-class tracer.
	 */
	private int fDirectiveType;
	/**
	 * Not filled from a column of its own; the collection sets it for types 3 and 5 before
	 * building the directive, and it defaults to false.
	 */
	private boolean fIsInterface;
	
	public void setLineNumber(int line) {
		this.lineNumber = line;
	}
	public void setClassName(String value) {
		this.bufferValues[0] = value;
	}
	public void setMethodName(String value) {
		this.bufferValues[1] = value;
	}
	public void setResourceName(String value) {
		this.bufferValues[2] = value;
	}
	public void setTracerType(String value) {
		this.bufferValues[3] = value;
	}
	public void setGroupName(String value) {
		this.bufferValues[4] = value;
	}
	
	public void setLabel(String value) {
		this.bufferValues[5] = value;
	}
	
	public int getLineNumber() {
		return lineNumber;
	}
	public String getClassName() {
		return this.bufferValues[0];
	}
	public String getMethodName() {
		return this.bufferValues[1];
	}
	public String getResourceName() {
		return this.bufferValues[2];
	}
	public String getTracerType() {
		return this.bufferValues[3];
	}
	public String getGroupName() {
		return this.bufferValues[4];
	}
	public String getLabel() {
		return this.bufferValues[5];
	}
    
	
	/**
	 * @return Returns the fIsPermanent.
	 */
	public boolean isPermanent() {
		return fIsPermanent;
	}

	/**
	 * @param isPermanent The fIsPermanent to set.
	 */
	public void setPermanent(boolean isPermanent) {
		this.fIsPermanent = isPermanent;
	}

	/**
	 * @return Returns the fIsTemporary.
	 */
	public boolean isTemporary() {
		return fIsTemporary;
	}

	/**
	 * @param isTemporary The fIsTemporary to set.
	 */
	public void setTemporary(boolean isTemporary) {
		this.fIsTemporary = isTemporary;
	}

	public void setDirectiveType(int directiveType) {
		fDirectiveType = directiveType;
	}
	
	public int getDirectiveType() {
		return fDirectiveType;
	}

	/**
	 * @param isActive The fIsActive to set.
	 */
	public void setActive(boolean isActive)
	{
		fIsActive = isActive;
	}

	/**
	 * @return Returns the fIsActive.
	 */
	public boolean isActive()
	{
		return fIsActive;
	}

	/**
	 * @param isStaticActive The fIsStaticActive to set.
	 */
	public void setStaticActive(boolean isStaticActive)
	{
		fIsStaticActive = isStaticActive;
	}

	/**
	 * @return Returns the fIsStaticActive.
	 */
	public boolean isStaticActive()
	{
		return fIsStaticActive;
	}

	public void setInterface(boolean isInterface) {
		fIsInterface = isInterface;
	}

	public boolean isInterface() {
		return fIsInterface;
	}
	
	/**
	 * Read by ConditionalDatabaseDirective to place its anchor tracer; stays null unless
	 * setCallingClassName was called.
	 */
	public String getCallingClassName()
	{
		return this.bufferValues[6];
	}
	
	public String getCallingMethodName()
	{
		return this.bufferValues[7];
	}
	
	public void setCallingClassName(String value)
	{
		this.bufferValues[6] = value;
	}
	
	public void setCallingMethodName(String value)
	{
		this.bufferValues[7] = value;
	}
}

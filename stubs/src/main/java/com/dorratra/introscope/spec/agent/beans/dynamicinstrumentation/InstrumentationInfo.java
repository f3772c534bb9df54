// Stand-in for the host's bean describing one traced method and its directive.
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.Serializable;

public class InstrumentationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean fActive;
	private boolean fPermanent;
	private boolean fTemporary;
	private boolean fInherited;
	private boolean fAffectingClassTree;
	private String fClassName;
	private String fMethodName;
	private int fLineNumber;
	private String fLabelName;
	private String fResourceName;
	private String fGroupName;
	private String fTracerType;

	public InstrumentationInfo() {
	}

	public void setActive(boolean value) { fActive = value; }
	public boolean isActive() { return fActive; }
	public void setPermanent(boolean value) { fPermanent = value; }
	public boolean isPermanent() { return fPermanent; }
	public void setTemporary(boolean value) { fTemporary = value; }
	public boolean isTemporary() { return fTemporary; }
	public void setInherited(boolean value) { fInherited = value; }
	public boolean isInherited() { return fInherited; }
	public void setAffectingClassTree(boolean value) { fAffectingClassTree = value; }
	public boolean isAffectingClassTree() { return fAffectingClassTree; }
	public void setClassName(String value) { fClassName = value; }
	public String getClassName() { return fClassName; }
	public void setMethodName(String value) { fMethodName = value; }
	public String getMethodName() { return fMethodName; }
	public void setLineNumber(int value) { fLineNumber = value; }
	public int getLineNumber() { return fLineNumber; }
	public void setLabelName(String value) { fLabelName = value; }
	public String getLabelName() { return fLabelName; }
	public void setResourceName(String value) { fResourceName = value; }
	public String getResourceName() { return fResourceName; }
	public void setGroupName(String value) { fGroupName = value; }
	public String getGroupName() { return fGroupName; }
	public void setTracerType(String value) { fTracerType = value; }
	public String getTracerType() { return fTracerType; }

	public String toString() {
		return fClassName + "." + fMethodName + " " + fTracerType + " \"" + fResourceName + "\" group=" + fGroupName + " label=" + fLabelName
				+ " id=" + fLineNumber + (fActive ? " active" : " inactive") + (fPermanent ? " permanent" : fTemporary ? " temporary" : " preserved");
	}
}

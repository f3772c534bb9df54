// Stand-in for the host's bean of a conditional directive: also names the calling class and method.
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

public class ConditionalInstrumentationInfo extends InstrumentationInfo {

	private static final long serialVersionUID = 1L;

	private String fCallingClassName;

	private String fCallingMethodName;

	public void setCallingClassName(String value) { fCallingClassName = value; }
	public String getCallingClassName() { return fCallingClassName; }
	public void setCallingMethodName(String value) { fCallingMethodName = value; }
	public String getCallingMethodName() { return fCallingMethodName; }
}

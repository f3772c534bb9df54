// Stand-in for the host's result bean holding method calls (ClassMethodPair entries).
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

public class MethodCallsResult extends DynamicInstrumentationResult {

	private static final long serialVersionUID = 1L;

	public MethodCallsResult() {
	}
}

// Stand-in for the host's receiver of results sent one by one.
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

public interface IDynamicInstrumentationListener {

	void deliverResult(DynamicInstrumentationResult result);
}

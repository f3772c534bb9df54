// Stand-in for the host's result bean holding instrumentation infos (and label names).
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstrumentationInfoResult extends DynamicInstrumentationResult {

	private static final long serialVersionUID = 1L;

	private Set<String> fLabels;

	public InstrumentationInfoResult() {
	}

	public InstrumentationInfoResult(int status) {
		super(status);
	}

	public InstrumentationInfoResult(DynamicInstrumentationResult other) {
		importAll(other);
	}

	/** Every info added, across all keys. */
	public List getInstrumentationInfos() {
		List result = new ArrayList();
		Map map = getIntrumentationInfo();
		if (map != null) {
			for (Iterator i = map.values().iterator(); i.hasNext();) {
				result.addAll((List) i.next());
			}
		}
		return result;
	}

	public void setLabels(Set<String> labels) {
		fLabels = labels;
	}

	public Set<String> getLabels() {
		return fLabels;
	}
}

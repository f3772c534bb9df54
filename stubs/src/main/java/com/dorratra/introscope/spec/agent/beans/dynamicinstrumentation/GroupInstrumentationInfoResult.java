// Stand-in for the host's result bean holding one GroupInstrumentationInfo per group name.
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.util.LinkedHashMap;
import java.util.Map;

public class GroupInstrumentationInfoResult extends DynamicInstrumentationResult {

	private static final long serialVersionUID = 1L;

	private final Map fGroups = new LinkedHashMap();

	public GroupInstrumentationInfoResult() {
	}

	public void addGroupIntrumentationInfo(int id, String group, boolean active, boolean staticActive, boolean permanent, String label, boolean dynamic,
			boolean hasPermanentInstrumentation) {
		GroupInstrumentationInfo info = new GroupInstrumentationInfo(id, group, active, staticActive, permanent, label, dynamic);
		info.setHasPermanentInstrumentation(hasPermanentInstrumentation);
		fGroups.put(group, info);
	}

	/** Group name to its GroupInstrumentationInfo; never null. */
	public Map getIntrumentationInfo() {
		return fGroups;
	}

	/** Also takes over the groups of another group result. */
	public void importAll(DynamicInstrumentationResult other) {
		super.importAll(other);
		if (other instanceof GroupInstrumentationInfoResult) {
			fGroups.putAll(((GroupInstrumentationInfoResult) other).fGroups);
		}
	}
}

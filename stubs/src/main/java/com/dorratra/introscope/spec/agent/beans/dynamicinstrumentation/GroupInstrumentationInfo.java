// Stand-in for the host's bean describing one tracer group (flag).
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.Serializable;

public class GroupInstrumentationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int fId;
	private final String fGroupName;
	private final boolean fActive;
	private boolean fStaticActive;
	private boolean fPermanent;
	private final String fLabel;
	private final boolean fDynamic;
	private boolean fHasPermanentInstrumentation;

	public GroupInstrumentationInfo(int id, String groupName, boolean active, boolean staticActive, boolean permanent, String label, boolean dynamic) {
		fId = id;
		fGroupName = groupName;
		fActive = active;
		fStaticActive = staticActive;
		fPermanent = permanent;
		fLabel = label;
		fDynamic = dynamic;
	}

	public int getId() { return fId; }
	public String getGroupName() { return fGroupName; }
	public boolean isActive() { return fActive; }
	public String getLabel() { return fLabel; }
	public boolean isDynamic() { return fDynamic; }
	public void setStaticActive(boolean value) { fStaticActive = value; }
	public boolean isStaticActive() { return fStaticActive; }
	public void setPermanent(boolean value) { fPermanent = value; }
	public boolean isPermanent() { return fPermanent; }
	public void setHasPermanentInstrumentation(boolean value) { fHasPermanentInstrumentation = value; }
	public boolean hasPermanentInstrumentation() { return fHasPermanentInstrumentation; }

	public String toString() {
		return fGroupName + (fActive ? " on" : " off") + (fPermanent ? " permanent" : "") + " id=" + fId;
	}
}

// Stand-in for the host compiler's builder of a tracer group: its tracers apply only while it is
// enabled and not locked disabled.
package com.dorratra.diagnos.cmp.directives.builder;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.TracerGroup;

import java.util.ArrayList;
import java.util.List;

public class TracerGroupBuilder {

	private final FlagName fName;
	private boolean fDeclared;
	private boolean fEnabled;
	private boolean fLockedDisabled;
	private final List<IClassMatcher> fClassMatchers = new ArrayList<IClassMatcher>();

	TracerGroupBuilder(FlagName name) {
		fName = name;
	}

	public void setDeclared(boolean declared) {
		fDeclared = declared;
	}

	public void setEnabled(boolean enabled) {
		fEnabled = enabled;
	}

	public void lockDisabled() {
		fLockedDisabled = true;
	}

	public void addClassMatcher(IClassMatcher matcher) {
		fClassMatchers.add(matcher);
	}

	public boolean isEnabled() {
		return fDeclared && fEnabled && !fLockedDisabled;
	}

	public TracerGroup getTracerGroup() {
		return new TracerGroup(fName);
	}
}

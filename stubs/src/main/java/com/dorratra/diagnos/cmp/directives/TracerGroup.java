// Stand-in for the host compiler's tracer group as a built tracer names it.
package com.dorratra.diagnos.cmp.directives;

public class TracerGroup {

	private final FlagName fName;

	public TracerGroup(FlagName name) {
		fName = name;
	}

	public FlagName getName() {
		return fName;
	}
}

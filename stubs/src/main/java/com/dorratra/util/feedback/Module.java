// Stand-in for the instrumentation agent's (host's) feedback module name; only what the plug-in calls.
package com.dorratra.util.feedback;

public class Module {

	private final String fName;

	public Module(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	public String toString() {
		return fName;
	}
}

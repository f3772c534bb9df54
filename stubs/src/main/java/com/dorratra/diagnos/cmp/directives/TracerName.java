// Stand-in for the host compiler's tracer name: one word, e.g. "BlamePointTracer".
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.parser.DGInvalidTracerNameException;

public final class TracerName {

	private final String fName;

	private TracerName(String name) {
		fName = name;
	}

	public static TracerName getTracerName(String name) throws DGInvalidTracerNameException {
		if (name == null || name.isEmpty() || name.chars().anyMatch(Character::isWhitespace)) {
			throw new DGInvalidTracerNameException("Invalid tracer name: \"" + name + "\"");
		}
		return new TracerName(name);
	}

	public String getName() {
		return fName;
	}

	public String toString() {
		return fName;
	}
}

// Stand-in for the host compiler's tracer-group (flag) name; a null name gives no flag.
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.parser.DGInvalidFlagNameException;

public final class FlagName {

	private final String fName;

	private FlagName(String name) {
		fName = name;
	}

	public static FlagName getFlagName(String name) throws DGInvalidFlagNameException {
		if (name == null) {
			return null;
		}
		if (name.isEmpty() || name.chars().anyMatch(Character::isWhitespace)) {
			throw new DGInvalidFlagNameException("Invalid flag name: \"" + name + "\"");
		}
		return new FlagName(name);
	}

	public String getName() {
		return fName;
	}

	public boolean equals(Object other) {
		return other instanceof FlagName && ((FlagName) other).fName.equals(fName);
	}

	public int hashCode() {
		return fName.hashCode();
	}

	public String toString() {
		return fName;
	}
}

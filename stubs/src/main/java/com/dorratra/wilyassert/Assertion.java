// Stand-in for the host's assertion helper: fails with an AssertionError when Java assertions are on (-ea).
package com.dorratra.wilyassert;

public final class Assertion {

	private Assertion() {
	}

	public static void wilyAssert(boolean condition) {
		assert condition : "assertion failed";
	}
}

// Stand-in for the host's class-file helpers: names match loosely when they differ only in '$' or '.' for nesting.
package com.dorratra.util.classfile;

public final class ClassFileUtilities {

	private ClassFileUtilities() {
	}

	public static boolean looselyMatches(IClassName first, IClassName second) {
		if (first == null || second == null) {
			return first == second;
		}
		return first.getReflectionFriendlyQualifiedNameString().replace('$', '.')
				.equals(second.getReflectionFriendlyQualifiedNameString().replace('$', '.'));
	}
}

package de.elbelio.tourenplaner.common.util;

/**
 * Short texts for debug output.
 */
public class Debug {

	/**
	 * A short object reference: '@' and the last digits of the identity hash code.
	 */
	public static String oid(Object object, int digits) {
		if (object == null)
			return "@null";
		return "@" + tailString(Integer.toHexString(System.identityHashCode(object)), digits);
	}

	/**
	 * The first count characters of s (all of s when it is shorter).
	 */
	public static String headString(String s, int count) {
		if (s == null || s.length() <= count)
			return s;
		return s.substring(0, count);
	}

	/**
	 * The last count characters of s (all of s when it is shorter).
	 */
	public static String tailString(String s, int count) {
		if (s == null || s.length() <= count)
			return s;
		return s.substring(s.length() - count);
	}
}

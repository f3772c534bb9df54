/*
 * Removes every null element from the given list in place.
 */
package de.elbelio.tourenplaner.common.util;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Helpers for array lists.
 */
public class ArrayLists {

	public static void removeNulls(ArrayList<?> list) {
		list.removeIf(Objects::isNull);
	}
}

package de.elbelio.tourenplaner.common.util;

/**
 * Remembers whether any of the values it was shown was true.
 */
public class BoolWatcher {

	private boolean anyTrue = false;

	public boolean watch(boolean value) {
		anyTrue |= value;
		return value;
	}

	public boolean anyTrue() {
		return anyTrue;
	}
}

package de.elbelio.tourenplaner.client.undo;

public interface Unact {
	/**
	 * undo of an act
	 * 
	 * @return true iff op succeeded
	 */
	boolean unact();
}

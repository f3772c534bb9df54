/*
 * Performs one change and returns its result together with the Unact that reverts it.
 */
package de.elbelio.tourenplaner.client.undo;

public interface Act<R> {
	ResultAndUndo<R> act();
}

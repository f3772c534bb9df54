package de.elbelio.tourenplaner.client.undo;

public class ResultAndUndo<R> {
	/**
	 * result of an act 
	 */
	final R result;
	/**
	 * undo of an act
	 */
	final Unact revert;

	final String description;

	public ResultAndUndo(String description, R result, Unact revert) {
		this.result = result;
		this.revert = revert;
		this.description = description;
	}
}

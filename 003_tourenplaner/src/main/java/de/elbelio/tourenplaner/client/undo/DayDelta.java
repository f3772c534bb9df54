package de.elbelio.tourenplaner.client.undo;

public interface DayDelta {

	/**
	 * makes a suite of changes to the day
	 * 
	 * all throwables are interpreted as change has begun and day undergone changes
	 */
	void cause();

}

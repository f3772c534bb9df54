package de.elbelio.tourenplaner.common.tour;

/**
 * Is told when a day changed.
 */
public interface DayListener {
	void onDayChange(Day day);
}

package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.common.tour.TourItem;

/**
 * Result of inserting a landmark into a day: either the created tour item (status OK) or a failure
 * status without an item.
 */
public interface StatusOrTourItem {

    public enum InsertStatus {
	OK, NOCURRENT, CURRENT_NOT_IN_PATH, NOPATH, NONEXTPATH, NOPREVIOUSPATH, NOPATHITEMSELECTED;

	/** the failure result of this status; it holds no tour item */
	public final StatusOrTourItem failSingleton;

	InsertStatus() {
	    final InsertStatus status = this;
	    failSingleton = new StatusOrTourItem() {
		@Override
		public InsertStatus status() {
		    return status;
		}

		@Override
		public TourItem asTourItem() {
		    return null;
		}

		@Override
		public String toString() {
		    return status.name();
		}
	    };
	}
    }

    InsertStatus status();

    TourItem asTourItem();

    default boolean is(InsertStatus status) {
	return status() == status;
    }
}

/*
 * Records one contiguous replacement in a Day's tour item list, plus the current item before and
 * after, so the change can be replayed or reverted. act swaps sublistBefore for sublistAfter at
 * firstChanged and unact swaps them back, both through replace, and each then restores the
 * recorded current item only if the day's current item is null or no longer in the list. Both
 * directions assume the list around firstChanged is in the state the other direction left it,
 * since replace works by position without comparing items.
 */
package de.elbelio.tourenplaner.client.undo;

import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeltaSteplet implements Steplet<Void> {
	public static final Logger LOG = LoggerFactory.getLogger(DeltaSteplet.class);

	@Override
	public String toString() {
		return "[recorded @" + firstChanged + " " + sublistBefore + "=>" + sublistAfter
				+ (curBefore == curAfter ? "" : " " + curBefore + "->" + curAfter)  + "]";
	}

	/**
	 * Built once in the constructor with a null result and this as revert, and returned by every
	 * act, so a redo hands back the same object.
	 */
	final ResultAndUndo<Void> resultAndUndo;
	private final Day day;
	private final int firstChanged;
	private final ImmutableList<TourItem> sublistBefore;
	private final ImmutableList<TourItem> sublistAfter;
	private final TourItem curBefore;
	private final TourItem curAfter;
	
	public DeltaSteplet(Day day, int firstChanged, ImmutableList<TourItem> sublistBefore,
			ImmutableList<TourItem> sublistAfter, TourItem curBefore, TourItem curAfter) {
		this.day = day;
		this.firstChanged = firstChanged;
		this.sublistBefore = sublistBefore;
		this.sublistAfter = sublistAfter;
		this.curBefore = curBefore;
		this.curAfter = curAfter;
		this.resultAndUndo = new ResultAndUndo<>("delta @" + firstChanged + " -" + sublistBefore.size() + " +" + sublistAfter.size(), null,
				this);
	}

	@Override
	public ResultAndUndo<Void> act() {
		LOG.debug("reacting {}", this);

		replace(sublistBefore, sublistAfter);
		TourItem cur = day.getCur();
		// A current item that is still in the list is kept, even if it differs from curAfter.
		if (cur == null || !day.getTourItems().contains(cur)) {
			day.setCur(curAfter);
		}
		return resultAndUndo;
	}

	@Override
	public boolean unact() {
		LOG.debug("unacting {}", this);
		replace(sublistAfter, sublistBefore);

		TourItem cur = day.getCur();
		if (cur == null || !day.getTourItems().contains(cur)) {
			day.setCur(curBefore);
		}
		return true;
	}

	/**
	 * Overwrites the first min(toRemove, toAdd) positions, then removes the surplus old items or
	 * inserts the surplus new ones at the same index. Example: firstChanged 1, toRemove [B], toAdd
	 * [X, Y] on [A, B, C] sets index 1 to X, then inserts Y at 2, giving [A, X, Y, C].
	 */
	private void replace(ImmutableList<TourItem> toRemove, ImmutableList<TourItem> toAdd) {

		int i = 0;
		int cur = firstChanged;
		List<TourItem> tourItems = day.getTourItems();
		int afterReplaces = Math.min(toRemove.size(), toAdd.size());

		while (i < afterReplaces) {
			tourItems.set(cur, toAdd.get(i));
			i++;
			cur++;
		}
		while (i < toRemove.size()) {
			// cur is not advanced because each removal shifts the next old item into index cur.
			tourItems.remove(cur);
			i++;
		}
		while (i < toAdd.size()) {
			tourItems.add(cur, toAdd.get(i));
			i++;
			cur++;
		}
	}

}

/*
 * Keeps undo and redo history for one Day's tour item list. observeDelta snapshots the list and
 * current item, runs the caller's DayDelta, diffs the result against the snapshot and pushes the
 * difference as a DeltaSteplet, clearing any redo history. undo pops a steplet and reverts it onto
 * the redo deque, redo replays it back onto the undo deque; both run the change between the day's
 * recalc.later() and done() and tell the app to refresh its buttons and repaint. The nonrecording
 * instance simply runs each delta and keeps no history.
 */
package de.elbelio.tourenplaner.client.undo;

import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Recalculator;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Undo {
	public static final Logger LOG = LoggerFactory.getLogger(Undo.class);
	/**
	 * does not do anything
	 */
	public static final Undo nonrecording = new Undo() {

		@Override
		public void undo() {
		}

		@Override
		public void redo() {
		}
		
		@Override
		protected void updateUndoButtons() {			
		}


		@Override
		public boolean hasUndo() {
			return false;
		}

		@Override
		public boolean hasRedo() {
			return false;
		}

		@Override
		public void observeDelta(DayDelta dayDelta) {
			dayDelta.cause();
		}

	};

	public static final Unact noop = () -> {
		return false;
	};
	/**
	 * Both deques are used as stacks through push and pop, so the most recent steplet is at the
	 * head.
	 */
	protected final Deque<Steplet<?>> undoStack = new ArrayDeque<>();
	protected final Deque<Steplet<?>> redoQueue = new ArrayDeque<>();

	protected final TourenplanerApp tpa;
	protected final Day day;

	private Undo() {
		this.tpa = null;
		this.day = null;
	}

	public Undo(Day day, TourenplanerApp tpa) {
		this.day = day;
		this.tpa = tpa;
	}

	protected boolean alreadyObserving = false;

	/**
	 * causes change to day and records the change(s) on the undo stack
	 */
	public void observeDelta(DayDelta dayDelta) {
		// The snapshot is an immutable copy while the day's list changes in place, so old and new
		// positions can be compared afterwards.
		ImmutableList<TourItem> tiBefore = ImmutableList.copyOf(day.getTourItems());
		TourItem curBefore = day.getCur();
		alreadyObserving = true;
		// If the delta throws after changing the list, the partial change is still recorded so it
		// can be undone, and the throwable is rethrown; with no list change it is rethrown without
		// recording.
		try {
			dayDelta.cause();
		} catch (Throwable e) {
			alreadyObserving = false;
			// handle modifications of day up to here and rethrow then
			
			TourItem curAfter = day.getCur();
			List<TourItem> tiAfter = day.getTourItems();
			int firstChanged = -1;
			int earliestUnchangedFromEndInBefore = Integer.MAX_VALUE;
			int minSize = Math.min(tiBefore.size(), tiAfter.size());
			// Items are compared by reference, not equals, to find the first differing index.
			for (int i = 0; i < minSize; i++) {
				TourItem before = tiBefore.get(i);
				TourItem after = tiAfter.get(i);
				if (after != before) {
					firstChanged = i;
					break;
				}
			}
			// No differing index within the common length but different sizes means items were
			// only appended or cut at the end, e.g. [A, B] to [A, B, C] gives firstChanged 2 and
			// an empty old sublist.
			if (firstChanged == -1 && tiBefore.size() != tiAfter.size()) {
				firstChanged = minSize;
				earliestUnchangedFromEndInBefore = tiBefore.size();
			}
			if (firstChanged == -1) {
				throw e;
			}
			int grownBy = tiAfter.size() - tiBefore.size();
			if (earliestUnchangedFromEndInBefore == Integer.MAX_VALUE) {
				earliestUnchangedFromEndInBefore = tiBefore.size();
				for (int i = tiBefore.size() - 1; i >= firstChanged; i--) {
					TourItem before = tiBefore.get(i);
					int ig = i + grownBy;
					if (ig < firstChanged || ig >= tiAfter.size() || tiAfter.get(ig) != before) {
						break;
					}
					earliestUnchangedFromEndInBefore = i;
				}
			}
			DeltaSteplet delta = new DeltaSteplet(day, firstChanged,
					ImmutableList.copyOf(tiBefore.subList(firstChanged, earliestUnchangedFromEndInBefore)),
					ImmutableList
							.copyOf(tiAfter.subList(firstChanged, Math.max(firstChanged, earliestUnchangedFromEndInBefore + grownBy))),
					curBefore, curAfter);
			pushWithoutPerforming(delta);
			throw e;
		}
		alreadyObserving = false;

		TourItem curAfter = day.getCur();
		List<TourItem> tiAfter = day.getTourItems();
		int firstChanged = -1;
		int earliestUnchangedFromEndInBefore = Integer.MAX_VALUE;
		int minSize = Math.min(tiBefore.size(), tiAfter.size());
		for (int i = 0; i < minSize; i++) {
			TourItem before = tiBefore.get(i);
			TourItem after = tiAfter.get(i);
			if (after != before) {
				firstChanged = i;
				break;
			}
		}
		if (firstChanged == -1 && tiBefore.size() != tiAfter.size()) {
			firstChanged = minSize;
			earliestUnchangedFromEndInBefore = tiBefore.size();
		}
		if (firstChanged == -1) {
			if (curBefore == curAfter) {
				return;
			}
			return;
		}
		int grownBy = tiAfter.size() - tiBefore.size();
		if (earliestUnchangedFromEndInBefore == Integer.MAX_VALUE) {
			earliestUnchangedFromEndInBefore = tiBefore.size();
			// Walks back from the end of the old list while each old item sits grownBy places
			// later in the new list, to find where the unchanged tail begins. Example: [A, B, C,
			// D] to [A, X, Y, C, D] gives firstChanged 1, grownBy 1 and tail start 2, so [B] is
			// replaced by [X, Y].
			for (int i = tiBefore.size() - 1; i >= firstChanged; i--) {
				TourItem before = tiBefore.get(i);
				int ig = i + grownBy;
				// The ig < firstChanged check keeps the matched tail out of the common head when
				// the list shrank, e.g. [A, B, C, D] to [A, D] stops at C and replaces [B, C] with
				// [].
				if (ig < firstChanged || ig >= tiAfter.size() || tiAfter.get(ig) != before) {
					break;
				}
				earliestUnchangedFromEndInBefore = i;
			}
		}
		// The new sublist ends at the old tail start shifted by grownBy, bounded below by
		// firstChanged.
		DeltaSteplet delta = new DeltaSteplet(day, firstChanged,
				ImmutableList.copyOf(tiBefore.subList(firstChanged, earliestUnchangedFromEndInBefore)),
				ImmutableList.copyOf(
						tiAfter.subList(firstChanged, Math.max(firstChanged, earliestUnchangedFromEndInBefore + grownBy))),
				curBefore, curAfter);
		pushWithoutPerforming(delta);
	}

	public boolean hasUndo() {
		return !undoStack.isEmpty();
	}

	public boolean hasRedo() {
		return !redoQueue.isEmpty();
	}

	/**
	 * Recording a fresh change discards the redo history, since redo steplets were built against
	 * the list as it was before this change.
	 */
	private void pushWithoutPerforming(Steplet<?> steplet) {
		undoStack.push(steplet);
		clearRedo();
	}
	
	protected void updateUndoButtons() {
		if (tpa != null) {
			tpa.updateUndoButtons();
		}
	}

	private void clearRedo() {
		redoQueue.clear();
		updateUndoButtons();
	}

	public void undo() {
		if (undoStack.isEmpty()) {
			return;
		}
		// done() is reached whether unact succeeds or not, closing the edit opened by later().
		Recalculator<Day>.Edit recalc = day.recalc.later();
		Steplet<?> pop = undoStack.pop();
		boolean success = pop.unact();
		// A failed unact drops the steplet: it was already popped and is not pushed onto the redo
		// deque.
		if (success) {
			redoQueue.push(pop);
			// Buttons are refreshed only when the redo deque just became non-empty or the undo
			// stack just became empty, the two points where hasRedo or hasUndo can flip.
			if (redoQueue.size() == 1 || undoStack.isEmpty()) {
				updateUndoButtons();
			}
		}
		recalc.done();
		if (tpa != null) {
			tpa.repaintActivePane();
		}
	}

	public void redo() {
		if (redoQueue.isEmpty()) {
			return;
		}
		Recalculator<Day>.Edit recalc = day.recalc.later();
		Steplet<?> pop = redoQueue.pop();
		// The result of act is ignored, and the redo deque is not cleared, so further redos stay
		// available.
		pop.act();
		undoStack.push(pop);
		updateUndoButtons();
		recalc.done();
		if (tpa != null) {
			tpa.repaintActivePane();
		}
	}

}

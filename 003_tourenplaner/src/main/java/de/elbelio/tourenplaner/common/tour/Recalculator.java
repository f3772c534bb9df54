package de.elbelio.tourenplaner.common.tour;

/**
 * Recalculates the derived values of an object (a day, a tour) after changes. While edits are
 * open ({@link #later()}), requests are only noted and run once when the outermost edit ends.
 *
 * @param <T> the type of the recalculated object
 */
public abstract class Recalculator<T> {

	private int openEdits = 0;
	private boolean requested = false;

	/**
	 * Recalculates the object.
	 */
	protected abstract void applyChanges();

	/**
	 * Recalculates now, or when the open edits end.
	 */
	public void nowOrLater() {
		synchronized (this) {
			if (openEdits > 0) {
				requested = true;
				return;
			}
			requested = false;
		}
		applyChanges();
	}

	/**
	 * Opens an edit: recalculation waits until it ends.
	 */
	public Edit later() {
		synchronized (this) {
			openEdits++;
		}
		return new Edit();
	}

	public class Edit {
		private boolean ended = false;

		/**
		 * @return true when this ended the outermost edit
		 */
		private boolean end() {
			synchronized (Recalculator.this) {
				if (ended)
					return false;
				ended = true;
				openEdits--;
				return openEdits == 0;
			}
		}

		/**
		 * Ends the edit; the outermost edit recalculates the object.
		 */
		public void done() {
			if (end()) {
				synchronized (Recalculator.this) {
					requested = false;
				}
				applyChanges();
			}
		}

		/**
		 * Ends the edit; the outermost edit recalculates only when a recalculation was requested
		 * while it was open.
		 */
		public void noopOrNested() {
			if (end()) {
				boolean run;
				synchronized (Recalculator.this) {
					run = requested;
					requested = false;
				}
				if (run)
					applyChanges();
			}
		}
	}
}

package pl.jaldano.ecdbc.forms.db;

/**
 * DBTableSelectionEvent - table selection event for DBTable
 */
public class DBTableSelectionEvent {

	/**
	 * row holds the maximum selection index, which is -1 when the selection is empty.
	 */
	private int row;
	private DBTable source;
	private boolean selectionEmpty;

	/** Creates a new instance of DBTableSelectionEvent */
	public DBTableSelectionEvent() {
	}

	/** Creates a new instance of DBTableSelectionEvent */
	public DBTableSelectionEvent(int row, DBTable source, boolean selectionEmpty) {
		// DBTable builds events with the no-argument constructor and setters instead.
		this.row = row;
		this.source = source;
		this.selectionEmpty = selectionEmpty;
	}

	/** get selected row */
	public int getRow() {
		return this.row;
	}

	/** set selected row */
	public void setRow(int row) {
		this.row = row;
	}

	/** get source */
	public DBTable getSource() {
		return source;
	}

	/** set source */
	public void setSource(DBTable source) {
		this.source = source;
	}

	/** is selection empty */
	public boolean isSelectionEmpty() {
		return selectionEmpty;
	}

	/** set selection empty */
	public void setSelectionEmpty(boolean selectionEmpty) {
		this.selectionEmpty = selectionEmpty;
	}
}

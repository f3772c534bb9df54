package pl.jaldano.ecdbc.forms.db;

/**
 * Interface used for listening selection changes in DBTable
 */
public interface DBTableSelectionListener {

	/**
	 * Called only for non-adjusting changes, while the table's selection lock is off.
	 */
	public void valueChanged(DBTableSelectionEvent e);
}

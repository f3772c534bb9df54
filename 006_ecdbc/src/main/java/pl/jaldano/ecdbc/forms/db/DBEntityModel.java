package pl.jaldano.ecdbc.forms.db;

/**
 * Interface for models precented on database. Every DBEntityModel implements store, restore, and delete methods.
 */
public interface DBEntityModel {

	/**
	 * Each operation reports database failures to the caller as SQLException.
	 */
	void store() throws java.sql.SQLException;

	void restore() throws java.sql.SQLException;

	void delete() throws java.sql.SQLException;

	void dispose() throws java.sql.SQLException;

	/**
	 * Restores the model; when that fails, the model is disposed and the failure of restore goes on
	 * to the caller.
	 */
	default void restoreOrDispose() throws java.sql.SQLException {
		boolean restored = false;
		try {
			restore();
			restored = true;
		} finally {
			if (!restored) {
				try {
					dispose();
				} catch (java.sql.SQLException e) {
					// The exception from restore() takes precedence.
				}
			}
		}
	}
}

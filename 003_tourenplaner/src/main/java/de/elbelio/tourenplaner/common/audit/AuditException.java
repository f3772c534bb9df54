/*
 * Checked exception thrown by audit collectors; its message carries a short error key.
 */
package de.elbelio.tourenplaner.common.audit;

public class AuditException extends Exception {

	private static final long serialVersionUID = -1L;
	
	public AuditException(String key) {
		super(key);
	}
	
} // public class AuditException

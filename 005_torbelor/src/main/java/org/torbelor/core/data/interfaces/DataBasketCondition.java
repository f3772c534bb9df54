package org.torbelor.core.data.interfaces;

/**
 * Selects data basket entries.
 */
public interface DataBasketCondition {

	public boolean match(DataBasketEntry dbe);
}

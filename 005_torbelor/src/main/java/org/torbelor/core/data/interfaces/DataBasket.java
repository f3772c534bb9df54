package org.torbelor.core.data.interfaces;

import java.util.Iterator;

/**
 * Records the items moved into it as entries, in the order they came.
 */
public interface DataBasket {

	/** The first entry the condition matches, or null. */
	public DataBasketEntry get(DataBasketCondition condition);

	public Iterator<DataBasketEntry> iterator(DataBasketCondition condition);

	public void put(DataBasketEntry dbe);

	public void remove(DataBasketEntry dbe);
}

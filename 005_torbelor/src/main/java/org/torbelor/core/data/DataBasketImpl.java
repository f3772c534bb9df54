/*
 * Holds entries in a list in put order; lookups scan it and return the matches as a fresh list, so
 * the basket can change while a result is iterated.
 */
package org.torbelor.core.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketCondition;
import org.torbelor.core.data.interfaces.DataBasketEntry;

/**
 * A data basket keeping its entries in the order they were put.
 */
public class DataBasketImpl implements DataBasket {

	private final List<DataBasketEntry> entries = new ArrayList<DataBasketEntry>();

	@Override
	public DataBasketEntry get(DataBasketCondition condition) {
		Iterator<DataBasketEntry> it = iterator(condition);
		// The first match in put order wins; null when nothing matches.
		return it.hasNext() ? it.next() : null;
	}

	@Override
	public Iterator<DataBasketEntry> iterator(DataBasketCondition condition) {
		List<DataBasketEntry> rt = new ArrayList<DataBasketEntry>();
		for (DataBasketEntry dbe : entries)
			if (condition.match(dbe))
				rt.add(dbe);
		return rt.iterator();
	}

	@Override
	public void put(DataBasketEntry dbe) {
		entries.add(dbe);
	}

	@Override
	public void remove(DataBasketEntry dbe) {
		// Removes the first entry equal to dbe, which for DataBasketEntryImpl means the same
		// object; each duplicate put needs its own remove.
		entries.remove(dbe);
	}

	@Override
	public String toString() {
		return "DataBasket" + entries;
	}
}

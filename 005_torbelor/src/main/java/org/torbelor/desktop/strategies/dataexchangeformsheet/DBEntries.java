/*
 * The basket-to-counting-stock strategies call take before adding units elsewhere; it reads the
 * entry's Integer count first, so a short entry throws before either side changes.
 */
package org.torbelor.desktop.strategies.dataexchangeformsheet;

import org.torbelor.core.data.CountingStockItemDBEntry;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.core.exceptions.NotEnoughElementsException;

/**
 * Takes units out of a count entry of a data basket.
 */
final class DBEntries {

	private DBEntries() {
	}

	static void take(DataBasket db, DataBasketEntry e, int n) {
		int count = (Integer) e.getValue();
		if (count < n)
			throw new NotEnoughElementsException("entry holds " + count + " of '" + e.getSecondaryKey() + "', not " + n);
		// For a count of 5, taking 5 removes the entry, while taking 2 sets it to 3.
		if (count == n)
			db.remove(e);
		else
			((CountingStockItemDBEntry) e).setCount(count - n);
	}
}

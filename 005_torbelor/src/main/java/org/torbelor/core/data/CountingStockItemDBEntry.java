package org.torbelor.core.data;

import org.torbelor.core.data.interfaces.CountingStock;

/**
 * A data basket entry holding a number of units of one item of a counting stock. Its value is
 * the count.
 */
public class CountingStockItemDBEntry extends DataBasketEntryImpl {

	public CountingStockItemDBEntry(String key, CountingStock<?, ?> source, Object destination, int count) {
		super(STOCKITEM, key, source, destination, count);
	}

	public void setCount(int count) {
		value = count;
	}
}

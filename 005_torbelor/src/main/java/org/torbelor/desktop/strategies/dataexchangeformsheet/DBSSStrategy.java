/*
 * Moves a stored item between a data basket and a storing stock. moveToDest drops the given entry
 * and adds the StockItem it holds to the stock. moveToSource removes the item from the stock and,
 * only when that returned it, records a STOCKITEM entry under the item's name with the stock as
 * source.
 */
package org.torbelor.desktop.strategies.dataexchangeformsheet;

import org.torbelor.core.SaleProcess;
import org.torbelor.core.SalesPoint;
import org.torbelor.core.data.DataBasketEntryImpl;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.data.interfaces.StoringStock;

/**
 * Moves a stock-item entry of a data basket into a storing stock and back.
 */
public class DBSSStrategy {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void moveToDest(SaleProcess p, SalesPoint sp, DataBasket src, StoringStock dst, DataBasketEntry e) {
		src.remove(e);
		dst.add((StockItem) e.getValue(), src);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void moveToSource(SaleProcess p, SalesPoint sp, DataBasket src, StoringStock dst, StockItem si) {
		if (dst.remove(si, src) != null)
			src.put(new DataBasketEntryImpl(DataBasketEntryImpl.STOCKITEM, si.getName(), dst, null, si));
	}
}

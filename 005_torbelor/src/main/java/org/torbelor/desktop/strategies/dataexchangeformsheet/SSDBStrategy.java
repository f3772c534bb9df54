/*
 * Counterpart of the basket-to-storing-stock move, with the stock as source. moveToDest removes
 * the item and, only if that returned it, records a STOCKITEM entry named after it. moveToSource
 * drops the given entry and adds the StockItem it holds back to the stock.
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
 * Moves a stored item into a data basket (a stock-item entry) and back.
 */
public class SSDBStrategy {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void moveToDest(SaleProcess p, SalesPoint sp, StoringStock src, DataBasket dst, StockItem si) {
		if (src.remove(si, dst) != null)
			dst.put(new DataBasketEntryImpl(DataBasketEntryImpl.STOCKITEM, si.getName(), src, null, si));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void moveToSource(SaleProcess p, SalesPoint sp, StoringStock src, DataBasket dst, DataBasketEntry e) {
		dst.remove(e);
		src.add((StockItem) e.getValue(), dst);
	}
}

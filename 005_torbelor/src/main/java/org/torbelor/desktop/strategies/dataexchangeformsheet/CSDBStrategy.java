package org.torbelor.desktop.strategies.dataexchangeformsheet;

import org.torbelor.core.SaleProcess;
import org.torbelor.core.SalesPoint;
import org.torbelor.core.data.CountingStockItemDBEntry;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;

/**
 * Moves units out of a counting stock into a data basket (a count entry) and back.
 */
public class CSDBStrategy {

	/** Throws NotEnoughElementsException, moving nothing, when src holds fewer than count. */
	public void moveToDest(SaleProcess p, SalesPoint sp, CountingStock<?, ?> src, DataBasket dst, CatalogItem ci, int count) {
		src.remove(ci.getName(), count, dst);
		dst.put(new CountingStockItemDBEntry(ci.getName(), src, null, count));
	}

	/** Gives n units of entry e back to src; the entry goes when it has none left. */
	public void moveToSource(SaleProcess p, SalesPoint sp, CountingStock<?, ?> src, DataBasket dst, DataBasketEntry e, int n) {
		DBEntries.take(dst, e, n);
		src.add(e.getSecondaryKey(), n, dst);
	}
}

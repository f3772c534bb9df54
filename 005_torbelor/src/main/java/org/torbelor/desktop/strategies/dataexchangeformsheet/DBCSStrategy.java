package org.torbelor.desktop.strategies.dataexchangeformsheet;

import org.torbelor.core.SaleProcess;
import org.torbelor.core.SalesPoint;
import org.torbelor.core.data.CountingStockItemDBEntry;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;

/**
 * Moves units out of a data basket's count entries into a counting stock and back.
 */
public class DBCSStrategy {

	/** Moves n units of entry e into dst; the entry goes when it has none left. */
	public void moveToDest(SaleProcess p, SalesPoint sp, DataBasket src, CountingStock<?, ?> dst, DataBasketEntry e, int n) {
		DBEntries.take(src, e, n);
		dst.add(e.getSecondaryKey(), n, src);
	}

	/** Throws NotEnoughElementsException, moving nothing, when dst holds fewer than count. */
	public void moveToSource(SaleProcess p, SalesPoint sp, DataBasket src, CountingStock<?, ?> dst, CatalogItem ci, int count) {
		dst.remove(ci.getName(), count, src);
		src.put(new CountingStockItemDBEntry(ci.getName(), dst, null, count));
	}
}

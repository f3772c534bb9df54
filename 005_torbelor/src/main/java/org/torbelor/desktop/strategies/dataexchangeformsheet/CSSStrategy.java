package org.torbelor.desktop.strategies.dataexchangeformsheet;

import org.torbelor.core.SaleProcess;
import org.torbelor.core.SalesPoint;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.data.interfaces.StoringStock;

/**
 * Puts stock items made from a catalog's items into a storing stock, and takes them out again.
 * A subclass says how a stock item is made.
 */
public abstract class CSSStrategy {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void moveToDest(SaleProcess p, SalesPoint sp, Catalog src, StoringStock dst, DataBasket db, StockItem si) {
		dst.add(si, db);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void moveToSource(SaleProcess p, SalesPoint sp, Catalog src, StoringStock dst, DataBasket db, StockItem si) {
		dst.remove(si, db);
	}

	/** Makes the stock item to store for catalogItem. */
	@SuppressWarnings("rawtypes")
	protected abstract StockItem createStockItem(SaleProcess p, SalesPoint sp, Catalog catalogSource, StoringStock stockDestination,
			DataBasket db, CatalogItem catalogItem) throws InterruptedException;
}

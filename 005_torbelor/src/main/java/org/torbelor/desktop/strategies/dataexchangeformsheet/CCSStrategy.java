package org.torbelor.desktop.strategies.dataexchangeformsheet;

import org.torbelor.core.SaleProcess;
import org.torbelor.core.SalesPoint;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;

/**
 * Moves units of a catalog's items into a counting stock and back out. Process and sales point may
 * be null.
 */
public class CCSStrategy {

	/** Adds count units of ci to the stock; a null item adds nothing. */
	public void moveToDest(SaleProcess p, SalesPoint sp, Catalog<?> src, CountingStock<?, ?> dst, DataBasket db, CatalogItem ci, int count) {
		if (ci != null)
			dst.add(ci.getName(), count, db);
	}

	/** Takes count units of ci out of the stock; a null item takes nothing. */
	public void moveToSource(SaleProcess p, SalesPoint sp, Catalog<?> src, CountingStock<?, ?> dst, DataBasket db, CatalogItem ci, int count) {
		if (ci != null)
			dst.remove(ci.getName(), count, db);
	}
}

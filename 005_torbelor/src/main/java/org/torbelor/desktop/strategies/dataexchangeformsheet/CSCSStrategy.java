package org.torbelor.desktop.strategies.dataexchangeformsheet;

import org.torbelor.core.SaleProcess;
import org.torbelor.core.SalesPoint;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;

/**
 * Moves units from one counting stock to another.
 */
public class CSCSStrategy {

	/** Throws NotEnoughElementsException, moving nothing, when src holds fewer than count. */
	public void moveImpl(SaleProcess p, SalesPoint sp, CountingStock<?, ?> src, CountingStock<?, ?> dst, DataBasket db, CatalogItem ci, int count) {
		src.remove(ci.getName(), count, db);
		dst.add(ci.getName(), count, db);
	}
}

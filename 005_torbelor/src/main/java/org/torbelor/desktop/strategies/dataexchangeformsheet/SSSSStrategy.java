/*
 * Moves one stock item between storing stocks under one data basket; dst only gets the item when
 * src's remove returned it, so a missing item leaves both stocks unchanged.
 */
package org.torbelor.desktop.strategies.dataexchangeformsheet;

import org.torbelor.core.SaleProcess;
import org.torbelor.core.SalesPoint;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.data.interfaces.StoringStock;

/**
 * Moves a stored item from one storing stock to another.
 */
public class SSSSStrategy {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void moveImpl(SaleProcess p, SalesPoint sp, StoringStock src, StoringStock dst, DataBasket db, StockItem si) {
		if (src.remove(si, db) != null)
			dst.add(si, db);
	}
}

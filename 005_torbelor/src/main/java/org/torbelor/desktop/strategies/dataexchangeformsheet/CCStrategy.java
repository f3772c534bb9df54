/*
 * Moves a catalog item from one catalog to another through one data basket.
 */
package org.torbelor.desktop.strategies.dataexchangeformsheet;

import org.torbelor.core.SaleProcess;
import org.torbelor.core.SalesPoint;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;

/**
 * Moves an item from one catalog to another.
 */
public class CCStrategy {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void moveImpl(SaleProcess p, SalesPoint sp, Catalog src, Catalog dst, DataBasket db, CatalogItem ci) {
		// The item is added to dst only when src held it; a veto from remove stops before anything
		// is added.
		if (src.remove(ci, db) != null)
			dst.add(ci, db);
	}
}

/*
 * Mirror of the catalog-to-basket move, with the basket as source. moveToDest finds the
 * CATALOGITEM entry matching the item's name and the item itself, removes it and adds the item to
 * the catalog. moveToSource removes the item from the catalog and records the entry with the
 * catalog as its source.
 */
package org.torbelor.desktop.strategies.dataexchangeformsheet;

import org.torbelor.core.SaleProcess;
import org.torbelor.core.SalesPoint;
import org.torbelor.core.data.DataBasketConditionImpl;
import org.torbelor.core.data.DataBasketEntryImpl;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;

/**
 * Moves a catalog-item entry of a data basket into a catalog and back.
 */
public class DBCStrategy {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void moveToDest(SaleProcess p, SalesPoint sp, DataBasket src, Catalog dst, CatalogItem ci) {
		DataBasketEntry dbe = src.get(new DataBasketConditionImpl<DataBasketEntry>(DataBasketEntryImpl.CATALOGITEM, ci.getName(), null, null, ci));
		// No matching entry means the catalog is left untouched.
		if (dbe == null)
			return;
		src.remove(dbe);
		dst.add(ci, src);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void moveToSource(SaleProcess p, SalesPoint sp, DataBasket src, Catalog dst, CatalogItem ci) {
		// The entry is written only when the catalog actually gave the item up.
		if (dst.remove(ci, src) != null)
			src.put(new DataBasketEntryImpl(DataBasketEntryImpl.CATALOGITEM, ci.getName(), dst, null, ci));
	}
}

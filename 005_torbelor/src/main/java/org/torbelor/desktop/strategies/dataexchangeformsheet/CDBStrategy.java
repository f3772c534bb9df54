/*
 * Moves a catalog item from a catalog into a data basket as a CATALOGITEM entry named after the
 * item, with the catalog as the entry's source. moveToSource undoes this: it looks the entry up by
 * type, name and item, drops it and re-adds the item to the catalog.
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
 * Moves an item out of a catalog into a data basket (a catalog-item entry) and back.
 */
public class CDBStrategy {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void moveToDest(SaleProcess p, SalesPoint sp, Catalog src, DataBasket dst, CatalogItem ci) {
		// The entry is only put when the catalog's remove returned the item, so a failed remove
		// leaves the basket unchanged.
		if (src.remove(ci, dst) != null)
			dst.put(new DataBasketEntryImpl(DataBasketEntryImpl.CATALOGITEM, ci.getName(), src, null, ci));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void moveToSource(SaleProcess p, SalesPoint sp, Catalog src, DataBasket dst, CatalogItem ci) {
		DataBasketEntry dbe = dst.get(new DataBasketConditionImpl<DataBasketEntry>(DataBasketEntryImpl.CATALOGITEM, ci.getName(), null, null, ci));
		// With no matching entry, nothing is given back to the catalog.
		if (dbe == null)
			return;
		dst.remove(dbe);
		src.add(ci, dst);
	}
}

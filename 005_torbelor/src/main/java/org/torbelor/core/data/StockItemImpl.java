/*
 * One unit tied to a catalog item; the one-argument constructor takes the catalog item's name, the
 * two-argument one lets the name differ, and getAssociatedItem ignores the data basket.
 */
package org.torbelor.core.data;

import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.StockItem;

/**
 * A stock item standing for one unit of a catalog item.
 */
public class StockItemImpl implements StockItem {

	private final String name;
	private final CatalogItem catalogItem;

	public StockItemImpl(String name, CatalogItem catalogItem) {
		this.name = name;
		this.catalogItem = catalogItem;
	}

	public StockItemImpl(CatalogItem catalogItem) {
		this(catalogItem.getName(), catalogItem);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public CatalogItem getAssociatedItem(DataBasket db) {
		return catalogItem;
	}

	@Override
	public String toString() {
		return name;
	}
}

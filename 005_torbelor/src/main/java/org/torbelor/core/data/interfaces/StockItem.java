package org.torbelor.core.data.interfaces;

/**
 * A unit held by a stock; it has the name of its catalog item.
 */
public interface StockItem {

	public String getName();

	public CatalogItem getAssociatedItem(DataBasket db);
}

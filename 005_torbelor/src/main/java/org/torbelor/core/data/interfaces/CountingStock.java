package org.torbelor.core.data.interfaces;

import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.exceptions.NotEnoughElementsException;

/**
 * A stock that only counts the units it holds of each item of its catalog.
 */
public interface CountingStock<T extends StockItem, CT extends CatalogItem> {

	public Catalog<CT> getCatalog(DataBasket db);

	public int countItems(String key, DataBasket db);

	/** Adds one unit of the item's name. */
	public void add(T item, DataBasket db);

	public void add(String key, int count, DataBasket db);

	/** Removes one unit of key and returns a stock item for it. */
	public T remove(String key, DataBasket db) throws VetoException;

	/** Removes count units of key; throws NotEnoughElementsException when there are fewer. */
	public void remove(String key, int count, DataBasket db) throws VetoException, NotEnoughElementsException;
}

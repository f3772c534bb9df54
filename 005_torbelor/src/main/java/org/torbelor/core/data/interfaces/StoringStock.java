package org.torbelor.core.data.interfaces;

import java.util.Iterator;

import org.torbelor.core.data.events.VetoException;

/**
 * A stock that keeps each stock item it holds.
 */
public interface StoringStock<T extends StockItem, CT extends CatalogItem> {

	/** All items named key, in the order they were added; empty if there is none. */
	public Iterator<T> get(String key, DataBasket db, boolean forEdit);

	public int countItems(String key, DataBasket db);

	public void add(T item, DataBasket db);

	/** Removes one item named key and returns it, or null if there is none. */
	public T remove(String key, DataBasket db) throws VetoException;

	/** Removes this very item; returns it, or null if the stock did not hold it. */
	public T remove(T item, DataBasket db) throws VetoException;
}

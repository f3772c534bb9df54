package org.torbelor.core.data.interfaces;

import java.util.Iterator;

import org.torbelor.core.data.events.VetoException;

/**
 * Catalog items by name.
 */
public interface Catalog<T extends CatalogItem> {

	/** The item named key, or null if there is none. */
	public T get(String key, DataBasket db, boolean forEdit) throws VetoException;

	public Iterator<T> iterator(DataBasket db, boolean forEdit);

	public void add(T item, DataBasket db);

	/** Removes the item; returns it, or null if the catalog did not hold it. */
	public T remove(T item, DataBasket db) throws VetoException;
}

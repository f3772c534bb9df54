/*
 * Keeps the stock items themselves in an ArrayList in arrival order; lookups by key scan it
 * comparing names with equals and return copies, so the stock may change while a result is
 * iterated.
 */
package org.torbelor.core.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.data.interfaces.StoringStock;

/**
 * Keeps every stock item added to it, in the order they came.
 */
public class StoringStockImpl<T extends StockItem, CT extends CatalogItem> implements StoringStock<T, CT> {

	private final String name;
	private final List<T> items = new ArrayList<T>();

	public StoringStockImpl(String name) {
		this.name = name;
	}

	@Override
	public Iterator<T> get(String key, DataBasket db, boolean forEdit) {
		List<T> rt = new ArrayList<T>();
		for (T item : items)
			if (item.getName().equals(key))
				rt.add(item);
		return rt.iterator();
	}

	/** All items, in the order they came. */
	public Iterator<T> iterator(DataBasket db, boolean forEdit) {
		return new ArrayList<T>(items).iterator();
	}

	@Override
	public int countItems(String key, DataBasket db) {
		int n = 0;
		for (T item : items)
			if (item.getName().equals(key))
				n++;
		return n;
	}

	@Override
	public void add(T item, DataBasket db) {
		items.add(item);
	}

	@Override
	public T remove(String key, DataBasket db) {
		Iterator<T> it = get(key, db, true);
		// Takes the first item with that name in arrival order; null when none has it.
		return it.hasNext() ? remove(it.next(), db) : null;
	}

	@Override
	public T remove(T item, DataBasket db) {
		// Matches by ==, not equals, and removes only the first occurrence, so an item added twice
		// needs two removes.
		for (Iterator<T> it = items.iterator(); it.hasNext();) {
			if (it.next() == item) {
				it.remove();
				return item;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name + items;
	}
}

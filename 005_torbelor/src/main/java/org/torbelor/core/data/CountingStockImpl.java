/*
 * Keeps only a count per key, no item objects; a key that drops to zero leaves the map, so
 * countItems returns 0 for it and toString omits it. The data basket arguments are ignored.
 */
package org.torbelor.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.exceptions.NotEnoughElementsException;

/**
 * Counts units per item name; the names are those of its catalog's items.
 */
public class CountingStockImpl<T extends StockItem, CT extends CatalogItem> implements CountingStock<T, CT> {

	private final String name;
	private final Catalog<CT> catalog;
	private final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();

	public CountingStockImpl(String name, Catalog<CT> catalog) {
		this.name = name;
		this.catalog = catalog;
	}

	@Override
	public Catalog<CT> getCatalog(DataBasket db) {
		return catalog;
	}

	@Override
	public int countItems(String key, DataBasket db) {
		Integer n = counts.get(key);
		return n == null ? 0 : n;
	}

	@Override
	public void add(T item, DataBasket db) {
		add(item.getName(), 1, db);
	}

	@Override
	public void add(String key, int count, DataBasket db) {
		counts.put(key, countItems(key, db) + count);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T remove(String key, DataBasket db) {
		remove(key, 1, db);
		// Builds a new StockItemImpl whose catalog item is looked up by key, null if the catalog
		// lacks it; the cast to T is unchecked.
		return (T) new StockItemImpl(key, catalog.get(key, db, false));
	}

	@Override
	public void remove(String key, int count, DataBasket db) {
		int n = countItems(key, db);
		// Nothing changes when too few units are held: with 2 held, asking for 3 throws, while 3
		// held and 3 asked drops the key.
		if (n < count)
			throw new NotEnoughElementsException("stock '" + name + "' holds " + n + " of '" + key + "', not " + count);
		if (n == count)
			counts.remove(key);
		else
			counts.put(key, n - count);
	}

	@Override
	public String toString() {
		return name + counts;
	}
}

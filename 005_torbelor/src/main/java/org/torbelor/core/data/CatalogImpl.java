/*
 * Keeps catalog items in a LinkedHashMap keyed by item name; the data basket and edit flag are
 * ignored, so every call acts on the catalog at once.
 */
package org.torbelor.core.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;

/**
 * Catalog items by name, in the order they were added.
 */
public class CatalogImpl<T extends CatalogItem> implements Catalog<T> {

	private final String name;
	private final Map<String, T> items = new LinkedHashMap<String, T>();

	public CatalogImpl(String name) {
		this.name = name;
	}

	@Override
	public T get(String key, DataBasket db, boolean forEdit) {
		return items.get(key);
	}

	@Override
	public Iterator<T> iterator(DataBasket db, boolean forEdit) {
		return new ArrayList<T>(items.values()).iterator();
	}

	@Override
	public void add(T item, DataBasket db) {
		// An item whose name is already present replaces the old one and keeps its place in the
		// order.
		items.put(item.getName(), item);
	}

	@Override
	public T remove(T item, DataBasket db) {
		// Removes only when the name maps to an item equal to item; otherwise returns null and
		// changes nothing.
		return items.remove(item.getName(), item) ? item : null;
	}

	@Override
	public String toString() {
		return name + items.keySet();
	}
}

/*
 * Builds a snapshot list by walking the stock's catalog and counting each item in the stock, both
 * through the same data basket. getSize and getElementAt read only that snapshot, so the list
 * changes only when update runs, from the constructor, from setFilter or from outside.
 */
package org.torbelor.desktop.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;

import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;

/**
 * The items a counting stock holds, in catalog order, each with its count. Call {@link #update()}
 * after the stock changed.
 */
public class CountingStockListModel extends AbstractListModel<Object> implements FilterableModel {

	private static final long serialVersionUID = 1L;

	/** One item of the stock and how many units of it there are. */
	public static class CountingStockListItem {
		private final CatalogItem catalogItem;
		private final int count;

		public CountingStockListItem(CatalogItem catalogItem, int count) {
			this.catalogItem = catalogItem;
			this.count = count;
		}

		public CatalogItem getCatalogItem() {
			return catalogItem;
		}

		public int getCount() {
			return count;
		}
	}

	private final CountingStock<?, ?> stock;
	private final DataBasket db;
	/**
	 * Kept lower-cased and matched as a substring of the lower-cased item name, so the empty
	 * string matches every name.
	 */
	private String filter = "";
	private List<CountingStockListItem> items = new ArrayList<CountingStockListItem>();

	public CountingStockListModel(CountingStock<?, ?> stock, DataBasket db) {
		this.stock = stock;
		this.db = db;
		update();
	}

	/** Reads the stock again. */
	public void update() {
		List<CountingStockListItem> rt = new ArrayList<CountingStockListItem>();
		for (Iterator<? extends CatalogItem> it = stock.getCatalog(db).iterator(db, false); it.hasNext();) {
			CatalogItem ci = it.next();
			int count = stock.countItems(ci.getName(), db);
			// Items without units are dropped even when their name matches; filter "app" keeps
			// "Apple" with 3 units but not with 0.
			if (count > 0 && ci.getName().toLowerCase().contains(filter))
				rt.add(new CountingStockListItem(ci, count));
		}
		int oldSize = items.size();
		items = rt;
		// Reports the range covering the larger of old and new size, so shrinking and growing both
		// reach listeners; old 5 and new 2 fire 0 to 4, and two empty lists fire 0 to -1.
		fireContentsChanged(this, 0, Math.max(oldSize, rt.size()) - 1);
	}

	@Override
	public void setFilter(String text) {
		// null clears the filter like the empty string does.
		filter = text == null ? "" : text.toLowerCase();
		update();
	}

	@Override
	public int getSize() {
		return items.size();
	}

	@Override
	public Object getElementAt(int index) {
		return items.get(index);
	}
}

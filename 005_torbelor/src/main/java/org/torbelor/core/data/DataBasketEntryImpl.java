package org.torbelor.core.data;

import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.core.data.interfaces.StockItem;

/**
 * A data basket entry. Equality is identity.
 */
public class DataBasketEntryImpl implements DataBasketEntry {

	/** Main key of entries holding a catalog item. */
	public static final String CATALOGITEM = "__MAINKEY:_CATALOGITEM_IMPL";
	/** Main key of entries holding stock units: a count (Integer) or a stock item. */
	public static final String STOCKITEM = "__MAINKEY:_STOCKITEM_IMPL";

	private final String mainKey;
	private final String secondaryKey;
	private final Object source;
	private final Object destination;
	protected Object value;

	public DataBasketEntryImpl(String mainKey, String secondaryKey, Object source, Object destination, Object value) {
		this.mainKey = mainKey;
		this.secondaryKey = secondaryKey;
		this.source = source;
		this.destination = destination;
		this.value = value;
	}

	/**
	 * The catalog item an entry stands for: the value itself, a stock item's catalog item, or for
	 * a count the item of that name in the counting stock's catalog. Null if there is none.
	 */
	public static CatalogItem DBEtoCatalogItem(DataBasketEntry dbe) {
		Object value = dbe.getValue();
		if (value instanceof CatalogItem)
			return (CatalogItem) value;
		if (value instanceof StockItem)
			return ((StockItem) value).getAssociatedItem(null);
		Object stock = dbe.getSource() instanceof CountingStock ? dbe.getSource() : dbe.getDestination();
		if (stock instanceof CountingStock)
			return ((CountingStock<?, ?>) stock).getCatalog(null).get(dbe.getSecondaryKey(), null, false);
		return null;
	}

	@Override
	public String getMainKey() {
		return mainKey;
	}

	@Override
	public String getSecondaryKey() {
		return secondaryKey;
	}

	@Override
	public Object getSource() {
		return source;
	}

	@Override
	public Object getDestination() {
		return destination;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return secondaryKey + "=" + value;
	}
}

/*
 * Immutable name and price pair; the name serves as the catalog key and as the display text, and
 * the value may be any Number type.
 */
package org.torbelor.core.data;

import org.torbelor.core.data.interfaces.CatalogItem;

/**
 * A catalog item with a name and a price.
 */
public class CatalogItemImpl implements CatalogItem {

	private final String name;
	private final Number value;

	public CatalogItemImpl(String name, Number value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Number getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name;
	}
}

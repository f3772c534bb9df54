package org.torbelor.core.data.interfaces;

/**
 * An entry of a {@link Catalog}, known by its name.
 */
public interface CatalogItem {

	public String getName();

	/** The item's price; may be null. */
	public Number getValue();
}

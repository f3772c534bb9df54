package org.torbelor.desktop.models;

/**
 * A list model that can show only the elements matching a search text.
 */
public interface FilterableModel {

	/** Shows only the elements whose name holds text (any case); empty or null shows all. */
	public void setFilter(String text);

	/** The number of elements shown. */
	public int getSize();
}

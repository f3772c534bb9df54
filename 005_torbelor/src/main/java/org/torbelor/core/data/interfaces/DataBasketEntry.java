package org.torbelor.core.data.interfaces;

/**
 * One record of a data basket. Entries are equal only to themselves.
 */
public interface DataBasketEntry {

	public String getMainKey();

	public String getSecondaryKey();

	public Object getSource();

	public Object getDestination();

	public Object getValue();
}

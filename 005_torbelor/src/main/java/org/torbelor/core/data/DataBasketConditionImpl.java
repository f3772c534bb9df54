/*
 * Checks the five fields of an entry against this condition's fields, where null means any value.
 * Keys and value compare with equals, source and destination with ==, so main key STOCKITEM and
 * source s, all else null, matches every STOCKITEM entry taken from that same s object, whatever
 * its key, destination or value.
 */
package org.torbelor.core.data;

import org.torbelor.core.data.interfaces.DataBasketCondition;
import org.torbelor.core.data.interfaces.DataBasketEntry;

/**
 * Matches entries field by field; a null field matches anything. Source and destination are
 * compared by identity.
 */
public class DataBasketConditionImpl<T> implements DataBasketCondition {

	private final String mainKey;
	private final String secondaryKey;
	private final Object source;
	private final Object destination;
	private final Object value;

	public DataBasketConditionImpl(String mainKey, String secondaryKey, Object source, Object destination, Object value) {
		this.mainKey = mainKey;
		this.secondaryKey = secondaryKey;
		this.source = source;
		this.destination = destination;
		this.value = value;
	}

	@Override
	public boolean match(DataBasketEntry dbe) {
		return (mainKey == null || mainKey.equals(dbe.getMainKey()))
				&& (secondaryKey == null || secondaryKey.equals(dbe.getSecondaryKey()))
				&& (source == null || source == dbe.getSource())
				&& (destination == null || destination == dbe.getDestination())
				&& (value == null || value.equals(dbe.getValue()));
	}
}

package com.dorratra.util.adt;

/**
 * Told of each entry an aging map drops, before it is removed.
 */
public interface IListenerOnAging {

	void onAging(Object key, Object value, long date, long aging);
}

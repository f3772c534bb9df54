package com.dorratra.util.adt;

/**
 * A map whose entries age out; values go in and come out unwrapped.
 */
public interface IAgedMap {

	Object addAged(Object key, Object value);

	Object getAged(Object key);

	Object addAgedIfAbsent(Object key, Object value);
}

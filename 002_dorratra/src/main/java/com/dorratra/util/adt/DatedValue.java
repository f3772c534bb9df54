package com.dorratra.util.adt;

import java.io.Serializable;

/**
 * A value with the time (ms) it was wrapped, as the aging map stores it.
 */
public class DatedValue<V> implements Serializable {

	private static final long serialVersionUID = 1;

	public final V fObject;

	public final long fDate;

	public DatedValue(V object) {
		fObject = object;
		fDate = System.currentTimeMillis();
	}

	public V get() {
		return fObject;
	}
}

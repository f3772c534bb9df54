/*
 * Keeps at most maxSize objects by key. Access order moves each key that is read or written to the
 * end, so the entry dropped is the least recently used: with maxSize 2, put a, put b, get a, put c
 * drops b.
 */
package de.elbelio.tourenplaner.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache: when full, the object used least recently is dropped.
 */
public class Queue {

	private final LinkedHashMap<String, Object> entries;

	public Queue(final int maxSize) {
		entries = new LinkedHashMap<String, Object>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized Object getObject(String key) {
		return entries.get(key);
	}

	public synchronized void enqueue(String key, Object object) {
		entries.put(key, object);
	}
}

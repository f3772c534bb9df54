package de.elbelio.tourenplaner.common.util;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates a list by index, so that elements appended while iterating are visited too and no
 * ConcurrentModificationException is thrown.
 */
public class IndexingIterable {

	public static <X> Iterable<X> of(final List<X> list) {
		return () -> new Iterator<X>() {
			private int next = 0;

			@Override
			public boolean hasNext() {
				return next < list.size();
			}

			@Override
			public X next() {
				if (next >= list.size())
					throw new NoSuchElementException();
				return list.get(next++);
			}
		};
	}
}

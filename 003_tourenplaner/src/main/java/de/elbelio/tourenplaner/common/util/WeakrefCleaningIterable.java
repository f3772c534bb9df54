package de.elbelio.tourenplaner.common.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds its elements weakly; iterating drops the ones that were collected and visits the others.
 */
public class WeakrefCleaningIterable<T> implements Iterable<T> {

	private final List<WeakReference<T>> refs = new ArrayList<>();

	public synchronized void add(T element) {
		refs.add(new WeakReference<>(element));
	}

	@Override
	public synchronized Iterator<T> iterator() {
		List<T> alive = new ArrayList<>();
		refs.removeIf(ref -> {
			T element = ref.get();
			if (element == null)
				return true;
			alive.add(element);
			return false;
		});
		return alive.iterator();
	}
}

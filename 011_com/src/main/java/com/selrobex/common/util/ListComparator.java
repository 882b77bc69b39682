package com.selrobex.common.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Orders lists of comparable elements lexicographically: element by element, a shorter list before
 * a longer one that starts with it.
 */
public final class ListComparator<T extends Comparable<? super T>> implements Comparator<List<? extends T>> {

	private ListComparator() {
	}

	public static <T extends Comparable<? super T>> ListComparator<T> create() {
		return new ListComparator<>();
	}

	@Override
	public int compare(final List<? extends T> theFirst, final List<? extends T> theSecond) {
		final Iterator<? extends T> a = theFirst.iterator(), b = theSecond.iterator();
		while (a.hasNext() && b.hasNext()) {
			final int aCmp = a.next().compareTo(b.next());
			if (aCmp != 0) {
				return aCmp;
			}
		}
		return Boolean.compare(a.hasNext(), b.hasNext());
	}
}

/*
 * Static helpers over OffHeapArrayList; the natural-order overload builds a comparator with
 * NaturalOrderComparator.create() and passes it to the comparator overload, and the private
 * constructor throws AssertionError.
 */
package com.selrobex.common.memory;

import com.selrobex.common.util.NaturalOrderComparator;

import java.util.Comparator;

public final class OffHeapCollections {

	/**
	 * Utility class
	 */
	private OffHeapCollections() {
		throw new AssertionError();
	}

	public static <T extends Comparable<T>> void sort(final OffHeapArrayList<T> theList) {
		sort(theList, NaturalOrderComparator.<T>create());
	}

	public static <T> void sort(final OffHeapArrayList<T> theList, final Comparator<? super T> theComparator) {
	}
}

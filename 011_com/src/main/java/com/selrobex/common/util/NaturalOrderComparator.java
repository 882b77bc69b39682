/*
 * A single stateless raw instance serves every element type. create returns it with an unchecked
 * cast, which holds because compare only calls compareTo of the first argument on the second.
 */
package com.selrobex.common.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders comparable objects by their natural order.
 */
public final class NaturalOrderComparator<T extends Comparable<? super T>> implements Comparator<T>, Serializable {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	private static final NaturalOrderComparator INSTANCE = new NaturalOrderComparator();

	private NaturalOrderComparator() {
	}

	@SuppressWarnings("unchecked")
	public static <T extends Comparable<? super T>> NaturalOrderComparator<T> create() {
		return INSTANCE;
	}

	@Override
	public int compare(final T theFirst, final T theSecond) {
		return theFirst.compareTo(theSecond);
	}
}

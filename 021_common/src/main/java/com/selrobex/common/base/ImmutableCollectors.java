package com.selrobex.common.base;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Collectors into Guava's immutable collections.
 */
public final class ImmutableCollectors {

	private ImmutableCollectors() {
		throw new AssertionError();
	}

	public static <T> Collector<T, ?, ImmutableList<T>> toList() {
		return ImmutableList.toImmutableList();
	}

	public static <T> Collector<T, ?, ImmutableSet<T>> toSet() {
		return ImmutableSet.toImmutableSet();
	}

	/**
	 * A collector into a map; it fails on two elements with the same key
	 */
	public static <T, K, V> Collector<T, ?, ImmutableMap<K, V>> toMap(final Function<? super T, ? extends K> theKey, final Function<? super T, ? extends V> theValue) {
		return ImmutableMap.toImmutableMap(theKey, theValue);
	}

	/**
	 * A collector into a multimap keeping the order of the elements
	 */
	public static <T, K, V> Collector<T, ?, ImmutableListMultimap<K, V>> toMultimap(final Function<? super T, ? extends K> theKey,
	                                                                               final Function<? super T, ? extends V> theValue) {
		return ImmutableListMultimap.toImmutableListMultimap(theKey, theValue);
	}
}

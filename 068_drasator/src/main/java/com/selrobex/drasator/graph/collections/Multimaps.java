/*
 * Builds one iterator over the values of each key the filter accepts. It filters the key set, maps
 * each key to an iterator over its values and concatenates these lazily.
 */
package com.selrobex.drasator.graph.collections;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Iterator;

public class Multimaps {

	public static <K, V> Iterator<V> forKeys(final Multimap<K, V> theMultimap, Predicate<? super K> theFilter) {

		final Iterator<Iterator<V>> aValueIterators = Iterators.transform(Sets.filter(theMultimap.keySet(), theFilter).iterator(), aKey -> theMultimap.get(aKey).iterator());

		return Iterators.concat(aValueIterators);

	}

}

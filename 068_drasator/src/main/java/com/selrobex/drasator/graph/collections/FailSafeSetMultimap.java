/*
 * Supplies concurrent hash sets as the per-key collections, so a key holds each value at most once
 * and a duplicate put returns false.
 */
package com.selrobex.drasator.graph.collections;

import com.google.common.collect.Sets;

import java.util.Set;

public class FailSafeSetMultimap<K, V> extends AbstractFailSafeIterationMultimap<K, V, Set<V>> {

	@Override
	protected Set<V> createValueCollection() {
		return Sets.newConcurrentHashSet();
	}

	@Override
	protected Set<V> createValueCollection(Iterable<? extends V> theValues) {
		return Sets.newConcurrentHashSet(theValues);
	}

}

package com.selrobex.drasator.graph.collections;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>A Multimap implementation based on copy on write lists which allows for traversing the dictionary and
 * allow for updates.</p>
 * 
 */
public class FailSafeListMultimap<K, V> extends AbstractFailSafeIterationMultimap<K, V, List<V>> {

	@Override
	protected List<V> createValueCollection() {
		// Copy-on-write lists let iterators run over a snapshot while writers add or remove.
		// Duplicate values are kept.
		return Lists.newCopyOnWriteArrayList();
	}

	@Override
	protected List<V> createValueCollection(Iterable<? extends V> theValues) {
		return Lists.newCopyOnWriteArrayList(theValues);
	}
	
}

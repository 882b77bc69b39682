/*
 * Adapts a Guava Multimap to this package's Multimap interface by forwarding each call to the
 * wrapped instance. The wrapper keeps no state beyond that reference, so behaviour such as
 * duplicate handling comes from the Guava implementation supplied.
 */
package com.selrobex.drasator.graph.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>A wrapper around a Guava {@link com.google.common.collect.Multimap}.</p>
 *
 */
public class GuavaMultimap<K, V> implements Multimap<K, V> {

	/**
	 * The {@link com.google.common.collect.Multimap} we have wrapped
	 */
	private final com.google.common.collect.Multimap<K, V> mMultimap;

	/**
	 * Constructor
	 * @param theMultimap The {@link com.google.common.collect.Multimap} to wrap.
	 */
	public GuavaMultimap(final com.google.common.collect.Multimap<K, V> theMultimap) {
		super();
		mMultimap = theMultimap;
	}

	@Override
	public int size() {
		// This counts key-value pairs in the Guava multimap, unlike the fail-safe multimaps, whose
		// size counts keys.
		return mMultimap.size();
	}

	@Override
	public boolean isEmpty() {
		return mMultimap.isEmpty();
	}

	@Override
	public boolean containsKey(K key) {
		return mMultimap.containsKey(key);
	}

	@Override
	public boolean contains(K key, V value) {
		return mMultimap.containsEntry(key, value);
	}

	@Override
	public Collection<V> get(K key) {
		// Guava returns a view collection for the key, which is empty if the key is absent.
		return mMultimap.get(key);
	}

	@Override
	public boolean put(K key, V value) {
		return mMultimap.put(key, value);
	}

	@Override
	public boolean remove(K key, Object value) {
		return mMultimap.remove(key, value);
	}

	@Override
	public boolean putAll(K key, Iterable<? extends V> values) {
		return mMultimap.putAll(key, values);
	}

	@Override
	public Collection<V> removeAll(K key) {
		return mMultimap.removeAll(key);
	}

	@Override
	public void clear() {
		mMultimap.clear();
	}

	@Override
	public Set<K> keySet() {
		return mMultimap.keySet();
	}

	@Override
	public Iterator<V> values() {
		// The values of all keys are flattened into a single iterator.
		return mMultimap.values().iterator();
	}

	@Override
	public String toString() {
		return mMultimap.toString();
	}

}

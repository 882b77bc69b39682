package com.selrobex.drasator.graph.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>A light-weight mutable interface to a Multimap. This allows for the package to define an interface for use that
 * can be wrapped as appropriate by implementations.</p>
 *
 */
public interface Multimap<K, V> {

	/**
	 * Implementations differ here: some count keys, others key-value pairs.
	 */
	int size();

	boolean isEmpty();

	boolean containsKey(K key);

	boolean contains(K key, V value);

	/**
	 * The implementations here return an empty collection, never null, for an absent key.
	 */
	Collection<V> get(K key);

	boolean put(K key, V value);

	boolean remove(K key, Object value);

	boolean putAll(K key, Iterable<? extends V> values);

	Collection<V> removeAll(K key);

	void clear();

	Set<K> keySet();

	Iterator<V> values();

}

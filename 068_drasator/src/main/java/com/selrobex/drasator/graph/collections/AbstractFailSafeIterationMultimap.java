/*
 * Stores a multimap as a ConcurrentHashMap from each key to a value collection that the subclass
 * creates, so lookups, additions and removals need no outer locking. Subclasses pick the
 * collection type through the two factory methods. putEntry, removeEntry and removeEntries forward
 * to put, remove and removeAll, and iteration walks each key's collection in turn.
 */
package com.selrobex.drasator.graph.collections;

import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

abstract class AbstractFailSafeIterationMultimap<K, V, S extends Collection<V>> implements FailSafeIterationMultimap<K, V> {
	
	
	private final ConcurrentHashMap<K, S> mMultimap = new ConcurrentHashMap<>();
	
	protected abstract S createValueCollection();
	
	protected abstract S createValueCollection(Iterable<? extends V> theValues);
	

	@Override
	public void putEntry(K theKey, V theValue) {
		put(theKey, theValue);
	}

	@Override
	public void removeEntry(K theKey, V theValue) {
		remove(theKey, theValue);
	}

	@Override
	public void removeEntries(K theKey) {
		removeAll(theKey);		
	}
	
	
	@Override
	public Iterator<V> iterator() {
		return values();
	}

	@Override
	public int size() {
		// This counts keys, not values, so a key holding three values adds one.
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
		final Collection<V> aValues = get(key);
		
		return aValues != null && aValues.contains(value); 
	}

	@Override
	public boolean put(K key, V value) {
		S aValues = mMultimap.get(key);
		if (aValues == null) {
			aValues = createValueCollection();
			aValues.add(value);
			// If another thread stored a collection for the key after the get above, putIfAbsent
			// returns that collection and the value is added to it instead, so the value is not
			// lost.
			final S aExisting = mMultimap.putIfAbsent(key, aValues);
			if (aExisting == null) {
				return true;
			}
			return aExisting.add(value);
		}
		else {
			return aValues.add(value);
		}
	}

	@Override
	public boolean remove(K key, Object value) {
		final S aValues = mMultimap.get(key);
		if (aValues != null) {
			final boolean aRemoved = aValues.remove(value);
			// Dropping keys whose collection is now empty keeps containsKey and size in step with
			// the values actually held.
			if (aValues.isEmpty()) {
				mMultimap.remove(key);
			}
			return aRemoved;
		}
		return false;
	}

	@Override	
	public boolean putAll(K key, Iterable<? extends V> values) {
		S aValues = mMultimap.get(key);
		if (aValues == null) {
			// An empty Iterable still stores an empty collection for the key and reports true.
			aValues = createValueCollection(values);
			mMultimap.put(key, aValues);
			return true;
		}
		else {
			boolean aResult = false;
			for (V aValue : values) {
				aResult |= aValues.add(aValue);
			}
			return aResult;
		}
	}

	@Override
	public Collection<V> removeAll(Object key) {
		return mMultimap.remove(key);
	}

	@Override
	public void clear() {
		mMultimap.clear();
	}

	@Override
	public Collection<V> get(K key) {
		final S aValues = mMultimap.get(key);
		// An absent key yields an empty list rather than null, while a present key returns its
		// live collection.
		return aValues == null ? Collections.emptyList() : aValues;
	}

	@Override
	public Set<K> keySet() {
		return mMultimap.keySet();
	}

	@Override
	public Iterator<V> values() {
		final Iterator<Iterator<V>> aValueIterators = Iterators.transform(mMultimap.values().iterator(), Collection::iterator);
				
		return Iterators.concat(aValueIterators);
	}
	
	@Override
	public String toString() {
		return mMultimap.toString();
	}

}

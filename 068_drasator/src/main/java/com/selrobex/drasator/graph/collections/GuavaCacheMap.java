/*
 * Exposes a Guava Cache, built from the given builder, through the Map and fail-safe dictionary
 * interfaces. Reads use getIfPresent, writes use put and invalidate, and the collection views come
 * from the cache's asMap view.
 */
package com.selrobex.drasator.graph.collections;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>A {@link FailSafeIterationMap} implementation that wraps a Guava {@link Cache}.</p>
 *
 */
public class GuavaCacheMap<K, V> extends AbstractMap<K, V> implements FailSafeIterationMap<K, V> {

	/**
	 * The cache to use
	 */
	private final Cache<K, V> mCache;

	/**
	 * Constructor
	 */
	public GuavaCacheMap(final CacheBuilder<K, V> theBuilder) {
		super();
		mCache = theBuilder.build();
	}

	@Override
	public V get(Object key) {
		return mCache.getIfPresent(key);
	}

	@Override
	public V put(K key, V value) {
		// The old value is read before the write so that put can return it as Map.put does, and it
		// is null when the key was absent.
		final V aPrevious = get(key);
		mCache.put(key, value);
		return aPrevious;
	}

	@Override
	public V remove(Object key) {
		final V aPrevious = get(key);
		mCache.invalidate(key);
		return aPrevious;

	}

	@Override
	public void clear() {
		mCache.invalidateAll();
	}

	@Override
	public Collection<V> values() {
		return mCache.asMap().values();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return mCache.asMap().entrySet();
	}

	@Override
	public boolean containsKey(Object key) {
		return mCache.getIfPresent(key) != null;
	}

	@Override
	public int size() {
		// The cache reports its size as a long, which this cast narrows to int.
		return (int) mCache.size();
	}

	@Override
	public void putEntry(K theKey, V theValue) {
		put(theKey, theValue);
	}

	@Override
	public void removeEntry(K theKey, V theValue) {
		// The value argument is not checked, so the key's entry is invalidated whatever value it
		// holds.
		mCache.invalidate(theKey);
	}

	@Override
	public void removeEntries(K theKey) {
		mCache.invalidate(theKey);
	}

	@Override
	public Iterator<V> iterator() {
		return values().iterator();
	}

}

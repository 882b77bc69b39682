/*
 * Wraps one concurrent map with a partition number and sends every operation straight to that map
 * using the caller's key. Several instances can share a single map with different partitions, as
 * the SharedCaches factories arrange.
 */
package com.selrobex.common.cache;

import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * Base implementation of a cache shared across different components.
 *
 */
public abstract class BaseSharedCache<C extends BaseCacheKey, V> {
    protected final int mPartition;
    protected final ConcurrentMap<C, V> cache;

    protected BaseSharedCache(ConcurrentMap<C, V> theCache, int thePartition) {
        mPartition = thePartition;
        cache = theCache;
    }

    /**
     * Widens the stored int partition to a long.
     */
    public final long getPartition() {
        return mPartition;
    }

    public final ConcurrentMap<C, V> getCache() {
        return cache;
    }

    public final boolean contains(C key) {
        return cache.containsKey(key);
    }

    public final V get(C key) {
        return cache.get(key);
    }

    public final V computeIfAbsent(C key, Function<C, ? extends V> mappingFunction) {
        return cache.computeIfAbsent(key, mappingFunction);
    }

    public final V put(C key, V value) {
        return cache.put(key, value);
    }

    public final V remove(C key) {
        return cache.remove(key);
    }

    /**
     * Counts the entries of every partition that shares the map, not only this instance's entries.
     */
    public final int size() {
        return cache.size();
    }
}

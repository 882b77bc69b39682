package com.selrobex.common.cache;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
* Collection of utilities for working with shared caches
*
*/
public class SharedCaches {

    /**
     * Return a factory for creating shared caches.  This can be used in multiple components to automatically separate
     * the cache contents by each component while still leveraging the same underlying cache.
     *
     * @param theCache the underlying cache to use for all shared caches
     * @param <K> the key type
     * @param <V> the value type
     * @return the factory for creating shared caches
     */
    public static <K, V> Supplier<SharedCache<K, V>> newSharedCache(ConcurrentMap<CacheKey<K>, V> theCache) {
        // The counter is held by this supplier only; two suppliers over one map both start at 0.
        AtomicInteger aPartitions = new AtomicInteger(0);
        // Each call gets the next number (0, 1, 2 and so on), so caches from one supplier never
        // share a partition.
        return () -> new SharedCache<>(theCache, aPartitions.getAndIncrement());
    }

    /**
     * Return a factory for shared caches
     * @param theInitCapacity the initial size
     * @param theMaxCapacity the maximum capacity
     * @param <K> the key type
     * @param <V> the value type
     * @return the factory for creating shared caches
     *
     * @see Caches#newConcurrentCache(int, int)
     */
    public static <K, V> Supplier<SharedCache<K, V>> newSharedCache(int theInitCapacity, int theMaxCapacity) {
        // Backed by a Guava cache at the default concurrency level, with size limits counted
        // across all partitions.
        return newSharedCache(Caches.<CacheKey<K>, V>newConcurrentCache(theInitCapacity, theMaxCapacity));
    }

    public static <V> Supplier<SharedLongCache<V>> newSharedLongCache(ConcurrentMap<LongCacheKey, V> theCache) {
        AtomicInteger aPartitions = new AtomicInteger(0);
        // Same numbering scheme as the generic version, starting at 0 for this supplier.
        return () -> new SharedLongCache<>(theCache, aPartitions.getAndIncrement());
    }

}

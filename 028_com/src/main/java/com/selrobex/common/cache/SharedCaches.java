package com.selrobex.common.cache;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Non-boring utility methods for creating shared caches, where the caches are shared between multiple different
 * objects -- the caches are partitioned using the provided keys.
 *
 * 
 */
public class SharedCaches {
    public static <K, V> Supplier<SharedCache<K, V>> newSharedCache(final Map<CacheKey<K>, V> theCache) {
        // The counter belongs to this supplier, so IDs are unique only among caches from one
        // supplier. Two suppliers built over the same map both start at 0.
        final AtomicInteger partitions = new AtomicInteger(0);

        // Each get() of the supplier yields a new partition over the same map, numbered 0, 1, 2
        // and so on.
        return () -> new SharedCache<K, V>(theCache, partitions.getAndIncrement());
    }

    /**
     * Create a new shared cache with the given initial capacity and max capacity per partition.  Note that this cache
     * is shared among every partition.
     *
     * @param theCapacity    the number of items to have in the map initially.
     * @param theMaxCapacity the maximum number of entries to be allowed while putting entries per partition.
     * @param <K>            the type of keys maintained by the map.
     * @param <V>            the type of the mapped values.
     * @return a new synchronized cache, based on the LRU algo.
     */
    public static <K, V> Supplier<SharedCache<K, V>> newSharedCache(final int theCapacity, final int theMaxCapacity) {
        // One concurrent cache backs every partition this supplier hands out.
        return newSharedCache(Caches.<CacheKey<K>, V>newConcurrentCache(theCapacity, theMaxCapacity));
    }

    public static <V> Supplier<SharedLongCache<V>> newSharedLongCache(final Map<LongCacheKey, V> theCache) {
        final AtomicInteger partitions = new AtomicInteger(0);

        // Each get() yields the next partition ID over the single shared map, starting at 0.
        return () -> new SharedLongCache<V>(theCache, partitions.getAndIncrement());
    }

    /**
     * Create a new shared cache with the given initial capacity and max capacity per partition. Note that this cache
     * is shared among every partition.
     *
     * @param theCapacity    the number of items to have in the map initially.
     * @param theMaxCapacity the maximum number of entries to be allowed while putting entries per partition.
     * @param <V>            the type of the mapped values.
     * @return a new synchronized cache, based on the LRU algo.
     */
    public static <V> Supplier<SharedLongCache<V>> newSharedLongCache(final int theCapacity, final int theMaxCapacity) {
        return newSharedLongCache(Caches.<LongCacheKey, V>newConcurrentCache(theCapacity, theMaxCapacity));
    }
}

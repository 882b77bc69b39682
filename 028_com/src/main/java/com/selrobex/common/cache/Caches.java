package com.selrobex.common.cache;

import com.selrobex.common.base.SystemUtil;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * Boring utility methods for creating different types of caches.
 * 
 *
 */
public class Caches {

    /**
     * Default concurrency level for the concurrent cache.
     */
    public static final int DEFAULT_CONCURRENCY_LEVEL = 16;

    /**
     * Indicate whether to use Guava cache as default concurrent cache
     */
    private static final boolean USE_GUAVA_CACHE = SystemUtil.getPropertyAsBoolean(Caches.class.getPackage().getName() + ".guava", true);

    /**
     * Create a new cache with the given initial capacity and max capacity.
     *
     * @param theCapacity    the number of items to have in the map initially.
     * @param theMaxCapacity the maximum number of entries to be allowed while putting entries.
     * @param <K>            the type of keys maintained by the map.
     * @param <V>            the type of the mapped values.
     * @return a new cache, based on the LRU algo.
     */
    public static <K, V> Map<K, V> newCache(int theCapacity, int theMaxCapacity) {
        return newLRUCache(theCapacity, theMaxCapacity);
    }

    /**
     * Create a new LRU cache with the given initial capacity and max capacity.
     *
     * @param theCapacity    the number of items to have in the map initially.
     * @param theMaxCapacity the maximum number of entries to be allowed while putting entries.
     * @param <K>            the type of keys maintained by the map.
     * @param <V>            the type of the mapped values.
     * @return a new cache, based on the LRU algo.
     */
    public static <K, V> Map<K, V> newLRUCache(int theCapacity, final int theMaxCapacity) {
        // The third argument selects access order, so every get moves the entry to the tail and
        // the head is the least recently used. A get therefore changes the map's structure, and
        // the map needs outside locking for concurrent use.
        return new LinkedHashMap<K, V>(theCapacity, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Called after each insertion. Once size exceeds the maximum, the head entry is
                // dropped, so the map never holds more than theMaxCapacity entries after a put.
                // With a maximum of 0, every inserted entry is removed at once.
                return size() > theMaxCapacity;
            }
        };
    }

    /**
     * Create a new synchronized cache with the given initial capacity and max capacity.
     *
     * @param theCapacity    the number of items to have in the map initially.
     * @param theMaxCapacity the maximum number of entries to be allowed while putting entries.
     * @param <K>            the type of keys maintained by the map.
     * @param <V>            the type of the mapped values.
     * @return a new synchronized cache, based on the LRU algo.
     * @see Collections#synchronizedMap(Map)
     */
    public static <K, V> Map<K, V> newSynchronizedCache(final int theCapacity, final int theMaxCapacity) {
        // Reads reorder the entries, so gets also go through the lock. Iterating a view of the
        // returned map still needs a manual synchronized block on that map.
        return Collections.synchronizedMap(Caches.<K, V>newCache(theCapacity, theMaxCapacity));
    }

    /**
     * Create a new concurrent LRU cache with the given initial capacity and max capacity. The map tolerates
     * concurrent reads (do not require external synchronization) to a certain degree. The underneath cache implementation
     * is the Guava cache by default.
     *
     * @param theCapacity    the number of items to have in the map initially.
     * @param theMaxCapacity the maximum number of entries to be allowed while putting entries.
     * @param <K>            the type of keys maintained by the map.
     * @param <V>            the type of the mapped values.
     * @return a new concurrent cache, based on the LRU algo.
     * @see #newConcurrentCache(int, int, int)
     */
    public static <K, V> Map<K, V> newConcurrentCache(final int theCapacity, final int theMaxCapacity) {
        return newConcurrentCache(theCapacity, theMaxCapacity, DEFAULT_CONCURRENCY_LEVEL);
    }

    /**
     * Create a new concurrent LRU cache with the given initial capacity, max capacity and concurrency level. The map tolerates
     * concurrent reads (do not require external synchronization) to a certain degree.
     *
     * @param theCapacity    the number of items to have in the map initially.
     * @param theMaxCapacity the maximum number of entries to be allowed while putting entries.
     * @param concurrencyLevel   the number of threads expected to concurrently modify this map
     * @param <K>            the type of keys maintained by the map.
     * @param <V>            the type of the mapped values.
     * @return a new concurrent cache, based on the LRU algo.
     * @see ConcurrentLRUSet
     */
    public static <K, V> Map<K, V> newConcurrentCache(final int theCapacity, final int theMaxCapacity, int concurrencyLevel) {
        // The choice comes from the "<package>.guava" system property. It is read once when the
        // class loads and defaults to true.
        if (USE_GUAVA_CACHE) {
            return newGuavaCache(theCapacity, theMaxCapacity, concurrencyLevel, null);
        }
        return newSolrCache(theCapacity, theMaxCapacity, concurrencyLevel, null);
    }

    /**
     * Create a new {@link ConcurrentLRUCache} with the given initial capacity and max capacity.
     *
     * @param theCapacity    the number of items to have in the map initially.
     * @param theMaxCapacity the maximum number of entries to be allowed while putting entries.
     * @param <K>            the type of keys maintained by the cache.
     * @param <V>            the type of the cached values.
     * @return a new concurrent cache, based on the LRU algo.
     */
    public static <K, V> ConcurrentLRUCache<K, V> newSolrCache(final int theCapacity,
                                                               final int theMaxCapacity,
                                                               final int theConcurrencyLevel,
                                                               ConcurrentLRUSet.EvictionListener<ConcurrentLRUSet.ObjectObjectEntry<K, V>> evictionListener) {
        final int topCapacity;
        final int bottomCapacity;
        topCapacity = theMaxCapacity;
        // evict a tenth of the capacity, at most 0x7fff entries
        bottomCapacity = (topCapacity - Math.min((topCapacity / 10), 0x7fff));

        // This is passed on as the acceptable mark, halfway between the upper and lower marks.
        // With a maximum of 1000: lower 900, acceptable 950. With 1,000,000 the tenth is capped at
        // 0x7fff: lower 967,233, acceptable 983,616.
        final int acceptableCapacity = (topCapacity + bottomCapacity) / 2;
        // theCapacity only sets the initial size; the water marks come from theMaxCapacity alone.
        return new ConcurrentLRUCache<>(topCapacity, bottomCapacity, acceptableCapacity, theCapacity, theConcurrencyLevel, evictionListener);
    }
    
    /**
     * Creates a cache with given initial capacity, max capacity and concurrency level. The map tolerates
     * concurrent reads (do not require external synchronization) while maintaining an upper bound on
     * the number of items in a map as a place to cache a retrieved data, with a mechanism to evict entries
     * when access is made to the set. The map is backed by a {@link com.google.common.cache.Cache}.
     * 
     * @param theCapacity    the number of items to have in the map initially.
     * @param theMaxCapacity the maximum number of entries to be allowed while putting entries.
     * @param concurrencyLevel   the number of threads expected to concurrently modify this map
     * @param listener    the removal listener, may be {@code null}
     * @param <K>            the type of keys maintained by the map.
     * @param <V>            the type of the mapped values.
     * @return a new concurrent cache.
     * @see ConcurrentLRUSet
     * @see com.google.common.cache.Cache
     */
    public static <K, V> ConcurrentMap<K, V> newGuavaCache(int theCapacity, int theMaxCapacity, int concurrencyLevel, RemovalListener<K, V> listener) {
        // Guava bounds the cache by entry count through maximumSize and may evict somewhat before
        // that count is reached. initialCapacity only presizes.
        CacheBuilder<Object, Object> cache = CacheBuilder.newBuilder()
                                                         .initialCapacity(theCapacity)
                                                         .maximumSize(theMaxCapacity)
                                                         .concurrencyLevel(concurrencyLevel);
        // The removal listener is applied only when one is given. The returned map is a live view,
        // so writes through it reach the cache and can trigger eviction and the listener.
        if (listener != null) {
            return cache.removalListener(listener).build().asMap();
        }
        return cache.<K, V>build().asMap();
    }
}

package com.selrobex.common.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
* Collection of utility methods for working with caches of data
*
*/
public class Caches {

    /**
     * Default concurrency level (16)
     */
    public static final int DEFAULT_CONCURRENCY_LEVEL = 16;

    /**
     * Create a new map that which will hold the values up to {@code theMaxCapacity} and will remove entries as it grows.
     * @param theInitCapacity the initial size of the underlying map
     * @param theMaxCapacity the maximum size of the map
     * @param <K> the key type
     * @param <V> the value type
     * @return the map with the properties
     */
    public static <K, V> Map<K, V> newCache(int theInitCapacity, final int theMaxCapacity) {
        return newLRUCache(theInitCapacity, theMaxCapacity);
    }

    /**
     * Return a new cache which will hold maximum {@code theMaxCapacity} unique entries and will remove the least recently
     * used when the size exceeds the threshold.
     *
     * @param theInitCapacity the initial capacity of the map
     * @param theMaxCapacity the max number the map will hold
     * @return the cache with the desired properties
     */
    public static <K, V> Map<K, V> newLRUCache(int theInitCapacity, final int theMaxCapacity) {
        // Access order is on, so reads move an entry to the tail and the head is always the least
        // recently used.
        return new LinkedHashMap<K, V>(theInitCapacity, .75F, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Runs after each insert; with a maximum of 2, adding a third key drops the least
                // recently accessed one. This map is not thread-safe on its own.
                return size() > theMaxCapacity;
            }
        };
    }

    /**
     * Return a synchronized cache which will hold maximum {@code theMaxCapacity} entries and will remove the least
     * recently accessed entry when it grows.  Each of the method calls is synchronized.
     * @param theInitCapacity the initial capacity of the map
     * @param theMaxCapacity the maximum size
     * @return the synchronous LRU cache
     */
    public static <K, V> Map<K, V> newSynchronizedCache(int theInitCapacity, final int theMaxCapacity) {
        // Every call locks the whole map, including reads, because access-ordered reads reorder
        // entries.
        return Collections.synchronizedMap(newCache(theInitCapacity, theMaxCapacity));
    }

    /**
     * Return a new concurrent cache which will hold maximum {@code theMaxCapacity} entries and can be accessed by
     * {@link #DEFAULT_CONCURRENCY_LEVEL} different threads without locking up all threads accessing it.
     *
     * @param theInitCapacity the initial size of the cache
     * @param theMaxCapacity the maximum size of the cache
     * @return a new concurrent cache
     */
    public static <K, V> ConcurrentMap<K, V> newConcurrentCache(int theInitCapacity, final int theMaxCapacity) {
        return newConcurrentCache(theInitCapacity, theMaxCapacity, DEFAULT_CONCURRENCY_LEVEL);
    }

    /**
     * Return a new concurrent cache using the supplied {@code theConcurrencyLevel}.
     *
     * @param theInitCapacity the initial size of the cache
     * @param theMaxCapacity the maximum size of the cache
     * @param theConcurrencyLevel the concurrency level
     * @return a new concurrent cache
     */
    public static <K, V> ConcurrentMap<K, V> newConcurrentCache(int theInitCapacity, final int theMaxCapacity, final int theConcurrencyLevel) {
        // The returned map is a live view, so writes go straight to the Guava cache and are
        // subject to its eviction.
        return newGuavaCache(theInitCapacity, theMaxCapacity, theConcurrencyLevel, null).asMap();
    }

    /**
     * Create a new cache with the provided settings.
     *
     * @param theInitialCapacity the initial size
     * @param theMaxCapacity the maximum capacity
     * @param theConcurrencyLevel the concurrency level
     * @param theRemovalHandler the handler for removed elements
     * @return the cache with the provided settings
     */
    public static <K, V> Cache<K, V> newGuavaCache(int theInitialCapacity, final int theMaxCapacity, final int theConcurrencyLevel, RemovalListener<K, V> theRemovalHandler) {
        // Guava rejects negative sizes or a zero concurrency level, and may evict before the
        // maximum size is reached.
        CacheBuilder<Object, Object> aBuilder = CacheBuilder.newBuilder()
                                                            .initialCapacity(theInitialCapacity)
                                                            .maximumSize(theMaxCapacity)
                                                            .concurrencyLevel(theConcurrencyLevel);

        // A null handler means entries are evicted with no notification.
        if (theRemovalHandler != null) {
            return aBuilder.removalListener(theRemovalHandler).build();
        }
        else {
            return aBuilder.build();
        }
    }
}

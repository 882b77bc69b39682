package com.selrobex.common.cache;

import com.selrobex.common.cache.ConcurrentLRUSet.EvictionListener;
import com.selrobex.common.cache.ConcurrentLRUSet.ObjectObjectEntry;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A simple concurrent LRU {@link Map} implementation backed by a {@link ConcurrentLRUSet}.
 *
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class ConcurrentLRUCache<K, V> implements Map<K, V> {
    private final ConcurrentLRUSet<ObjectObjectEntry<K, V>> map;
    /**
     * Each thread keeps one probe entry for lookups, so get and remove allocate nothing per call
     * and threads never share a probe.
     */
    private final ThreadLocal<ObjectObjectEntry<K, V>> template = new ThreadLocal<ObjectObjectEntry<K, V>>() {
        @Override
        protected ObjectObjectEntry<K, V> initialValue() {
            return new ObjectObjectEntry<K, V>(null, null);
        }
    };

    public static <K, V> ConcurrentLRUCache<K, V> create(int theCapacity, int theMaxCapacity, int theConcurrencyLevel, ConcurrentLRUSet.EvictionListener<ObjectObjectEntry<K, V>> theEvictionListener) {
        final int topCapacity;
        final int bottomCapacity;
        topCapacity = theMaxCapacity;
        // evict a tenth of the capacity, at most 2048 entries
        bottomCapacity = (topCapacity - Math.min((topCapacity / 10), 2048));

        // Same derivation as Caches.newSolrCache, but the evicted tenth is capped at 2048. A
        // maximum of 100,000 gives lower 97,952 and acceptable 98,976. A maximum of 1000 gives 900
        // and 950.
        final int acceptableCapacity = (topCapacity + bottomCapacity) / 2;
        return new ConcurrentLRUCache<K, V>(topCapacity, bottomCapacity, acceptableCapacity, theCapacity, theConcurrencyLevel, theEvictionListener);
    }


    /**
     * Create a new concurrent LRU cache with an upper and lower limit and expected initialSize and concurrencyLevel.
     *
     * @param theUpperWaterMark     the upper limit of the set
     * @param theLowerWaterMark     the lower limit after eviction
     * @param acceptableWaterMark   the acceptable limit to move to after eviction
     * @param theInitialSize        the initial size for the internal map
     * @param theConcurrencyLevel   a hint for the number of threads interacting with this map
     * @param theEvictionListener   an optional handler to call for elements as they are removed during eviction
     */
    public ConcurrentLRUCache(final int theUpperWaterMark,
                              final int theLowerWaterMark,
                              final int acceptableWaterMark,
                              final int theInitialSize,
                              final int theConcurrencyLevel,
                              EvictionListener<ObjectObjectEntry<K, V>> theEvictionListener) {
        map = new ConcurrentLRUSet<ObjectObjectEntry<K, V>>(theUpperWaterMark,
                                                            theLowerWaterMark,
                                                            acceptableWaterMark,
                                                            theInitialSize,
                                                            theConcurrencyLevel,
                                                            theEvictionListener);
    }

    /**
     * Acts as a gate to enabling or disabling eviction at a later time.
     * <p>
     * If {@code true}, will enable eviction. If {@code false}, will disable it. Please note that immediate eviction may still occur if the upper limit is breached and more elements are {@code add}ed.
     */
    public void setAlive(final boolean theAlive) {
        map.setAlive(theAlive);
    }

    @Override
    public V get(final Object theKey) {
        // we're trusting this to be a K and if it isn't, we'll retrieve nothing as a result
        final ObjectObjectEntry<K, V> e = template.get().reset((K)theKey);

        final ObjectObjectEntry<K, V> result = map.get(e);

        return result == null ? null : result.getValue();
    }

    @Override
    public V remove(final Object theKey) {
        // we're trusting this to be a K and if it isn't, we'll retrieve nothing as a result
        final ObjectObjectEntry<K, V> e = template.get().reset((K)theKey);

        final ObjectObjectEntry<K, V> result = map.remove(e);

        return result == null ? null : result.getValue();
    }

    @Override
    public V put(final K theKey, final V theVal) {
        // A fresh entry is built here because the stored entry becomes part of the set, unlike the
        // reused lookup probe.
        final ObjectObjectEntry<K, V> result = map.put(new ObjectObjectEntry<K, V>(theKey, theVal));

        return result == null ? null : result.getValue();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public void clear() {
        map.clear();
    }

    public ConcurrentLRUSet.Stats getStats() {
        return map.getStats();
    }


    @Override
    public boolean containsKey(final Object theKey) {
        // A key mapped to a null value reports false here.
        return get(theKey) != null;
    }

    @Override
    public boolean containsValue(final Object theValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        // Returns the backing set itself, not a copy, so it reflects later changes.
        return (Set<Entry<K, V>>)(Set<?>)map;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Set<K> keySet() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(final Map<? extends K, ? extends V> m) {
        // Entries are put one at a time; the copy as a whole is not atomic.
        for (Entry<? extends K, ? extends V> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public Collection<V> values() {
        throw new UnsupportedOperationException();
    }

    public Collection<ObjectObjectEntry<K, V>> getOldestAccessedItems(int theN) {
        return map.getOldestAccessedItems(theN);
    }

    public Collection<ObjectObjectEntry<K, V>> getLatestAccessedItems(int theN) {
        return map.getLatestAccessedItems(theN);
    }
}

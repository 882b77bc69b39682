/*
 * Adapts a Guava cache to Shiro's cache interface, so Shiro can read, write and evict entries
 * through it. Put and remove first read the current value, then change the entry, and return the
 * old value. Every failure from Guava is rethrown as a CacheException. Get, put, remove and clear
 * each log a debug summary with the cache's name, size, and hit and miss counts.
 */
package com.selrobex.drasator.security.shiro.cache;

import com.google.common.cache.CacheStats;

import java.util.Collection;
import java.util.Set;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper of a {@link com.google.common.cache.Cache} so its exposed as an {@link Cache}
 */
public final class GuavaCache<K, V> implements Cache<K, V> {

	private static final Logger LOGGER = LoggerFactory.getLogger(GuavaCache.class);
	private final String mName;
	private final com.google.common.cache.Cache<K, V> mBaseCache;

	public GuavaCache(String theName, com.google.common.cache.Cache<K, V> theGuavaCache) {
		mName = theName;
		mBaseCache = theGuavaCache;

	}

	@Override
	public V get(final K key) throws CacheException {
		logStats("get");
		try {
			// Only looks up the key and never loads a value, so a missing or expired entry gives
			// null.
			return mBaseCache.getIfPresent(key);
		} catch (Exception ee) {
			throw new CacheException(ee.getMessage(), ee);
		}
	}

	@Override
	public synchronized V put(final K key, final V value) throws CacheException {
		logStats("put");
		try {
			// The old value is read first because Shiro's put must return it; being synchronized
			// keeps this read and the write together against other put, remove and clear calls on
			// this instance.
			final V aPrevValue = mBaseCache.getIfPresent(key);
			mBaseCache.put(key, value);
			return aPrevValue;
		} catch (Exception e) {
			throw new CacheException(e.getMessage(), e);
		}
	}

	@Override
	public synchronized V remove(final K key) throws CacheException {
		logStats("remove");
		try {
			final V aPrevValue = mBaseCache.getIfPresent(key);
			mBaseCache.invalidate(key);
			return aPrevValue;
		} catch (Exception e) {
			throw new CacheException(e.getMessage(), e);
		}
	}

	@Override
	public synchronized void clear() throws CacheException {
		logStats("clear");
		try {
			mBaseCache.invalidateAll();
		} catch (Exception e) {
			throw new CacheException(e.getMessage(), e);
		} finally {
			// In finally, so Guava's pending maintenance, such as evicting expired entries, runs
			// even when invalidateAll fails.
			mBaseCache.cleanUp();
		}
	}

	@Override
	public int size() {
		// Guava gives an approximate long count, and the cast to int cuts off counts above
		// Integer.MAX_VALUE.
		return (int) mBaseCache.size();
	}

	@Override
	public Set<K> keys() {
		// Returns a live view of the cache's map, not a copy, so later writes and evictions show
		// through it.
		return mBaseCache.asMap().keySet();
	}

	@Override
	public Collection<V> values() {
		return mBaseCache.asMap().values();
	}

	/**
	 * Log the stats
	 */
	private void logStats(final String theOp) {
		LOGGER.debug("Cache OP: {} - {}", theOp, toString());
	}

    public CacheStats getStats() {
        return mBaseCache.stats();
    }

    @Override
	public String toString() {
		final StringBuilder aStr = new StringBuilder("GuavaCache '");
		aStr.append(mName)
		    .append("' (").append(size()).append(" entries) ");
        CacheStats aCurrentStats = getStats();
        // These counts stay at zero unless stats recording was turned on when the Guava cache was
        // built.
        aStr.append("[Hits: ").append(aCurrentStats.hitCount()).append(", ").append("  Misses: ").append(aCurrentStats.missCount()).append("]");
		return aStr.toString();
	}
}

/*
 * Hands Shiro a time-limited cache for each cache name it asks for. One builder is set up in the
 * constructor with soft values, stats recording and expiry after write, and createCache builds a
 * fresh Guava cache from it, wrapped in GuavaCache. An entry expires once the set time has passed
 * since its last write, and the garbage collector may drop its soft value sooner.
 */
package com.selrobex.drasator.security.shiro.cache;

import com.selrobex.common.base.Duration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.apache.shiro.cache.AbstractCacheManager;
import org.apache.shiro.cache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache wrapper around {@link com.google.common.cache.Cache} which expires the
 * created entries after a given duration.
 */
public class TimeConstrainedCacheManager extends AbstractCacheManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimeConstrainedCacheManager.class);
    final CacheBuilder<Object, Object> mCacheBuilder;

    /**
     * used by tests to pass a custom ticker
     */
    @VisibleForTesting
    TimeConstrainedCacheManager(final Duration theDuration, Ticker theTicker) {
        this(theDuration);
        // The builder is changed in place, so only caches built after this line use the given
        // ticker as their clock.
        this.mCacheBuilder.ticker(theTicker);
    }

    public TimeConstrainedCacheManager(final Duration theDuration) {
        this.mCacheBuilder = CacheBuilder.newBuilder()
                                         .softValues()
                                         .recordStats()
                                         .expireAfterWrite(theDuration.getMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    protected Cache createCache(String name) {
        LOGGER.debug("creating guava cache for shiro");
        // Each call makes a separate cache, so all caches share these settings but not their
        // entries.
        return new GuavaCache<>(name, mCacheBuilder.build());
    }
}

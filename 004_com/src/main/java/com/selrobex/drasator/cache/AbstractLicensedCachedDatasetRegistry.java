/*
 * Base registry that enforces the licensed cap on cache targets. addTarget stores nothing itself;
 * it only throws DrasatorLicenseException when one more target would go past mCacheLimit, using
 * the subclass's targetCount.
 */
package com.selrobex.drasator.cache;

import com.selrobex.drasator.DrasatorLicenseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLicensedCachedDatasetRegistry implements CachedDatasetRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractLicensedCachedDatasetRegistry.class);

    protected final CacheLimit mCacheLimit;

    public AbstractLicensedCachedDatasetRegistry(CacheLimit cacheLimit) {
        mCacheLimit = cacheLimit;
    }


    @Override
    public void addTarget(CacheTargetImpl ct) {
        // With a limit of 3, a count of 2 passes because 3 > 3 is false, while a count of 3 throws
        // because 4 > 3.
        if (targetCount() + 1 > mCacheLimit.getMaxCacheTargetCount()) {
            throw new DrasatorLicenseException("The target cache limit of " + mCacheLimit.getMaxCacheTargetCount() + " has been met.");
        }
    }
}

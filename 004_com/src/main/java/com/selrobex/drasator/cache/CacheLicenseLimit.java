/*
 * Supplies the cache target limit from the license. The value is read once, when injection builds
 * the instance, and stays fixed afterwards.
 */
package com.selrobex.drasator.cache;

import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.metadata.InfoProperty;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheLicenseLimit implements CacheLimit {
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheLicenseLimit.class);

    private static InfoProperty<Long> CACHE_TARGET_SIZE_LIMIT = DrasatorLicense.property("cache.target.max", Long.class);

    // defaults to 3 when the license does not provide a value
    private long mTargetLimit;

    @Inject
    /* package private */ CacheLicenseLimit(DrasatorLicense theLicense) {
        // Any RuntimeException from the license lookup selects the default, not only a missing
        // entry.
        try {
            mTargetLimit = theLicense.getData(CACHE_TARGET_SIZE_LIMIT);
        } catch (RuntimeException ex) {
            mTargetLimit = 3L;
        }
    }

    @Override
    public long getMaxCacheTargetCount() {
        return mTargetLimit;
    }
}

/*
 * Gives the upper bound on registered cache targets that addTarget enforces.
 */
package com.selrobex.drasator.cache;

public interface CacheLimit {
    long getMaxCacheTargetCount();
}

package com.selrobex.common.cache;

/**
 * Common interface for objects that support cache warm up
 *
 * 
 */
public interface SupportsCache {

    /**
     * Fill up the given object cache
     *
     * @return {@code true} if the cache has been warmed up
     * successfully, {@code false} otherwise.
     */
    boolean fillUpCache();
}

package com.selrobex.drasator.index;

/**
 * Controls whether values may be added to the backend cache or not.
 */
public enum BackendCache {

    /**
     * Indicates that values may be added to the cache
     */
    Enabled,

    /**
     * Indicates that values should not be added to the cache.
     */
    Disabled
}

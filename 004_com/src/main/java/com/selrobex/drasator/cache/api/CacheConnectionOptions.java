package com.selrobex.drasator.cache.api;

import com.selrobex.common.base.Option;

/**
 * Options for the cache connection.
 *
 */
public class CacheConnectionOptions {

    /**
     * Is caching enabled?
     */
    public static final Option<Boolean> CACHING_ENABLED = Option.create("cache.enabled", true);
}

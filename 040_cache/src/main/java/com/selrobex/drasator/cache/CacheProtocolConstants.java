/*
 * Defines the fixed strings the cache code uses as path segments and as keys for targets and
 * cached datasets, so callers can share one literal instead of repeating it.
 */
package com.selrobex.drasator.cache;

public class CacheProtocolConstants {
    public static final String CACHE_PATH_COMPONENT = "cache";
    /**
     * The value "name" is also held by TARGET_NAME_VARIABLE, TARGET_NAME and CACHED_DATASET_NAME,
     * so all four compare equal; changing one of them alone makes keys that used to match differ.
     */
    public static final String CACHE_NAME_VARIABLE = "name";

    public static final String GRAPHS_PATH_COMPONENT = "graphs";

    public static final String QUERIES_PATH_COMPONENT = "queries";

    public static final String REFRESH_PATH_COMPONENT = "refresh";

    public static final String STATUS_PATH_COMPONENT = "status";

    public static final String TARGET_PATH_COMPONENT = "target";

    public static final String TARGET_NAME_VARIABLE = "name";

    public static final String TARGET_USE_EXISTING_DB = "useExistingDb";

    public static final String TARGET_NAME="name";

    public static final String TARGET_HOSTNAME="hostname";

    public static final String TARGET_PORT="port";

    public static final String TARGET_USERNAME="username";

    public static final String TARGET_PASSWORD="password";

    public static final String CACHED_DATASET_NAME = "name";

    /**
     * Holds the same "target" string as TARGET_PATH_COMPONENT, though the two are declared
     * separately.
     */
    public static final String CACHED_DATASET_TARGET = "target";

    public static final String CACHED_DATASET_DATABASE = "database";

    public static final String CACHED_DATASET_REFRESH_SCRIPT = "refreshScript";

    public static final String CACHED_DATASET_GRAPH = "graph";

    public static final String CACHED_DATASET_QUERY = "query";

    public static final String CACHED_DATASET_LAST_REFRESH = "lastRefresh";

    public static final String CACHED_DATASET_TYPE = "type";

    public static final String CACHED_DATASET_SIZE = "size";

    public static final String CACHED_DATASET_REGISTER_ONLY = "registerOnly";

}

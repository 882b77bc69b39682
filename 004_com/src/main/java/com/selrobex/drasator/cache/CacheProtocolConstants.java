/*
 * Holds the string constants of the cache protocol: URL path segments, URL variable names, and the
 * field keys used for cache targets and cached datasets.
 */
package com.selrobex.drasator.cache;

public class CacheProtocolConstants{

	public static final String CACHE_PATH_COMPONENT = "cache";
	/**
	 * The drasator url variable holding the current name for the cache. 
	 *
	 */
	public static final String CACHE_NAME_VARIABLE = "name";
	
	/**
	 * Each path component is a single segment with no slashes, so code building a URL must add the
	 * separators itself.
	 */
	public static final String GRAPHS_PATH_COMPONENT = "graphs";
	public static final String QUERIES_PATH_COMPONENT = "queries";
	public static final String REFRESH_PATH_COMPONENT = "refresh";
	/**
	 * used to get cache status.
	 */
	public static final String STATUS_PATH_COMPONENT = "status";
	/** /cache/target */
	public static final String TARGET_PATH_COMPONENT = "target";
	/**
	 * Same value "name" as CACHE_NAME_VARIABLE, TARGET_NAME and CACHED_DATASET_NAME; the constants
	 * are separate, so changing one leaves the others as they are.
	 */
	public static final String TARGET_NAME_VARIABLE = "name";

	/**
	 * Cache target fields
	 */
	public static final String TARGET_NAME = "name";
	/**
	 * With TARGET_NAME, these key the five values a CacheTarget carries: name, hostname, port,
	 * username and password.
	 */
	public static final String TARGET_HOSTNAME = "hostname";
	public static final String TARGET_PORT = "port";
	public static final String TARGET_USERNAME = "username";
	public static final String TARGET_PASSWORD = "password";

	/**
	 * CACHED_DATASET_TARGET has the same value as TARGET_PATH_COMPONENT.
	 */
	public static final String CACHED_DATASET_NAME = "name";
	public static final String CACHED_DATASET_TARGET = "target";
	public static final String CACHED_DATASET_DATABASE = "database";
	public static final String CACHED_DATASET_REFRESH_SCRIPT = "refreshScript";
	public static final String CACHED_DATASET_GRAPH = "graph";
	public static final String CACHED_DATASET_QUERY = "query";
	/**
	 * These last three keys match what CachedDatasetStatus reports, not CachedDataset's
	 * constructor arguments.
	 */
	public static final String CACHED_DATASET_LAST_REFRESH = "lastRefresh";
	public static final String CACHED_DATASET_TYPE = "type";
	public static final String CACHED_DATASET_SIZE = "size";
}

package com.selrobex.drasator.cache.api;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cache.CacheTarget;
import com.selrobex.drasator.cache.CachedGraph;
import com.selrobex.drasator.cache.CachedQuery;
import com.google.common.collect.Iterables;
import com.drasator.stark.IRI;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Cache administration carried over an admin connection. Targets are registered by name, and that
 * name is what cacheGraph and cacheQuery take to say where data is cached. removeTarget tries to
 * clean up the target's caches and data; orphanTarget leaves them in place. Hint names such as
 * 'default' or 'all' resolve to the most recently created cache with that hint when caching or
 * dropping. The returned collections of targets, graphs and queries are immutable.
 */
public interface CacheAdminConnection extends AdminConnection {

	/**
	 * Registers a new cache target with Drasator which then may be referenced in future calls to cache queries. 
	 * 
	 * @param target the cache target information
	 */
	void addTarget(CacheTarget target);
	
	/**
	 * Unregisters the cache target with the given name.  If the target name does not exist then no changes
	 * are made. This method will also attempt to clean up the cache target, i.e., removing any caches and 
	 * deleting data from the target.  If the target is not accessible then an exception will be logged 
	 * but the target will still be removed. 
	 * 
	 * @param name the name of the target to remove
	 */
	void removeTarget(String name);
	
	/**
	 * Like {@code removeTarget()} but does not attempt to clean up the cache target, i.e., removing any caches
	 * or deleting data from the target. The cache Orphan instruction will only be registered if any cached graphs
	 * or queries were registered for the target being orphaned. 
	 * 
	 * @param name the name of the target to orphan
	 */
	void orphanTarget(String name);
	
	/**
	 * Returns an immutable collection of the cache targets. 
	 * 
	 * @return the immutable collection of cache targets
	 */
	Collection<? extends CacheTarget> getTargets();
	
	
	/**
	 * 
	 * Caches data from the graph in the dataset optionally keeping it in sync via the optional 
	 * refresh script. If no cache name is provided then a unique name will be assigned and returned.
	 * 
	 * Will throw an exception if the database does not exist at the target.
	 * 
	 * Will overwrite any prior caching of this same graph if it already exists. 
	 * 
	 * If the cache name is a hint name such as 'default' or 'all' then the last cache created with that hint 
	 * will be updated.
	 * 
	 * @param cacheName an optional cache name, if none is provided a new name will be assigned and returned
	 * @param database the name of the database at the cache target from which data will be cached
	 * @param refreshScript an optional script that can be run in order to refresh the cache
	 * @param targetName the target name
	 * @param graphName the name of the graph in the database to cache
	 * @return the name of the cached dataset created
	 */
	String cacheGraph(IRI cacheName, @Nullable String database, @Nullable String refreshScript, String targetName, IRI graphName);

	/**
	 * Caches data from the given query in the dataset optionally keeping it in sync via the optional 
	 * refresh script. If no cache name is provided then a unique name will be assigned and returned.
	 * 
	 * Will throw an exception if the database does not exist at the target.
	 * 
	 * Will overwrite any prior caching of this same query if it already exists.
	 * 
	 * If the cache name is a hint name such as 'default' or 'all' then the last cache created with that hint 
	 * will be updated.
	 * 
	 * @param cacheName an optional cache name, if none is provided a new name will be assigned and returned
	 * @param database the name of the database at the cache target from which data will be cached
	 * @param refreshScript an optional script that can be run in order to refresh the cache
	 * @param targetName the target name
	 * @param query the query or CONSTRUCT statement for caching the dataset
	 * @return the name of the cached dataset created
	 */
	String cacheQuery(IRI cacheName, String database, @Nullable String refreshScript, String targetName, String query);
	
	/**
	 * Drops the dataset with the given name.  If the dataset does not exist the nothing happens. If the 
	 * target with the dataset is offline then an exception will be logged but the dataset will still be 
	 * removed.
	 * 
	 * If the cache name is a hint name such as 'default' or 'all' then the last cache created with that hint 
	 * will be dropped.  Cannot drop all caches.
	 * 
	 * @param cacheName the name of the cache to drop
	 */
	void dropCache(IRI cacheName);
	
	/**
	 * Returns an immutable collection of cached graphs. 
	 * 
	 * @return an immutable collection of cached graphs. 
	 */
	Collection<? extends CachedGraph> getCachedGraphs();
	
	/**
	 * Returns an immutable collection of cached queries. 
	 * 
	 * @return an immutable collection of cached queries. 
	 */
	Collection<? extends CachedQuery> getCachedQueries();
	
	/**
	 * Refreshes the cache using the refresh script again or if there is no assigned refresh script
	 * then it refreshes the cache by re-running the specific dataset query again.
	 * 
	 * If there is no specified cache then nothing happens. 
	 * 
	 * @param name the name of the cache to refresh
	 * @return an optional message describing the refresh operation 
	 */
	String refreshCache(IRI name);
	
	/**
	 * Returns information about all caches that match the given cache names.
	 * 
	 * @return information about all caches that match the specified cache names
	 */
	List<CachedDatasetStatus> cacheStatus(Iterable<IRI> cachedDatasetNames);
	
	/**
	 * Returns information about the last cache that matches the given cache name.
	 * 
	 * @return information about the cache that matches the specified cache name
	 */
	default CachedDatasetStatus cacheStatus(final IRI cachedDatasetName) {
		// Wraps the one name in a singleton and returns the last entry, so when several caches
		// match, the last one wins. Iterables.getLast throws NoSuchElementException if the
		// returned list is empty. Callers that need to handle an empty result should use the
		// Iterable form instead.
		return Iterables.getLast(cacheStatus(Collections.singleton(cachedDatasetName)));
	}

}

package com.selrobex.drasator.cache;

import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;

import javax.annotation.Nullable;

/**
 * Defines a dataset to cache as well as the target on which it will be cached, i.e., where to run the query. 
 * The definition includes a dataset name, database, optional refresh script and target.  This is used 
 * to pass these parameters around. 
 */
public abstract class CachedDataset {
	
	public final static String HINT_CACHED_DATASET_NAME = "cached.dataset.name";
	public final static String HINT_CACHED_DATASET_NONE = "none";
	
	public final static String EMPTY_DATABASE = "";
	
	private final IRI mCacheName;
	
	private final String mDatabase;
	
	private final String mRefreshScript;
	
	private final CacheTarget mTarget;
	

	/**
	 * Constructs an instance of CachedDataset for the specified cache
	 * 
	 * @param cacheName the name of the cache
	 * @param database the name of the database to cache the dataset
	 * @param refreshScript the optional script to be run to update a cache 
	 * @param target the target on which to run the query
	 */
	protected CachedDataset(final IRI cacheName, final String database, @Nullable final String refreshScript, final CacheTarget target) {
		// Only these three are required. The refresh script may be null, so getRefreshScript can
		// return null. An empty database string such as EMPTY_DATABASE is not rejected.
		Preconditions.checkNotNull(cacheName);
		Preconditions.checkNotNull(database);
		Preconditions.checkNotNull(target);
		
		mCacheName = cacheName;
		mDatabase = database;
		mRefreshScript = refreshScript;
		mTarget = target;
	}
	
	/**
	 * This is the cache name, not a graph name; CachedGraph keeps the graph name separately.
	 */
	public IRI getName() {
		return mCacheName;
	}
	
	public String getDatabase(){
		return mDatabase;
	}

	public String getRefreshScript() {
		return mRefreshScript;
	}

	public CacheTarget getTarget() {
		return mTarget;
	}
	

}

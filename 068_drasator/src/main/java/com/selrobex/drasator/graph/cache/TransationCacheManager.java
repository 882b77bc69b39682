package com.selrobex.drasator.graph.cache;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * <p>A transaction component that manages the caches used during the transaction.</p>
 * 
 */
public interface TransationCacheManager extends Callable<Void> {
	
	
	/**
	 * Registers a cache with the manager.
	 */
	void register(RDFPropertyGraphCache theCache);
	
	/**
	 * Unregisters the cache registered via a call to {@code register}.
	 */
	void unregister(RDFPropertyGraphCache theCache);
	
	/**
	 * Called by the registered cache when a flush request has been received. Returns a future for the result of the flush.
	 */
	Future<FlushResult> beginFlush(RDFPropertyGraphCache theCache);
	
	/**
	 * Called when the flush has been invoked. Used to cleanup.
	 */
	void endFlush(RDFPropertyGraphCache theCache);
	
	/**
	 * Called when the transaction has been concluded
	 */
	void finish();

}

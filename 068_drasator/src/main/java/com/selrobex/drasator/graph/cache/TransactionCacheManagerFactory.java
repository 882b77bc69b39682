package com.selrobex.drasator.graph.cache;

/**
 * <p>A factory that creates {@link TransationCacheManager} instances.</p>
 * 
 */
public interface TransactionCacheManagerFactory {
	
	/**
	 * Creates a new {@link TransationCacheManager}.
	 */
	TransationCacheManager create();

}

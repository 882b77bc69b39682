package com.selrobex.drasator.plan.cache;

/**
 * The outcome of asking whether a cached plan can be used for a new query. The functions combine
 * decisions by taking the largest one, so the order matters: {@link #Reused} is the weakest decision
 * and {@link #KeepNotReused} the strongest.
 */
public enum ReuseDecision {
	/**
	 * No cached plan existed; the plan was optimized and is new.
	 */
	New,

	/**
	 * The cached plan is reused for the query.
	 */
	Reused,

	/**
	 * The cached plan is not reused; the newly optimized plan replaces it in the cache.
	 */
	ReplaceNotReused,

	/**
	 * The cached plan is not reused, and stays in the cache.
	 */
	KeepNotReused
}

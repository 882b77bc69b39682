package com.selrobex.drasator.graph.cache;

/**
 * An extension of the PropertySetter interface for the situation where the
 * PropertySetter needs to be sensitive to the requesting cache.
 *
 */
interface CacheAwarePropertySetter extends PropertySetter {

	/**
	 * Receives the requesting cache, so the setter can act differently for each cache.
	 */
	void flushedBefore(RDFPropertyGraphCache theCache);
}

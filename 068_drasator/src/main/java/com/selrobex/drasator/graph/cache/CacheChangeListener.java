package com.selrobex.drasator.graph.cache;

/**
 * Implementors of this interface register interest in private state changes
 * of the objects they are observing.
 *
 */
interface CacheChangeListener<O extends Cached> {

	/**
	 * Notify this CacheChangeListener that the object has been modified
	 *
	 * @param theElement
	 *
	 */
	void notifyModified(O theElement);
	/**
	 * Notify this CacheChangeListener that the object has been removed
	 *
	 * @param theElement
	 *
	 */
	void notifyRemoved(O theElement);
	/**
	 * Notify this CacheChangeListener that the object is unmodified
	 *
	 * @param theElement
	 *
	 */
	void notifyUnmodified(O theElement);

}

package com.selrobex.drasator.index;

/**
 * Indicates that the index can provide notifications about updates to its contents.
 */
public interface ListenableIndex<T> {
	/**
	 * Get a collection of listeners for the given index.
	 *
	 * @return A list of index listeners
	 */
	IndexListenerCollection<T> listeners();
}

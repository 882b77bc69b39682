package com.selrobex.drasator.index;

/**
 * Marker interface indicating that a type is also mutable
 */
public interface MutableNaryIndex<T extends SupportsContext> extends NaryIndex<T> {
	/**
	 * Clear the index of all elements.
	 *
	 * @throws IndexException the index cannot be cleared.
	 */
	void clear() throws IndexException;

	/**
	 * Persist any changed in the index to the backing storage. For example, flush
	 * in-memory data to disk.  Note: if an implementation does nothing, this is
	 * acceptable as long as the data is accessible.
	 */
	void persist() throws IndexException;	
}

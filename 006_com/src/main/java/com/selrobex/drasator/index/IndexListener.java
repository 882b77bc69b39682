package com.selrobex.drasator.index;

/**
 * Listener of changes to an Index.
 * <p>
 * The methods will be called sequentially during index updates, but will not be synchronized with respect to each
 * other. Synchronize yourself if you care (e.g. on the {@link AddListener#finish()} and
 * {@link RemoveListener#finish()} calls for the same index).
 * 
 * 
 *
 * @param <T> 
 */
public interface IndexListener<T> extends AddListener<T>, RemoveListener<T> {

	/**
	 * Callback when a statement is added to, and removed from, an index as the result of an update.
	 * @param theOldElement
	 * @param theNewElement 
	 */
	void updated(T theOldElement, T theNewElement);
}

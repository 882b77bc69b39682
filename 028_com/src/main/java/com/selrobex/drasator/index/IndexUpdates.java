package com.selrobex.drasator.index;

import java.util.List;

/**
 * A collection of {@link IndexUpdate}s which can be efficiently applied.
 *
 */
interface IndexUpdates<T> {
	/**
	 * Return a list of the {@link IndexUpdate}s.
	 */
	List<IndexUpdate<T>> getUpdates();

	/**
	 * return true if the updates associated with this object have been cancelled
	 */
	boolean areCancelled();

	/**
	 * Wraps a fixed list and never reports cancellation, so a merge over it runs to completion.
	 */
	static <T> IndexUpdates<T> of(final List<IndexUpdate<T>> theUpdates) {
		return new IndexUpdates<T>() {
			@Override public List<IndexUpdate<T>> getUpdates() {
				return theUpdates;
			}

			@Override public boolean areCancelled() {
				return false;
			}
		};
	}
}

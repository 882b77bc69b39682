package com.selrobex.common.base;

/**
 * A reference counted {@link Disposable}: each user {@link #acquire() acquires} it and
 * {@link #release() releases} it when done; the last release disposes it.
 */
public interface AutoDisposable extends Disposable {

	/**
	 * Add a reference to this object
	 *
	 * @return this object
	 */
	<T extends AutoDisposable> T acquire();

	/**
	 * Remove a reference to this object, disposing it when no reference is left
	 */
	void release();

	/**
	 * The number of references held now
	 */
	int getRefCount();
}

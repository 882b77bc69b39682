package com.selrobex.common.io;

/**
 * Told of each page a {@link PageObjectWriter} completes. Implementations override one of the two
 * methods: each calls the other.
 */
public interface PageListener<T> {

	/**
	 * A page holding {@code theObjectCount} objects, from {@code theFirst} to {@code theLast}, in
	 * {@code theByteCount} bytes, was written.
	 */
	default void pageCreated(long thePageID, T theFirst, T theLast, int theObjectCount, int theByteCount) {
		pageCreated(thePageID, theFirst, theLast, theObjectCount);
	}

	/**
	 * A page holding {@code theObjectCount} objects, from {@code theFirst} to {@code theLast}, was written.
	 */
	default void pageCreated(long thePageID, T theFirst, T theLast, int theObjectCount) {
		pageCreated(thePageID, theFirst, theLast, theObjectCount, -1);
	}
}

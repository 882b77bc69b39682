package com.selrobex.common.io;

/**
 * Writes objects to pages of a {@link PageManager}, starting a new page when an object does not fit.
 */
public interface PageObjectWriter<T> extends ObjectWriter<T> {

	/**
	 * Limits the bytes of the current or next page.
	 */
	void limit(int thePageLimit);

	/**
	 * Drops the current page.
	 */
	void cancel();

	void listener(PageListener<T> theListener);

	/**
	 * The objects written to the current page.
	 */
	int objectsWritten();

	/**
	 * The bytes written to the current page.
	 */
	int bytesWritten();
}

package com.selrobex.drasator.query;

/**
 * Single entry point for cancelling, with a free-text cause.
 */
public interface Cancellable {
	/**
	 * Cancel.
	 *
	 * @param theCause a message to explain the cause of cancellation
	 */
    void cancel(String theCause);
}

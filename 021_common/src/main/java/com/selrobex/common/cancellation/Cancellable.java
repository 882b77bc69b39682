package com.selrobex.common.cancellation;

public interface Cancellable {

	/**
	 *
	 * Cancel this cancellable with the given message.
	 *
	 */
	void cancel(String theCause);
}

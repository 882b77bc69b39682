package com.selrobex.drasator.plan.eval.operator;

/**
 * Interface providing cancellation checking methods.
 *
 * An operator should check if it has been cancelled at regular interval during its run to stop gracefully.
 */
public interface Canceller {

	/**
	 * Check if the current query has been canceled.
	 */
	boolean isCanceled();

	/**
	 * Call when cancelling is triggered by {@link #isCanceled()}.
	 */
	default void handleCancel() {
		// Throws unconditionally, so call it only after isCanceled returned true.
		throw new OperatorException("Cancelled");
	}
}

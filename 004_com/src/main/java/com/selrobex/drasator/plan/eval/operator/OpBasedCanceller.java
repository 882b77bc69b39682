/*
 * Adapts an Operator to the Canceller interface. The cancel state is read from the operator, and
 * handleCancel always throws an OperatorException.
 */
package com.selrobex.drasator.plan.eval.operator;

/**
 * A utility which is used to carry out cancellation checks/exception throwing
 */
public class OpBasedCanceller implements Canceller {

	private final Operator mOperator;

	public OpBasedCanceller(final Operator theOperator) {
		mOperator = theOperator;
	}

	@Override
	public boolean isCanceled() {
		return mOperator.isCanceled();
	}

	@Override
	public void handleCancel() {
		final String aCause = mOperator.getCancellationCause();
		// A null cause gives just "Query execution cancelled"; a cause of "timeout" gives "Query
		// execution cancelled: timeout".
		throw new OperatorException("Query execution cancelled" + ((aCause == null)
		                                                            ? ""
		                                                            : (": " + aCause)));
	}
}

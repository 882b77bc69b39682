package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;

/**
 * Trivial base class for {@link Operator} implementations to implement clean cancellations.
 * 
 */
abstract class CancelOperator implements Operator {

	/**
	 * Volatile so that a cancel from another thread is seen by the thread calling checkCanceled.
	 */
	private volatile boolean mCanceled = false;
	private volatile String mCancellationCause = null;

	@Override
	public void cancel(final String theCause) {
		// The flag is written before the cause, so a reader can see it cancelled with a null
		// cause. The message then has no cause suffix.
		mCanceled = true;
		mCancellationCause = theCause;
	}

	@Override
	public boolean isCanceled() {
		return mCanceled;
	}

	/**
	 * Return the cancellation cause, or null if the operator executions has not been cancelled.
	 */
	public String getCause() {
		return mCancellationCause;
	}

	/**
	 * Throw an {@link OperatorException} if this operator's execution has been cancelled.
	 * 
	 * @throws OperatorException
	 */
	protected void checkCanceled() throws OperatorException {
		if (mCanceled) {
			String theMsg = "Query execution cancelled";

			if (mCancellationCause != null) {
				theMsg += ": " + mCancellationCause;
			}

			throw new OperatorException(theMsg);
		}
	}

}

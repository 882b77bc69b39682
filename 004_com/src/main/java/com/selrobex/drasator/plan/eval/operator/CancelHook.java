package com.selrobex.drasator.plan.eval.operator;

/**
 * Represents an object which can be canceled in a manner which can be propagated.
 */
public interface CancelHook {

	/**
	 * A hook that is never cancelled and reports a null cause. The no-argument create() methods
	 * use it.
	 */
	CancelHook NONE = new CancelHook() {
		@Override
		public boolean isCanceled() {
			return false;
		}

		@Override
		public String getCancellationCause() {
			return null;
		}
	};

	boolean isCanceled();

	String getCancellationCause();
}

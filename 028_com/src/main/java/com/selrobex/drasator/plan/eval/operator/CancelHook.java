/*
 * Cancellable that also reports a cause. NONE is never canceled, ignores cancel and has a null
 * cause. throwIfCancelled turns a cancellation into an exception made by the caller's function.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.query.Cancellable;

import java.util.function.Function;

public interface CancelHook extends Cancellable {

	CancelHook NONE = new CancelHook() {

		@Override
		public void cancel(String theCause) {

		}

		@Override
		public boolean isCanceled() {
			return false;
		}

		@Override
		public String getCancellationCause() {
			return null;
		}
	};

	/**
	 * @deprecated use #throwIfCancelled
	 */
	@Deprecated
	boolean isCanceled();

	default <T extends Exception> void throwIfCancelled(Function<String,T> theThrower) throws T {
		if(isCanceled()) {
			// The cause passed to theThrower may be null, as it is for NONE.
			throw theThrower.apply(getCancellationCause());
		}
	}

	String getCancellationCause();
}

package com.selrobex.common.cancellation;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

public interface CancelCheck {

	static final Runnable DO_NOT_CLOSE = () -> {};

	/**
	 * Check if this CancelCheck has been cancelled, and if so, throw an exception.
	 * 
	 */
	void check();

	/**
	 * Allows to catch the exception thrown by {@link #check()}.
	 *
	 * Code:
	 * try {
	 *     cp.check();
	 * } catch(Exception e) {
	 *     handler(e);
	 * }
	 *
	 * Can be replaced by:
	 * cp.check(handler);
	 * 
	 */
	default void check(Consumer<Exception> handler) {
		// The handler only observes the exception; it is always rethrown afterwards. Errors bypass
		// the handler.
		try {
			check();
		} catch(Exception e) {
			handler.accept(e);
			throw e;
		}
	}

	/**
	 * Check if this CancelCheck has been cancelled, without throwing an exception.
	 * 
	 */
	boolean isCancelled();

	/**
	 * Returns the message, or otherwise detailed description of the cancellation cause, if one has been set.
	 * @return 
	 */
	@Nullable
	String getCancellationMessage();

	default <T extends Exception> void throwIfCancelled(Function<String, T> theThrower) throws T {
		// The thrower receives the cancellation message, which may be null.
		if(isCancelled()) {
			throw theThrower.apply(getCancellationMessage());
		}
	}

	/**
	 * A "no op" CancellationPoint that never cancels.
	 */
	CancelCheck DUMMY = new CancelCheck() {

		@Override
		public void check() {
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public String getCancellationMessage() {
			return null;
		}
	};
}

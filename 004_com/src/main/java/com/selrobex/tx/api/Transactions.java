package com.selrobex.tx.api;

import com.selrobex.tx.api.event.TransactionEvent;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import java.util.function.Consumer;

/**
 * Utility methods for dealing with Transaction instances.
 */
public final class Transactions {

	private Transactions() {
		throw new AssertionError("no instances");
	}

	/**
	 * Register a callback which will be called when a particular event occurs on a specific transaction.
	 *
	 * @param theTx the transaction to listen to
	 * @param theType the event type
	 * @param theCallback the callback to be called when the event is found
	 * @param <T> the event type
	 */
	public static <T extends TransactionEvent> void listenFor(final Transaction theTx, final Class<T> theType, final Consumer<T> theCallback) {
		// AllowConcurrentEvents lets the bus call this listener from several threads at once, so
		// the callback must tolerate concurrent calls. It receives every TransactionEvent and
		// forwards only instances of the requested type.
		theTx.register(new Object() {
			@Subscribe
			@AllowConcurrentEvents
			public void handle(final TransactionEvent theEvent) {
				if (theType.isInstance(theEvent)) {
					theCallback.accept(theType.cast(theEvent));
				}
			}
		});
	}
}

package com.selrobex.tx.api;

import com.selrobex.tx.api.event.ResourceTransactionEvent;
import com.google.common.eventbus.Subscribe;

import java.util.function.Consumer;

/**
 * Utility methods for dealing with ResourceTransaction instances.
 */
public final class ResourceTransactions {
	private ResourceTransactions() {
		throw new AssertionError("no instances");
	}

	/**
	 * Register a callback which will be called when a particular event occurs on a specific transaction.
	 *
	 * @param theTx       the transaction to listen to
	 * @param theType     the event type
	 * @param theCallback the callback to be called when the event is found
	 * @param <T>         the event type
	 */
	public static <T extends ResourceTransactionEvent> void listenFor(final ResourceTransaction theTx, final Class<T> theType, final Consumer<T> theCallback) {
		// Guava's EventBus dispatches by parameter type, so this listener receives every
		// ResourceTransactionEvent and filters by type itself. No reference is returned, so it
		// cannot be unregistered through this call. It lacks AllowConcurrentEvents, so the bus
		// serializes calls to it.
		theTx.register(new Object() {
			@Subscribe
			public void handleEvent(final ResourceTransactionEvent theEvent) {
				if (theType.isInstance(theEvent)) {
					theCallback.accept(theType.cast(theEvent));
				}
			}
		});
	}

	/**
	 * As {@link #listenFor(ResourceTransaction, Class, Consumer)}, with a function whose result is ignored.
	 */
	public static <T extends ResourceTransactionEvent> void listenFor(final ResourceTransaction theTx, final Class<T> theType, final com.google.common.base.Function<T, ?> theCallback) {
		listenFor(theTx, theType, (Consumer<T>) theCallback::apply);
	}
}

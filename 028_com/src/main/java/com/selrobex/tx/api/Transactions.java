package com.selrobex.tx.api;

import com.selrobex.tx.api.event.TransactionEvent;
import com.google.common.eventbus.Subscribe;

import java.util.function.Consumer;

/**
 * Collection of utility methods to make working with transactions easier.
 */
public final class Transactions {
	
	private Transactions() {
		throw new AssertionError("no instances");
	}
	
	public static <T extends TransactionEvent> void listenFor(Transaction theTx, final Class<T> theType, final Consumer<T> theCallback) {
		
		// Subscribes to the base event type and filters by class, because the erased type T cannot
		// select which events Guava delivers.
		theTx.register(new Object() {
			@Subscribe
			public void handle(TransactionEvent theEvent) {
				if(theType.isInstance(theEvent)) {
					theCallback.accept(theType.cast(theEvent));
				}
			}
		});
	}	

	/**
	 * As {@link #listenFor(Transaction, Class, Consumer)}, with a function whose result is ignored.
	 */
	public static <T extends TransactionEvent> void listenFor(final Transaction theTx, final Class<T> theType, final com.google.common.base.Function<T, ?> theCallback) {
		listenFor(theTx, theType, (Consumer<T>) theCallback::apply);
	}
}

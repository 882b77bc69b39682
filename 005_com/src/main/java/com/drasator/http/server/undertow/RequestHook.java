package com.drasator.http.server.undertow;

import io.undertow.server.HttpServerExchange;

/**
 * <p>Define an interface for pre/post processing requests which have been defined prior to specific
 * identity resolution, but may involve success/failure triggered processing</p>
 *
 */
public interface RequestHook {

	void onBegin(HttpServerExchange theExchange);

	void onEnd(HttpServerExchange theExchange);

	/**
	 * <p>Returns a simple default implementation for triggering blocking in the given exchange</p>
	 *
	 * @return a hook that starts blocking on begin and ends the exchange on end
	 */
	static RequestHook defaultBlocking() {
		// startBlocking allows blocking I/O on the exchange during handling. endExchange then
		// completes the response, so onEnd must come after all writes.
		return new RequestHook() {
			@Override
			public void onBegin(final HttpServerExchange exchange) {
				exchange.startBlocking();
			}

			@Override
			public void onEnd(final HttpServerExchange exchange) {
				exchange.endExchange();
			}
		};
	}
}

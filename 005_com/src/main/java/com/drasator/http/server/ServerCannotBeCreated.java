package com.drasator.http.server;

/**
 * Thrown by {@link ServerBuilder#build()} when the options given do not make a server.
 */
public class ServerCannotBeCreated extends RuntimeException {

	public ServerCannotBeCreated(final String theMessage) {
		super(theMessage);
	}

	public ServerCannotBeCreated(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	public ServerCannotBeCreated(final Throwable theCause) {
		super(theCause);
	}
}

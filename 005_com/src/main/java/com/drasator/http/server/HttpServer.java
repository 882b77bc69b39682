package com.drasator.http.server;

/**
 * An HTTP server for Drasator, made by a {@link ServerBuilder}.
 */
public interface HttpServer {

	/**
	 * Start the server; calling it on a started server does nothing.
	 */
	void start();

	/**
	 * Stop the server; calling it on a server that isn't running does nothing.
	 */
	void stop();
}

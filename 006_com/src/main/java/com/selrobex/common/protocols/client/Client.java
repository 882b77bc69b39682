package com.selrobex.common.protocols.client;

/**
 * Minimal lifecycle contract that every client built by a ClientFactory implements.
 */
public interface Client {

	/**
	 * Close the client
	 */
	void close();

	/**
	 * Check if the client is closed.
	 *
	 * @return
	 */
	boolean isClosed();
}

package com.selrobex.common.protocols.server;

import java.net.SocketAddress;

/**
 * <p>Common interface for network daemons.</p>
 */
public interface Server {

	/**
	 * Starts the server.  All calls to <code>start()</code> are required to be idempotent.
	 *
	 * @return this
	 * @throws ServerException if there was an issue starting the agent
	 */
	Server start() throws ServerException;

	/**
	 * Returns <code>true</code> if this agent is currently running.
	 *
	 * @return <code>true</code> if running, <code>false</code> otherwise
	 */
	boolean isRunning();

	/**
	 * Stops the agent if it is running, otherwise this method is a no-op.
	 */
	void stop();

	/**
	 * Returns the address of the agent.
	 *
	 * @return the address of the agent
	 */
	SocketAddress address();
}

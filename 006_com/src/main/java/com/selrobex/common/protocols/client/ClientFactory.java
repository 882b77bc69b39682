package com.selrobex.common.protocols.client;

import java.net.ConnectException;
import java.net.InetSocketAddress;

/**
 * <p>General interface for initializing clients</p>
 *
 */
public interface ClientFactory<T extends Client> {

	/**
	 * <p>Initialize a client using default options</p>
	 * <p>Generally this should connect to a local address and connect to the default port</p>
	 *
	 * @return
	 * @throws ConnectException
	 */
	T createClient() throws ConnectException;

	/**
	 * <p>Initialize a client using the specific SocketAddress, using SSL if specified</p>
	 *
	 * @param theServerAddress
	 * @param theSecure specifies wither to use SSL
	 * @return
	 * @throws ConnectException
	 */
	T createClient(InetSocketAddress theServerAddress, boolean theSecure) throws ConnectException;
}

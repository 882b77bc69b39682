package com.selrobex.drasator.protocols.client;

import com.selrobex.common.protocols.client.ClientFactory;

import java.net.ConnectException;
import java.net.InetSocketAddress;

/**
 * <p>Interface for creating new {@link SPECClient} instances</p>
 */
public interface SPECClientFactory<T extends SPECClient> extends ClientFactory<T> {

	/**
	 * Creates a new connected client
	 *
	 * @return the client
	 * @throws ConnectException if it fails to connect
	 */
	@Override
	T createClient() throws ConnectException;

	/**
	 * Creates a new connected client
	 * @param theAddress the address of the server to connect to
	 * @param theUseSsl if the client should secure the connection using SSL
	 * @return the client
	 * @throws ConnectException if it fails to connect
	 */
	@Override
	T createClient(InetSocketAddress theAddress, boolean theUseSsl) throws ConnectException;
}

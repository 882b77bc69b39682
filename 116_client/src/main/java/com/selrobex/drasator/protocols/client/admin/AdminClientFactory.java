package com.selrobex.drasator.protocols.client.admin;

import com.selrobex.common.protocols.client.ClientFactory;

import java.net.ConnectException;
import java.net.InetSocketAddress;

/**
 * <p>Factory used to create administrative clients</p>
 */
public interface AdminClientFactory<C, T extends AdminClient<C>> extends ClientFactory<T> {

	/**
	 * Create a client with the given default properties
	 *
	 * @return the client
	 */
	@Override
	T createClient() throws ConnectException;

	/**
	 * Create a client with the underlying location and transport secure
	 *
	 * @param theLocation the server location
	 * @param isTransportSecure whether the transport is secure
	 * @return the client
	 */
	@Override
	T createClient(InetSocketAddress theLocation, boolean isTransportSecure) throws ConnectException;
}

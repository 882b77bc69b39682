/*
 * Creates SNARL clients, either with no arguments or for a given server address.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.drasator.protocols.client.SPECClientFactory;

import java.net.ConnectException;
import java.net.InetSocketAddress;

public interface SNARLClientFactory extends SPECClientFactory<SNARLClient> {

	SNARLClient createClient() throws ConnectException;

	/**
	 * Both creation methods may throw ConnectException.
	 */
	SNARLClient createClient(final InetSocketAddress theServerAddress,  final boolean theStartServer) throws ConnectException;
}

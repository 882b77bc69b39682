/*
 * Admin client for the pack protocol that passes the server address, secure flag and protocol
 * straight to AbstractAdminClient. Guice builds it through the assisted
 * PackSNARLAdminClientFactory.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.common.protocols.client.rpc.ClientProtocol;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientProtocol;
import com.selrobex.drasator.protocols.snarl.client.admin.AbstractAdminClient;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.net.ConnectException;
import java.net.InetSocketAddress;

final class PackSNARLAdminClientImpl extends AbstractAdminClient implements PackAdminClient {
	/**
	 * Calls super with nulls and then always throws AssertionError, so this constructor never
	 * yields an instance.
	 */
	@AssistedInject
	public PackSNARLAdminClientImpl(SNARLClientProtocol theProtocol) throws ConnectException {
		super(null, false, null);

		throw new AssertionError("imposibru!");
	}

	/**
	 * The usable constructor: the address and secure flag come from the factory call, and the
	 * protocol comes from injection.
	 */
	@AssistedInject
	public PackSNARLAdminClientImpl(ClientProtocol theProtocol, @Assisted final InetSocketAddress theServerAddress, @Assisted final boolean theSecure) throws ConnectException {
		super(theServerAddress, theSecure, theProtocol);
	}
}

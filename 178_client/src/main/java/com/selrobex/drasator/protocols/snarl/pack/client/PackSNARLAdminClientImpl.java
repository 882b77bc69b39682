/*
 * Builds the pack protocol's admin client through Guice assisted injection from a protocol, a
 * server address and a secure flag. Outgoing and incoming contexts both pass through
 * RpcContexts2.toPackContext, so the same mapping applies in both directions.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.common.protocols.client.rpc.ClientProtocol;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientProtocol;
import com.selrobex.drasator.protocols.snarl.client.admin.AbstractAdminClient;
import com.selrobex.drasator.protocols.snarl.pack.RpcContexts2;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.net.ConnectException;
import java.net.InetSocketAddress;

final class PackSNARLAdminClientImpl extends AbstractAdminClient implements PackAdminClient {

	@AssistedInject
	public PackSNARLAdminClientImpl(final SNARLClientProtocol theProtocol) throws ConnectException {
		super(null, false, null);
		throw new AssertionError("imposibru!");
	}

	@AssistedInject
	public PackSNARLAdminClientImpl(final ClientProtocol theProtocol, @Assisted final InetSocketAddress theServerAddress, @Assisted final boolean theSecure) throws ConnectException {
		super(theServerAddress, theSecure, theProtocol);
	}

	@Override
	public SPECMessageContext toWriteContext(final SPECMessageContext theContext) {
		return RpcContexts2.toPackContext(theContext);
	};

	/**
	 * This uses the same mapping as toWriteContext, so a context read back matches the form it was
	 * sent in.
	 */
	@Override
	public SPECMessageContext toReadContext(final SPECMessageContext theContext) {
		return RpcContexts2.toPackContext(theContext);
	}
}

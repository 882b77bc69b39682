/*
 * Builds the ordinary pack SNARL client by assisted injection from a SNARL protocol, an address
 * and a secure flag. Both read and write contexts are mapped through RpcContexts2.toPackContext.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.client.AbstractSNARLClient;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientProtocol;
import com.selrobex.drasator.protocols.snarl.pack.RpcContexts2;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.net.ConnectException;
import java.net.InetSocketAddress;

final class PackSNARLClientImpl extends AbstractSNARLClient {

	@AssistedInject
	public PackSNARLClientImpl(final SNARLClientProtocol theProtocol) throws ConnectException {
		super(null, null, false, false);
		throw new AssertionError("imposibru!");
	}

	@AssistedInject
	public PackSNARLClientImpl(final SNARLClientProtocol theProtocol, @Assisted final InetSocketAddress theAddress, @Assisted final boolean theSecure) throws ConnectException {
		// The final argument is fixed to false for every client built here.
		super(theProtocol, theAddress, theSecure, false);
	}

	public SPECMessageContext toWriteContext(final SPECMessageContext theContext) {
		return RpcContexts2.toPackContext(theContext);
	};

	public SPECMessageContext toReadContext(final SPECMessageContext theContext) {
		return RpcContexts2.toPackContext(theContext);
	}
}

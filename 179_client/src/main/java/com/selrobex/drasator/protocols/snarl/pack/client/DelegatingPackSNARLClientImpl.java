/*
 * Wraps an existing SNARL client and adds two transaction calls, begin and prepare. Each call is
 * sent as a single packet through the inherited execute, and a failure reaches the caller as a
 * ClientException.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.client.DelegatingSNARLClient;
import com.selrobex.drasator.protocols.snarl.client.SNARLClient;
import com.selrobex.drasator.protocols.snarl.pack.PackPacketType;
import com.google.common.base.Throwables;

import java.util.UUID;

public final class DelegatingPackSNARLClientImpl extends DelegatingSNARLClient implements PackSNARLClient {

	public DelegatingPackSNARLClientImpl(final SNARLClient theClient) {
		super(theClient);
	}

	@Override
	public SPECMessageContext begin(final SPECMessageContext theContext, final UUID theTxId) throws ClientException {
		try {
			// Returns the context taken from the reply, not the one that was passed in.
			return execute(Message.create(PackPacketType.Begin, PackPacketType.Begin, theContext, theTxId)).getContext();
		}
		catch (Exception e) {
			// Every exception is wrapped in a new ClientException here, even one that already is a
			// ClientException, which prepare does not do.
			throw new ClientException(e);
		}
	}

	@Override
	public void prepare(final SPECMessageContext theContext) throws ClientException {
		try {
			execute(Message.create(PackPacketType.Prepare, PrimitiveTypes.None, theContext));
		}
		catch (Exception e) {
			// Rethrows a ClientException, RuntimeException or Error unchanged, so only other
			// checked exceptions get wrapped on the next line.
			Throwables.propagateIfPossible(e, ClientException.class);
			throw new ClientException(e);
		}
	}

}

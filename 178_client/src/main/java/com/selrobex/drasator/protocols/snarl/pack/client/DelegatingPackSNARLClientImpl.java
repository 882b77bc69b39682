/*
 * Adds the pack protocol's begin and prepare transaction calls on top of a wrapped SNARL client.
 * Each call turns the caller's context with toWriteContext, then sends one message through the
 * inherited execute. Any exception raised along the way comes back to the caller as a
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

import java.util.UUID;

public final class DelegatingPackSNARLClientImpl extends DelegatingSNARLClient implements PackSNARLClient {

	public DelegatingPackSNARLClientImpl(final SNARLClient theClient) {
		super(theClient);
	}

	@Override
	public SPECMessageContext begin(final SPECMessageContext theContext, final UUID theTxId) throws ClientException {
		try {
			// The request and reply types are both Begin, and the transaction id travels as the
			// message body.
			final Message<SPECMessageContext, UUID> aResult = execute(Message.create(PackPacketType.Begin, PackPacketType.Begin, toWriteContext(theContext), theTxId));

			// Only the reply's context is used; the reply's body is ignored.
			final SPECMessageContext aContext = (SPECMessageContext) aResult.getContext();

			return aContext;
		}
		catch (Exception e) {
			throw new ClientException(e);
		}
	}

	@Override
	public void prepare(final SPECMessageContext theContext) throws ClientException {
		try {
			// PrimitiveTypes.None fills the slot where begin passes Begin, and no body follows the
			// context.
			execute(Message.create(PackPacketType.Prepare, PrimitiveTypes.None, toWriteContext(theContext)));
		}
		catch (Exception anE) {
			throw new ClientException(anE);
		}
	}
}

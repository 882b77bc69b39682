/*
 * Server function that answers the single HTTP-only message UserIsValid. Its message range holds
 * only that type's value, which HttpOnlyAdminMessageTypes sets one past the upper end of the admin
 * packet range. handleMessage requires an authenticated caller and then writes back a reply
 * carrying {"valid": true}.
 */
package com.selrobex.drasator.protocols.http.server.spec.admin;

import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.google.common.collect.Range;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

/**
 * <p>Implements internal server functions like checking if a user credentials are valid.</p>
 *
 */
public final class SPECHttpOnlyServerFunction extends KernelServerFunction {

	/**
	 * Guice supplies a Provider of the kernel, which is passed unchanged to the superclass.
	 */
	@Inject
	protected SPECHttpOnlyServerFunction(final Provider<Kernel> theKernel) {
		super(theKernel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Range<Integer> getMessageRange() {
		return Range.singleton(HttpOnlyAdminMessageTypes.UserIsValid.value());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canHandle(final MessageType theType) {
		return theType == HttpOnlyAdminMessageTypes.UserIsValid;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
		if (thePacket.getMessageType() == HttpOnlyAdminMessageTypes.UserIsValid) {
			// Rejection can only come from this call throwing; once it returns, the reply below
			// reports valid as true.
			assertAuthenticated();

			JsonObject aObject = new JsonObject();
			boolean valid = true;
			aObject.addProperty("valid", valid);
			// The reply reuses the request's id, message type, datatype and context, and replaces
			// only the payload with the JSON object.
			theChannel.write(Message.create(thePacket.getId(), thePacket.getMessageType(), thePacket.getDatatype(), thePacket.getContext(), aObject));
		}
		else {
			throw new DrasatorException("Unsupported message type: " + thePacket.getMessageType());
		}

	}
}

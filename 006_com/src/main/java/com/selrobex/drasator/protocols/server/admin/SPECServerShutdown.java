/*
 * Handles the admin shutdown message by checking authentication, replying true to the sender, then
 * delegating the actual stop to an injected ShutdownFunction. Kernel access comes from the parent
 * class through a Provider, and the handler claims only messages whose type is
 * Shutdown.PacketType.
 */
package com.selrobex.drasator.protocols.server.admin;

import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.admin.Shutdown;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Shuts down the server</p>
 */
public final class SPECServerShutdown extends KernelServerFunction implements ServerFunction<SPECMessageContext> {

	private static final Logger LOGGER = LoggerFactory.getLogger(SPECServerShutdown.class);

	private final ShutdownFunction mShutdown;

	@Inject
	SPECServerShutdown(final Provider<Kernel> theKernel, final ShutdownFunction theShutdown) {
		super(theKernel);

		mShutdown = theShutdown;
	}

	@Override
	public Range<Integer> getMessageRange() {
		return Shutdown.VALUE_RANGE;
	}

	@Override
	public boolean canHandle(final MessageType theType) {
		return theType == Shutdown.PacketType;
	}

	@Override
	public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
		// Authentication is checked before any reply is sent or shutdown begins.
		assertAuthenticated();
		// The reply goes out before shutdown starts, so the caller still gets an answer when
		// shutdown ends the process.
		sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), true);

		// Any DrasatorException from the shutdown function propagates out of handleMessage.
		mShutdown.shutdown();
	}
}

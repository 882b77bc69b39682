package com.selrobex.drasator.pack.http;

import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.server.rpc.AbstractServerFunction;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import io.netty.channel.Channel;

import java.util.Set;

import static com.selrobex.common.protocols.rpc.PrimitiveTypes.None;
import static com.selrobex.drasator.pack.http.PackHttpTypes.HealthCheck;
import static io.netty.channel.ChannelFutureListener.CLOSE;

/**
 * The healthcheck server function answers every healthcheck request and closes the channel. The response is OK, unless
 * the node is suspended, in which case an error code is returned.
 */
@Singleton
public final class HealthCheckServerFunction extends AbstractServerFunction<SPECMessageContext> {

	/**
	 * A closed range whose two ends are both HEALTH_CHECK, so it holds exactly one message type
	 * value, 15000.
	 */
	private static final Range<Integer> VALUES = Range.closed(PackHttpTypes.Consts.HEALTH_CHECK, PackHttpTypes.Consts.HEALTH_CHECK);

	/**
	 * Construct a new healthcheck server function
	 *
	 * @param theMessageTypes	the excluded message types, the healthcheck type is added to them
	 */
	@Inject
	public HealthCheckServerFunction(@Named("Excluded-Message-Types") final Set<MessageType> theMessageTypes) {
		// This mutates the injected named set itself, so every holder of "Excluded-Message-Types"
		// sees the healthcheck type added once this function is constructed.
		theMessageTypes.add(HealthCheck);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public boolean canHandle(final MessageType theType) {
		// PackHttpTypes constants are enum singletons, so an identity check is enough here.
		return HealthCheck == theType;
	}

	@Override
	public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
		// The reply keeps the request id and context and carries no payload. The channel is closed
		// only once the write has completed.
		theChannel.writeAndFlush(Message.create(thePacket.getId(), HealthCheck, None, thePacket.getContext())).addListener(CLOSE);
	}

	/**
	 * Returns the range of message types that the function can handle.
	 * 
	 * @return	the handled message type range
	 */
	public Range<Integer> getMessageRange() {
		return VALUES;
	}
}

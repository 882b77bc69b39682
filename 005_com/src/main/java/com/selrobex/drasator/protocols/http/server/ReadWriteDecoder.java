package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.protocols.rpc.RPCConsts;
import com.google.common.collect.ImmutableSet;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;

import java.util.Set;

/**
 * ChannelHandler to read incoming requests and set the request type as one of the following:
 * <ul>
 *     <li>87 if the request is a 'write' request</li>
 *     <li>82 if the request is a 'read' request</li>
 * </ul>
 */
@ChannelHandler.Sharable
public final class ReadWriteDecoder extends ChannelInboundHandlerAdapter {

	/**
	 * Any method not listed here, such as GET, HEAD or OPTIONS, is marked as a read.
	 */
	private static final Set<HttpMethod> WRITE_METHODS = ImmutableSet.<HttpMethod>builder().add(HttpMethod.DELETE).add(HttpMethod.PATCH).add(HttpMethod.POST).add(HttpMethod.PUT).build();

	@Override
	public void channelRead(final ChannelHandlerContext theContext, final Object theMessage) throws Exception {

		if (theMessage instanceof HttpRequest) {
			final HttpRequest aRequest = (HttpRequest) theMessage;

			final byte aType = (byte) (WRITE_METHODS.contains(aRequest.getMethod()) ? 87 : 82);

			// Stored on the channel, so each new request overwrites the previous type, and the
			// shared handler keeps no state of its own.
			theContext.channel().attr(RPCConsts.REQUEST_TYPE_ATTR).set(aType);
		}

		// Every message is passed on, including non-request messages, which keep the last
		// request's type.
		theContext.fireChannelRead(theMessage);
	}
}

/*
 * Contract for a protocol the server can recognise from a connection's first bytes and then set up
 * by adding handlers to the channel pipeline.
 */
package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.base.Options;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelPipeline;

/**
 * <p>Represents a protocol which a server can speak.</p>
 *
 */
public interface Protocol {

	String name();

	int numBytesToSniff();

	/**
	 * ProtocolHandler calls this only once at least the largest numBytesToSniff of all protocols,
	 * and never fewer than five bytes, are readable.
	 */
	boolean is(ByteBuf theInput);

	void apply(ChannelPipeline thePipeline, Options theOptions);

	void sendError(ChannelPipeline thePipeline, Throwable theCause);
}

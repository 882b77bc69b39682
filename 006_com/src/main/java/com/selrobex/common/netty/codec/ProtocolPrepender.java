package com.selrobex.common.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

/**
 * Writes a protocol's header before outgoing bytes, so that the other side knows the protocol: before
 * every message, or only before the first.
 */
public final class ProtocolPrepender extends ChannelOutboundHandlerAdapter {

	private final ByteBuf mHeader;

	private final boolean mAlways;

	private boolean mSent = false;

	/**
	 * @param theAlways whether every message gets the header, or only the first
	 */
	public ProtocolPrepender(ByteBuf theHeader, boolean theAlways) {
		mHeader = Unpooled.unreleasableBuffer(theHeader.duplicate());
		mAlways = theAlways;
	}

	public ProtocolPrepender(byte[] theHeader, boolean theAlways) {
		this(Unpooled.wrappedBuffer(theHeader), theAlways);
	}

	@Override
	public void write(ChannelHandlerContext theContext, Object theMessage, ChannelPromise thePromise) throws Exception {
		if (theMessage instanceof ByteBuf && (mAlways || !mSent)) {
			mSent = true;
			theContext.write(Unpooled.wrappedBuffer(mHeader.duplicate(), (ByteBuf) theMessage), thePromise);
		}
		else {
			theContext.write(theMessage, thePromise);
		}
	}
}

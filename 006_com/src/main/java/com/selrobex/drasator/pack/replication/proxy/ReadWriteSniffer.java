/*
 * Looks at the first bytes of a client connection to classify it as SNARL or HTTP and as a read or
 * a write. It stores that classification on the channel as attributes, hands the connection to a
 * Streamer and then leaves the pipeline. Nothing is decided until three bytes are buffered. All
 * buffered input is then forwarded at once, so the Streamer sees the request from its first byte.
 */
package com.selrobex.drasator.pack.replication.proxy;

import com.selrobex.common.protocols.rpc.RPCConsts;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.AttributeKey;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ReadWriteSniffer extends ByteToMessageDecoder {
	static final AttributeKey<String> HTTP = AttributeKey.valueOf("HTTP");
	static final AttributeKey<String> SNARL = AttributeKey.valueOf("SNARL");
	private static final Logger LOGGER = LoggerFactory.getLogger(ReadWriteSniffer.class);

	private final BalancingStrategy mBalancingStrategy;

	private final ClusterState mClusterState;

	ReadWriteSniffer(BalancingStrategy theBalancingStrategy, ClusterState theClusterState) {
		mBalancingStrategy = theBalancingStrategy;
		mClusterState = theClusterState;
	}

	@Override
	public void channelActive(ChannelHandlerContext theContext) throws Exception {
		theContext.channel().read();
	}

	@Override
	protected void decode(final ChannelHandlerContext theContext,
                          final ByteBuf theInput,
                          final List<Object> theOutput)
			throws Exception {
		// Does nothing until at least three bytes have arrived.
		if (theInput.readableBytes() < 3) {
			return;
		}

        LOGGER.debug("decoded first bytes: {} {} {}", theInput.getByte(0), theInput.getByte(1), theInput.getByte(2));

        // A request counts as SNARL only when the first byte is '$' and the second is 7, and the
        // third byte then must be 'W' or 'R'. For example, '$', 7, 'W' gives a write, "GET" gives
        // a read, and an unmatched prefix gives neither.
        final boolean isWrite = (isSnarlAndCurrent(theInput) && isSnarlWrite(theInput)) || isHttpWrite(theInput);
        final boolean isRead = (isSnarlAndCurrent(theInput) && isSnarlRead(theInput)) || isHttpRead(theInput);
        // This tests only the first byte, so '$' followed by any other second byte is tagged SNARL
        // yet marked neither read nor write.
        final boolean isSNARL = theInput.getByte(0) == '$';

		theContext.pipeline().channel().attr(RPCConsts.IS_WRITE_ATTR).set(isWrite);
		theContext.pipeline().channel().attr(RPCConsts.IS_READ_ATTR).set(isRead);

		if (isSNARL) {
			theContext.pipeline().channel().attr(SNARL).set(SNARL.name());
		}
		else {
			theContext.pipeline().channel().attr(HTTP).set(HTTP.name());
		}

		// The attributes are set and the Streamer is added before the bytes are emitted, so the
		// forwarded buffer reaches a Streamer whose routing is already decided.
		theContext.pipeline().addLast(new Streamer(mBalancingStrategy, mClusterState));

		theOutput.add(theInput.readBytes(theInput.readableBytes()));

		theContext.pipeline().remove(this);
	}

	private static boolean isSnarlAndCurrent(ByteBuf theInput) {
		return theInput.getByte(0) == '$' && theInput.getByte(1) == 7;
	}

	private static boolean isSnarlWrite(ByteBuf theBuf) {
		byte aRWByte = theBuf.getByte(2);
        return aRWByte == 'W';
	}

	private static boolean isSnarlRead(ByteBuf theBuf) {
		byte aRWByte = theBuf.getByte(2);
        return aRWByte == 'R';
	}

	private static boolean isHttpWrite(final ByteBuf theBuf) {
		byte magic1 = theBuf.getByte(0);
		byte magic2 = theBuf.getByte(1);

		// Matches the first two letters of POST, PUT, DELETE and PATCH.
		return ((magic1 == 'P' && magic2 == 'O') ||
		        (magic1 == 'P' && magic2 == 'U') ||
		        (magic1 == 'D' && magic2 == 'E') ||
				(magic1 == 'P' && magic2 == 'A'));
	}

	private static boolean isHttpRead(final ByteBuf theBuf) {
		byte magic1 = theBuf.getByte(0);
		byte magic2 = theBuf.getByte(1);

		// Matches the first two letters of GET, HEAD, OPTIONS, TRACE and CONNECT.
		return ((magic1 == 'G' && magic2 == 'E') ||
                (magic1 == 'H' && magic2 == 'E') ||
                (magic1 == 'O' && magic2 == 'P') ||
                (magic1 == 'T' && magic2 == 'R') ||
                (magic1 == 'C' && magic2 == 'O'));
	}
}

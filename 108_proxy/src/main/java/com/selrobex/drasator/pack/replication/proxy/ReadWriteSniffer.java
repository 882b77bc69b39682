/*
 * Classifies the first bytes of a client request as a read or a write, in either the SNARL binary
 * protocol or HTTP, and then hands the connection to a Streamer. decode waits for three bytes and
 * stores the result in channel attributes, which Streamer reads to choose a backend. It then adds
 * the Streamer, passes every buffered byte on and removes itself. Pipe adds a new sniffer for the
 * next request.
 */
package com.selrobex.drasator.pack.replication.proxy;

import com.selrobex.common.protocols.rpc.RPCConsts;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ReadWriteSniffer extends ByteToMessageDecoder {
    /**
     * These are marker attributes where only presence matters. Streamer.exceptionCaught uses them
     * to pick the format of its error reply.
     */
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
		// AUTO_READ is off, so the first client bytes must be requested explicitly.
		theContext.channel().read();
	}

    @Override
    protected void decode(final ChannelHandlerContext theContext, ByteBuf theInput, List<Object> theOutput) throws Exception {
        // Nothing can be classified until at least three bytes have arrived.
        if (theInput.readableBytes() < 3) {
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("decoded first bytes: {} {} {}", theInput.getByte(0), theInput.getByte(1), theInput.getByte(2));
        }

        // Examples: '$', 7, 'W' makes isWrite true, and "GET /" makes isRead true. A '$' with a
        // version other than 7 leaves both false but still counts as SNARL below.
        final boolean isWrite = isSnarlAndCurrent(theInput) && isSnarlWrite(theInput)
                                || isHttpWrite(theInput);

        final boolean isRead =  isSnarlAndCurrent(theInput) && isSnarlRead(theInput)
                                || isHttpRead(theInput);

        // Decided by the '$' byte alone, regardless of version.
        final boolean isSNARL = theInput.getByte(0) == '$';

        theContext.pipeline().channel().attr(RPCConsts.IS_WRITE_ATTR).set(isWrite);
        theContext.pipeline().channel().attr(RPCConsts.IS_READ_ATTR).set(isRead);
        if (isSNARL) {
            theContext.pipeline().channel().attr(SNARL).set(SNARL.name());
        }
        else {
            theContext.pipeline().channel().attr(HTTP).set(HTTP.name());
        }

        // Streamer is added before the bytes are output, so when decode returns, the decoder
        // passes them to Streamer. The sniffer then stays out of the pipeline until Pipe restores
        // it.
        final Streamer aStreamer = new Streamer(mBalancingStrategy, mClusterState);
        theContext.pipeline().addLast(aStreamer);
        // readBytes copies all readable bytes into a new buffer and advances the reader index, so
        // no bytes stay behind in the sniffer.
        theOutput.add(theInput.readBytes(theInput.readableBytes()));
        theContext.pipeline().remove(this);
        // When the client channel closes, Streamer's channelInactive runs with this sniffer's
        // context and closes the backend channel if it is still active.
        theContext.channel().closeFuture().addListener(new GenericFutureListener<Future<Void>>() {
            @Override
            public void operationComplete(Future<Void> future) throws Exception {
                aStreamer.channelInactive(theContext);
            }
        });
    }

    // SNARL marker followed by the current protocol version
    private static boolean isSnarlAndCurrent(ByteBuf theInput) {
        return theInput.getByte(0) == '$' && theInput.getByte(1) == 7;
    }

	private static boolean isSnarlWrite(ByteBuf theBuf) {
		final byte aRWByte = theBuf.getByte(2);
        // YAY you wrote.  well done
		return aRWByte == 'W';
	}

    private static boolean isSnarlRead(ByteBuf theBuf) {
        final byte aRWByte = theBuf.getByte(2);
        // YAY you read.  well done
        return aRWByte == 'R';
    }

    /**
     * Only the first two bytes are compared, so any request starting with "PO", "PU", "DE" or "PA"
     * counts as a write.
     */
    private static boolean isHttpWrite(ByteBuf theBuf) {
        final byte magic1 = theBuf.getByte(0);
        final byte magic2 = theBuf.getByte(1);
        return  magic1 == 'P' && magic2 == 'O' ||// POST
                magic1 == 'P' && magic2 == 'U' || // PUT
                magic1 == 'D' && magic2 == 'E' || //DELETE
                magic1 == 'P' && magic2 == 'A'; //PATCH
    }


    /**
     * Reads are also matched on two bytes. A request starting with anything else is neither a read
     * nor a write, and Streamer routes it through the balancing strategy like a read.
     */
    private static boolean isHttpRead(ByteBuf theBuf) {
        final byte magic1 = theBuf.getByte(0);
        final byte magic2 = theBuf.getByte(1);
        return  magic1 == 'G' && magic2 == 'E' || // GET
                magic1 == 'H' && magic2 == 'E' || // HEAD
                magic1 == 'O' && magic2 == 'P' || // OPTIONS
                magic1 == 'T' && magic2 == 'R' || // TRACE
                magic1 == 'C' && magic2 == 'O';   // CONNECT
    }
}

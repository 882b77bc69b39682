/*
 * Classifies the first bytes a client sends and routes the connection accordingly. decode() waits
 * for three bytes, then tags the channel as SNARL or HTTP with a request type, adds a Streamer and
 * passes all buffered bytes on to it. A PING instead gets a PONG or ERROR reply and the connection
 * is closed. In both cases the sniffer removes itself, and Pipe puts a new one back once a backend
 * response has been relayed.
 */
package com.selrobex.drasator.pack.replication.proxy;

import com.selrobex.common.protocols.rpc.RPCConsts;
import com.selrobex.common.protocols.server.rpc.ProtocolHandler;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.google.common.base.Charsets;
import com.google.common.base.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.local.LocalAddress;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.AttributeKey;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ReadWriteSniffer extends ByteToMessageDecoder {

    static final AttributeKey<String> HTTP = AttributeKey.valueOf("HTTP");

    static final AttributeKey<String> SNARL = AttributeKey.valueOf("SNARL");

    /**
     * ASCII replies written by handlePing; PING is the prefix that isPing matches.
     */
    private static final byte[] PONG = "PONG".getBytes(Charsets.US_ASCII);
    private static final byte[] PING = "PING".getBytes(Charsets.US_ASCII);
    private static final byte[] ERR = "ERROR".getBytes(Charsets.US_ASCII);

    private static final Logger LOGGER = LoggerFactory.getLogger(ReadWriteSniffer.class);

    private final ClusterState mClusterState;

    private final Supplier<ProtocolHandler> mProtocolHandler;

    private final LocalAddress mBackendAddress;

    ReadWriteSniffer(final ClusterState theClusterState, final Supplier<ProtocolHandler> theProtocolHandler, final LocalAddress theBackendAddress) {
        mClusterState = theClusterState;
        mProtocolHandler = theProtocolHandler;
        mBackendAddress = theBackendAddress;
    }

    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
        // Asks for the first read so that decode sees the client's opening bytes.
        ctx.channel().read();
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext theCtx, final Throwable theCause) throws Exception {
        // Only IOExceptions whose message contains "reset by peer" are silenced; in no case is
        // anything rethrown or closed here.
        if (!(theCause instanceof IOException) || theCause.getMessage() == null || !theCause.getMessage().contains("reset by peer")) {
            LOGGER.warn("exception caught in sniffer", theCause);
        }
    }

    @Override
    protected void decode(final ChannelHandlerContext theContext, final ByteBuf theInput, final List<Object> theOutput) throws Exception {

        // A buffer shorter than the three bytes inspected below waits for more data.
        if (theInput.readableBytes() < 3) {
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            if (theInput.readableBytes() >= 3) {
                LOGGER.debug("decoded first bytes: {}", charOrHex(theInput.getByte(0), theInput.getByte(1), theInput.getByte(2)));
            }
        }

        // Examples: "POST /" and '$', 0x07, 'W' are writes; "GET /" is an HTTP read; '$' followed
        // by any other second byte is SNARL but never a write.
        final boolean isWrite = (isSnarlAndCurrent(theInput) && isSnarlWrite(theInput)) || isHttpWrite(theInput);
        final boolean isSNARL = theInput.getByte(0) == '$';
        // Anything that does not start with PING counts as protocol traffic, so unknown bytes are
        // tagged as HTTP reads. With only three bytes buffered isPing fails, so "PIN" also goes
        // the protocol way.
        final boolean isPing = !isSNARL && !isWrite && !isHttpRead(theInput) && isPing(theInput);
        final boolean isProtocol = isSNARL || !isPing;

        if (isProtocol) {
            handleProtocol(theContext, theInput, theOutput, isSNARL, isWrite);
        }
        else {
            handlePing(theContext, theInput);
        }
    }

    private void handleProtocol(final ChannelHandlerContext theCtx, final ByteBuf theInput, final List<Object> theOutput, final boolean theIsSnarl, final boolean theIsWrite) {
        if (theIsSnarl) {
            // For SNARL the request type is the third byte as sent; HTTP gets 'W' or 'R' from the
            // method check.
            theCtx.pipeline().channel().attr(SNARL).set(SNARL.name());
            theCtx.pipeline().channel().attr(RPCConsts.REQUEST_TYPE_ATTR).set(theInput.getByte(2));
        }
        else {
            theCtx.pipeline().channel().attr(HTTP).set(HTTP.name());
            theCtx.pipeline().channel().attr(RPCConsts.REQUEST_TYPE_ATTR).set(theIsWrite ? (byte) 'W' : (byte) 'R');
        }

        final Streamer aStreamer = new Streamer(mClusterState, mProtocolHandler, mBackendAddress);
        theCtx.pipeline().addLast(aStreamer);
        // Makes sure the Streamer sees channelInactive when the client channel closes.
        theCtx.channel().closeFuture().addListener(theFuture -> aStreamer.channelInactive(theCtx));

        // readBytes copies all readable bytes into a new buffer and advances the reader index, so
        // nothing is left for this decoder; later data goes to the handlers after it.
        theOutput.add(theInput.readBytes(theInput.readableBytes()));
        theCtx.pipeline().remove(this);
    }

    private void handlePing(final ChannelHandlerContext theCtx, final ByteBuf theInput) {
        theInput.skipBytes(theInput.readableBytes());
        // PONG only if a cluster state exists and is not suspended, otherwise ERROR;
        // ChannelFutureListener.CLOSE closes the connection once the reply is written.
        theCtx.writeAndFlush(Unpooled.copiedBuffer(mClusterState != null && !mClusterState.isSuspended() ? PONG : ERR)).addListener(ChannelFutureListener.CLOSE);
        theCtx.pipeline().remove(this);
    }

    private static boolean isSnarlAndCurrent(ByteBuf theInput) {
        // True only for '$' followed by the byte 0x07.
        return theInput.getByte(0) == '$' && theInput.getByte(1) == 0x07;
    }

    private static boolean isSnarlWrite(final ByteBuf theBuf) {
        final byte aType = theBuf.getByte(2);
        return aType == 'W';
    }

    private static boolean isHttpWrite(final ByteBuf theBuf) {
        final byte magic1 = theBuf.getByte(0);
        final byte magic2 = theBuf.getByte(1);
        // Only two letters are checked: PO, PU, DE and PA match POST, PUT, DELETE and PATCH, so
        // any input starting with these pairs counts as a write.
        return ((magic1 == 'P' && magic2 == 'O')
                || (magic1 == 'P' && magic2 == 'U')
                || (magic1 == 'D' && magic2 == 'E')
                || (magic1 == 'P' && magic2 == 'A'))
                ;
    }

    private static boolean isHttpRead(final ByteBuf theBuf) {
        final byte magic1 = theBuf.getByte(0);
        final byte magic2 = theBuf.getByte(1);
        // GE, HE, OP, TR and CO match GET, HEAD, OPTIONS, TRACE and CONNECT by prefix; this keeps
        // such input from being taken for a ping.
        return ((magic1 == 'G' && magic2 == 'E')
                || (magic1 == 'H' && magic2 == 'E')
                || (magic1 == 'O' && magic2 == 'P')
                || (magic1 == 'T' && magic2 == 'R')
                || (magic1 == 'C' && magic2 == 'O'))
                ;
    }

    private static boolean isPing(final ByteBuf theBuf) {
        if (theBuf.readableBytes() < PING.length) {
            return false;
        }

        for (int i = 0; i < PING.length; i++) {
            if (theBuf.getByte(i) != PING[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Renders bytes for debug logs, e.g. '$', 0x07, 'W' becomes "[$, 0x07, W]".
     */
    private static String charOrHex(final byte... theBytes) {
        final StringBuilder aBuf = new StringBuilder();
        boolean aIsEmpty = true;
        aBuf.append("[");
        for (final byte aByte : theBytes) {
            final String aStr;
            if (!Character.isISOControl(aByte)) {
                aStr = String.valueOf((char) aByte);
            }
            else {
                aStr = String.format("0x%02X", aByte);
            }
            if (!aIsEmpty) {
                aBuf.append(", ");
            }
            aBuf.append(aStr);
            aIsEmpty = false;
        }
        aBuf.append("]");
        return aBuf.toString();
    }
}

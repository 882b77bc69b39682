/*
 * Relays each client connection to one cluster participant through a sharable Netty handler. The
 * first bytes a client sends are sniffed for either a '$'-prefixed SNARL header or an HTTP method,
 * which marks the request as a write or a read. Writes go to the coordinator and anything else
 * goes to the balancing strategy's pick, over an outbound channel taken from a per-participant
 * queue or newly connected. The nested Pipe handler copies backend replies back to the client and,
 * when a reply batch ends or the backend closes, fires a PoolEntry into the client pipeline so the
 * next request is routed afresh. Both sides read one chunk at a time, each read requested only
 * after the previous write succeeds.
 */
package com.selrobex.drasator.pack.replication.proxy;

import com.selrobex.common.protocols.rpc.RPCConsts;
import com.google.common.collect.MapMaker;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufProcessor;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundPathable;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.WatchedEvent;

@ChannelHandler.Sharable
public class ProxyHandler extends ChannelInboundHandlerAdapter {

    /**
     * Marker attributes set on the client channel, each holding its own key name, so
     * exceptionCaught can answer in the client's protocol; PARTICIPANT is set on the backend Pipe
     * context.
     */
    static final AttributeKey<String> HTTP = AttributeKey.valueOf("HTTP");
    static final AttributeKey<String> SNARL = AttributeKey.valueOf("SNARL");
    static final AttributeKey<Participant> PARTICIPANT = AttributeKey.valueOf("PARTICIPANT");

    private static final Object CONST_SNIFF = new Object();
    /**
     * Set on the backend Pipe context; OUT_CHANNEL is also set on this handler's context to
     * remember the backend serving the current client.
     */
    private static final AttributeKey<Channel> IN_CHANNEL = AttributeKey.valueOf("INCHANNEL");
    private static final AttributeKey<ChannelFuture> OUT_CHANNEL = AttributeKey.valueOf("OUTCHANNEL");
    private static final AttributeKey<Object> SNIFF = AttributeKey.valueOf("SNIFF");

    private final ClusterState mClusterState;

    private final BalancingStrategy mBalancingStrategy;

    /**
     * One queue of outbound connect futures per participant, shared by every client channel this
     * sharable handler serves, hence the concurrent map.
     */
    private final ConcurrentMap<Participant, BlockingQueue<ChannelFuture>> mPools = new MapMaker().makeMap();

    /**
     * Reads the /participants node once and leaves a ZooKeeper watcher on it that calls
     * updateConnectionPools on the next change; the constructor throws if that read fails.
     */
    public ProxyHandler(ClusterState theClusterState, BalancingStrategy theBalancingStrategy, CuratorFramework theFramework) throws Exception {
        this.mClusterState = theClusterState;
        this.mBalancingStrategy = theBalancingStrategy;
        ((BackgroundPathable) theFramework.getData().usingWatcher(new CuratorWatcher() {
            @Override
            public void process(WatchedEvent theWatchedEvent) throws Exception {
                updateConnectionPools();
            }
        })).forPath("/participants");
    }

    private void updateConnectionPools() {
        throw new RuntimeException("NYI");

    }
    /**
     * Queues for the participants known at first activation are created here. getConnection
     * adds a queue for any participant that joins later.
     */
    private void createConnectionPools() {
        // The emptiness check keeps a later channelActive on the shared handler from replacing
        // queues that already exist.
        if (mPools.isEmpty()) {
            for (Participant aParticipant : mClusterState.getParticipants()) {
                mPools.put(aParticipant, new LinkedBlockingDeque<ChannelFuture>());
            }
        }
    }

    /**
     * Returns a pooled future when one is queued; otherwise connects on the client's event loop
     * with the client's channel class, so both channels share one thread and no hand-off is
     * needed.
     */
    private ChannelFuture getConnection(final ChannelHandlerContext theContext, final Participant theParticipant) {
        final BlockingQueue<ChannelFuture> aFutures = mPools.computeIfAbsent(theParticipant, theKey -> new LinkedBlockingDeque<ChannelFuture>());

        final ChannelFuture aFuture = aFutures.poll();
        if (aFuture != null) {
            return aFuture;
        }

        final Channel inboundChannel = theContext.channel();
        final Bootstrap b = new Bootstrap();
        b.group(inboundChannel.eventLoop())
                .channel(theContext.channel().getClass())
                .handler(new Pipe())
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.AUTO_READ, false);
        // AUTO_READ is off, so the backend is read only through the explicit reads in Pipe.
        final ChannelFuture aConnectFuture = b.connect(theParticipant.getHost(), theParticipant.getPort());

        aConnectFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                // On failure the client is closed, since it has no backend to talk to.
                if (future.isSuccess()) {
                    // connection complete start to read first data
                    inboundChannel.read();
                } else {
                    // Close the connection if the connection attempt has failed.
                    inboundChannel.close();
                }
            }
        });
        return aConnectFuture;
    }

    // Pre-encoded SNARL reply carrying the "No Participants" message
    private static final byte[] nope = new byte[] { 10, 4, 8, 0, 16, 0, 16, 9, 24, 9, 32, 1, 50, 19, 10, 15, 78, 111, 32, 80, 97, 114, 116, 105, 99, 105, 112, 97, 110, 116, 115, 16, 0 };

    /**
     * Only Proxy.NoParticipants gets a protocol-specific reply; other causes go to the default
     * handling.
     */
    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable theCause) throws Exception {
        if (theCause == Proxy.NoParticipants) {
            if (ctx.channel().attr(ReadWriteSniffer.SNARL).get() != null) {
                // The SNARL reply is a 3-byte length prefix followed by the payload; the array
                // holds 33 bytes, so the prefix encodes 33.
                final ByteBuf aBuf = Unpooled.buffer();

                aBuf.writeMedium(nope.length);

                aBuf.writeBytes(nope);

                ctx.channel().writeAndFlush(aBuf)
                        .addListener(ChannelFutureListener.CLOSE);

            } else if (ctx.channel().attr(ReadWriteSniffer.HTTP).get() != null) {
                // Content-Length 16 matches the 16 characters of the body.
                ctx.channel().writeAndFlush(Unpooled.wrappedBuffer("HTTP/1.1 404 Not Found\r\nContent-Length: 16\r\n\r\nNo Participants!".getBytes()))
                        .addListener(ChannelFutureListener.CLOSE);
            } else {
                ctx.channel().close();
            }
        } else {
            super.exceptionCaught(ctx, theCause);
        }
    }

    @Override
    public void channelActive(final ChannelHandlerContext theContext) throws Exception {
        // Reads are requested by hand here and after each successful forward, so data moves one
        // chunk at a time.
        createConnectionPools();
        theContext.channel().read();
    }

    @Override
    public void channelRead(final ChannelHandlerContext theContext, final Object msg) throws Exception {
        // Anything other than a ByteBuf is dropped without being forwarded.
        if (!(msg instanceof ByteBuf)) return;
        final ByteBuf aByteBuf = (ByteBuf) msg;
        ChannelFuture aOutbound = theContext.attr(OUT_CHANNEL).get();
        // Routing is decided only for the first message of a request; later messages reuse the
        // stored backend future until a PoolEntry clears it.
        if (aOutbound == null) {
            if (aByteBuf.readableBytes() < 1) {
                return;
            }

            // Example: a buffer starting with "POST" has 'P','O', so isWrite is true and the
            // coordinator is chosen; "GET" sets isRead and the balancing strategy picks. A '$'
            // buffer whose second byte is not 7 is tagged SNARL but is neither read nor write, so
            // it also goes to the balancing strategy.
            final boolean isWrite = (isSnarlAndCurrent(aByteBuf) && isSnarlWrite(aByteBuf) || isHttpWrite(aByteBuf));
            final boolean isRead = (isSnarlAndCurrent(aByteBuf) && isSnarlRead(aByteBuf) || isHttpRead(aByteBuf));
            final boolean isSNARL = aByteBuf.getByte(0) == '$';

            theContext.pipeline().channel().attr(RPCConsts.IS_WRITE_ATTR).set(isWrite);
            theContext.pipeline().channel().attr(RPCConsts.IS_READ_ATTR).set(isRead);
            if (isSNARL) {
                theContext.pipeline().channel().attr(SNARL).set(SNARL.name());
            } else {
                theContext.pipeline().channel().attr(HTTP).set(HTTP.name());
            }

            final Participant aParticipant = isWrite ? mClusterState.getCoordinator() : mBalancingStrategy.next();
            aOutbound = getConnection(theContext, aParticipant);
            // Pipe needs the client channel to relay replies, its own future and participant to
            // build the PoolEntry that detaches it later.
            aOutbound.channel().pipeline().context(Pipe.class).attr(IN_CHANNEL).set(theContext.channel());
            aOutbound.channel().pipeline().context(Pipe.class).attr(OUT_CHANNEL).set(aOutbound);
            aOutbound.channel().pipeline().context(Pipe.class).attr(PARTICIPANT).set(aParticipant);
            theContext.attr(OUT_CHANNEL).set(aOutbound);
        }
        // After the forward succeeds the next client chunk is requested; on failure the backend
        // channel is closed.
        final ChannelFutureListener aListener = new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isSuccess()) {
                    theContext.channel().read();
                } else {
                    future.channel().close();
                }
            }
        };

        // Adding a listener to a connect future that has already completed runs it at once, so
        // pooled and new connections take the same path.
        aOutbound.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                future.channel().writeAndFlush(msg).addListener(aListener);
            }
        });
    }

    /**
     * Sent by Pipe when a backend is finished; clearing OUT_CHANNEL makes the next client message
     * route again, and the backend channel is handed to Utils.closeOnFlush.
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof PoolEntry) {
            ctx.attr(OUT_CHANNEL).remove();
            final PoolEntry aPoolEntry = (PoolEntry) evt;
            final BlockingQueue<ChannelFuture> aQueue = mPools.get(aPoolEntry.mParticipant);
            Utils.closeOnFlush(aPoolEntry.mChannelFuture.channel());
        }
    }


    /**
     * Both SNARL checks read absolute indexes 0 to 2 without checking readableBytes beyond the
     * first byte.
     */
    private static boolean isSnarlAndCurrent(final ByteBuf theInput) {
        return (theInput.getByte(0) == '$' && theInput.getByte(1) == 7);
    }

    /**
     * A third byte of 87 routes the request as a write.
     */
    private static boolean isSnarlWrite(final ByteBuf theBuf) {
        final byte aRWByte = theBuf.getByte(2);

        return aRWByte == 87;
    }

    /**
     * A third byte of 82 routes the request as a read.
     */
    private static boolean isSnarlRead(final ByteBuf theBuf) {
        final byte aRWByte = theBuf.getByte(2);

        return aRWByte == 82;
    }

    /**
     * Two-byte prefixes of POST, PUT, DELETE and PATCH count as writes.
     */
    private static boolean isHttpWrite(final ByteBuf theBuf) {
        final byte magic1 = theBuf.getByte(0);
        final byte magic2 = theBuf.getByte(1);
        return (magic1 == 'P' && magic2 == 'O')
                || (magic1 == 'P' && magic2 == 'U')
                || (magic1 == 'D' && magic2 == 'E')
                || (magic1 == 'P' && magic2 == 'A');
    }

    /**
     * Two-byte prefixes of GET, HEAD, OPTIONS, TRACE and CONNECT count as reads.
     */
    private static boolean isHttpRead(final ByteBuf theBuf) {
        final byte magic1 = theBuf.getByte(0);
        final byte magic2 = theBuf.getByte(1);
        return (magic1 == 'G' && magic2 == 'E')
                || (magic1 == 'H' && magic2 == 'E')
                || (magic1 == 'O' && magic2 == 'P')
                || (magic1 == 'T' && magic2 == 'R')
                || (magic1 == 'C' && magic2 == 'O');
    }


    static final class Pipe extends ChannelInboundHandlerAdapter {

        /**
         * Set to false when a reply chunk arrives and to true once it has been written to the
         * client; a false value at read-complete ends the backend's turn.
         */
        private static final AttributeKey<Boolean> PENDING_READ = AttributeKey.valueOf("PENDING_READ");


        /**
         * Left empty so events fired on the backend pipeline are swallowed here.
         */
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        }

        @Override
        public void channelActive(final ChannelHandlerContext ctx) throws Exception {
            // Make sure we start reading!
            ctx.read();
            // The empty buffer is written but not flushed.
            ctx.write(Unpooled.EMPTY_BUFFER);
        }

        @Override
        public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {

            // Cleared before the forward, so a batch that ends before the write completes is
            // treated as the end of the reply.
            ctx.attr(PENDING_READ).set(false);
            ctx.attr(IN_CHANNEL).get().writeAndFlush(msg).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    if (future.isSuccess()) {
                        ctx.attr(PENDING_READ).set(true);
                        // The next backend chunk is requested only after the client accepted this
                        // one.
                        ctx.channel().read();
                    } else {
                        future.channel().close();
                    }
                }
            });
        }
        /**
         * With a backing array the whole array is converted with the default charset, ignoring
         * reader index and offset; otherwise each readable byte becomes one char.
         */
        private static String str(ByteBuf theMessage) {
            if (theMessage.hasArray()) {
                return new String(theMessage.array());
            }
            final StringBuffer aBuf = new StringBuffer();
            theMessage.forEachByte(new ByteBufProcessor() {
                @Override
                public boolean process(byte value) throws Exception {
                    aBuf.append((char)value);
                    return true;
                }
            });
            return aBuf.toString();
        }

        @Override
        public void channelReadComplete(final ChannelHandlerContext ctx) throws Exception {
            super.channelReadComplete(ctx);
            final Attribute<Boolean> aAttr = ctx.attr(PENDING_READ);
            final Boolean aBoolean = aAttr.get();
            // A null value means no chunk arrived since the last cleanup, so nothing is released.
            if (aBoolean != null && !aBoolean) {
                aAttr.remove();
                if (ctx.attr(PARTICIPANT).get() != null) {
                    // OUT_CHANNEL and PARTICIPANT are read before removal because the PoolEntry
                    // needs both; removing PARTICIPANT stops channelInactive from firing a second
                    // PoolEntry.
                    final ChannelFuture aChannelFuture = ctx.attr(OUT_CHANNEL).get();
                    ctx.attr(ProxyHandler.OUT_CHANNEL).remove();
                    ctx.attr(ProxyHandler.IN_CHANNEL).get().pipeline().fireUserEventTriggered(new PoolEntry(ctx.attr(PARTICIPANT).get(), aChannelFuture));
                    ctx.attr(ProxyHandler.PARTICIPANT).remove();
                }
            }
        }

        @Override
        public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
            super.channelInactive(ctx);
            // Flushing an empty buffer and then closing ends the backend channel after any pending
            // writes.
            ctx.channel().writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
            // Fires only when channelReadComplete has not already released this backend.
            if (ctx.attr(PARTICIPANT).get() != null) {
                ctx.attr(ProxyHandler.IN_CHANNEL).get().pipeline().fireUserEventTriggered(new PoolEntry(ctx.attr(PARTICIPANT).get(), ctx.attr(ProxyHandler.OUT_CHANNEL).get()));
                ctx.attr(ProxyHandler.PARTICIPANT).remove();
            }
        }
    }

    /**
     * Carries a backend's participant and connect future from Pipe to the client's
     * userEventTriggered.
     */
    private static class PoolEntry {
        private final Participant mParticipant;
        private final ChannelFuture mChannelFuture;

        private PoolEntry(Participant theParticipant, ChannelFuture theChannelFuture) {
            mParticipant = theParticipant;
            mChannelFuture = theChannelFuture;
        }
    }
}

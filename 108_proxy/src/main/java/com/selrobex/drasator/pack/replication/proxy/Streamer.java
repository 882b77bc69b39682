/*
 * Forwards a classified client request to a backend participant, while Pipe carries the replies
 * back. Writes connect to the cluster coordinator, and everything else connects to the next node
 * of the balancing strategy. A failed connect is retried, counted by the TRIES attribute on the
 * client channel. outboundChannel holds the latest connect future, and channelRead queues each
 * message on it so nothing is written before a connection completes. NoParticipants errors get a
 * protocol-specific reply, and closing the client also closes the backend.
 */
package com.selrobex.drasator.pack.replication.proxy;

import com.selrobex.common.protocols.rpc.RPCConsts;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

final class Streamer extends ChannelInboundHandlerAdapter {
    /**
     * Counts failed connects per client channel; null means no failure since the last reset.
     */
    public static final AttributeKey<Integer> TRIES = AttributeKey.valueOf("TRIES");
	private final BalancingStrategy mBalancingStrategy;
    private final ClusterState mClusterState;

    Streamer(BalancingStrategy theBalancingStrategy, ClusterState theClusterState) {
	    mBalancingStrategy = theBalancingStrategy;
        mClusterState = theClusterState;
    }

    /**
     * Replaced by every connect call, including retries, so listeners compare against it to detect
     * a newer attempt.
     */
    private volatile ChannelFuture outboundChannel;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);

        // Connects only if channelRead has not already done so.
        if (outboundChannel == null) {
            connect(ctx);
        }
    }

    // yes this only works if the client is expecting a binary response!
    // It will do horrible things in case a text response is provided instead
    private static final byte[] nope = new byte[]{10, 4, 8, 0, 16, 0, 16, 9, 24, 9, 32, 1, 50, 19, 10, 15, 78, 111, 32, 80, 97, 114, 116, 105, 99, 105, 112, 97, 110, 116, 115, 16, 0};

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable theCause) throws Exception {
        // Compared by identity with the shared Proxy.NoParticipants instance; any other cause goes
        // to the next handler.
        if (theCause == Proxy.NoParticipants) {
            if (ctx.channel().attr(ReadWriteSniffer.SNARL).get() != null) {
                ByteBuf aBuf = Unpooled.buffer();
                // The SNARL reply is a 3-byte length prefix followed by the fixed payload, and the
                // channel is closed after it is sent.
                aBuf.writeMedium(nope.length);
                aBuf.writeBytes(nope);
                ctx.channel().writeAndFlush(aBuf).addListener(ChannelFutureListener.CLOSE);
            }
            else if (ctx.channel().attr(ReadWriteSniffer.HTTP).get() != null) {
                // Content-Length 16 matches the 16-byte body "No Participants!", so change both
                // together.
                ctx.channel().writeAndFlush(Unpooled.wrappedBuffer("HTTP/1.1 404 Not Found\r\nContent-Length: 16\r\n\r\nNo Participants!".getBytes()))
                        .addListener(ChannelFutureListener.CLOSE);

            }
            else {
                // With neither marker set, the channel is just closed.
                ctx.channel().close();
            }
        }
        else {
            super.exceptionCaught(ctx, theCause);
        }
    }

    private void connect(final ChannelHandlerContext ctx) throws Exception {
        // Needs IS_WRITE_ATTR already set by ReadWriteSniffer. A write goes to the coordinator and
        // anything else to the balancing strategy, so a retried read may land on a different node.
        final boolean isWrite = ctx.pipeline().channel().attr(RPCConsts.IS_WRITE_ATTR).get();
        final Participant aParticipant = isWrite ? mClusterState.getCoordinator() : mBalancingStrategy.next();

        final Channel inboundChannel = ctx.channel();
        // Connect to backend
        Bootstrap b = new Bootstrap();
        // The backend channel runs on the client's event loop and uses the same channel class.
        // Pipe relays its replies, and with AUTO_READ off Pipe pulls one read at a time.
        b.group(inboundChannel.eventLoop())
        .channel(ctx.channel().getClass())
        .handler(new Pipe(inboundChannel, mBalancingStrategy, mClusterState))
        .option(ChannelOption.TCP_NODELAY, true)
        .option(ChannelOption.AUTO_READ, false);

        ChannelFuture f = b.connect(aParticipant.getHost(), aParticipant.getPort());
        outboundChannel = f;
                    f.addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture future) throws Exception {
                            if (future.isSuccess()) {
                                // More client data is requested only now that the backend is
                                // connected, and the retry counter is cleared.
                                inboundChannel.read();
                                resetRetries(inboundChannel);
                            }
                            else {
                                // Example with 3 participants: across failures the counter goes
                                // null, 0, 1, 2, 3, so 5 connects are tried before the client
                                // channel is closed.
                                if (canRetry(inboundChannel)) {
                                    incrementRetry(inboundChannel);
                                    connect(ctx);
                                }
                                else {
                                    resetRetries(inboundChannel);
                                    inboundChannel.close();
                                }
                            }
                        }
                    });

        // Off the event loop, the caller blocks until the connect completes. On the event loop,
        // waiting would block the very loop that completes the connect.
        if (!ctx.executor().inEventLoop()) {
            f.await();
        }
    }

    private boolean canRetry(AttributeMap theMap) {
        final Attribute<Integer> aAttr = theMap.attr(TRIES);
        final Integer aCount = aAttr.get();
        // The limit follows the current participant count, which is read again on each check.
        return aCount == null || aCount < mClusterState.getParticipants().size();
    }

    private void incrementRetry(AttributeMap theMap) {
        final Attribute<Integer> aAttr = theMap.attr(TRIES);
        final Integer aCount = aAttr.get();
        if (aCount == null) {
            // The first failure stores 0, and each later failure adds 1.
            aAttr.set(0);
        }
        else {
            aAttr.set(aCount + 1);
        }
    }
    
    private void resetRetries(AttributeMap theMap) {
        // Clearing the count lets the next connect sequence start fresh.
        theMap.attr(TRIES).set(null);
    }

    @Override
	public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
        // After a backend write succeeds, the next client read is requested; if the write fails,
        // the backend channel is closed.
        final ChannelFutureListener aListener = new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isSuccess()) {
                    ctx.channel().read();
                }
                else {
                    future.channel().close();
                }
            }
        };

        // Connects here when channelActive did not run or did not connect.
        if (outboundChannel == null) {
            connect(ctx);
        }

        outboundChannel.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isSuccess()) {
                    future.channel().writeAndFlush(msg).addListener(aListener);
                }
                else if (outboundChannel != future) {
                    // A retry replaces outboundChannel, so after a failed future the write is
                    // chained on the latest one, again and again while retries keep failing.
                    outboundChannel.addListener(this);
                }
                else {
                    // The connect failed and no newer attempt exists, so the write is still
                    // issued, and aListener closes the backend channel if that write fails.
                    future.channel().writeAndFlush(msg).addListener(aListener);
                }
            }
        });
	}

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        if (outboundChannel != null) {
            // The client is gone, so the backend is flushed and closed if it is still active.
            Utils.closeOnFlush(outboundChannel.channel());
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        super.channelUnregistered(ctx);
        // The same cleanup runs when the channel is unregistered.
        if (outboundChannel != null) {
            Utils.closeOnFlush(outboundChannel.channel());
        }
    }
}

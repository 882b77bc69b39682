/*
 * Forwards a classified client connection to one backend node. Writes go to the cluster
 * coordinator and other requests go to the balancing strategy's next participant. A failed connect
 * is retried and counted in the TRIES attribute of the client channel. Each client message waits
 * on the current connection future, and the client is read again only after that message is
 * flushed, which holds the client to the backend's pace.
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
import io.netty.util.ReferenceCountUtil;

final class Streamer extends ChannelInboundHandlerAdapter {
	/**
	 * Kept on the client channel, so the count survives the successive connect calls for one
	 * connection. Null means no retry has happened yet.
	 */
	public static final AttributeKey<Integer> TRIES = AttributeKey.valueOf("TRIES");

	private final BalancingStrategy mBalancingStrategy;

	private final ClusterState mClusterState;

	private volatile ChannelFuture outboundChannel;

	Streamer(BalancingStrategy theBalancingStrategy, ClusterState theClusterState) {
		mBalancingStrategy = theBalancingStrategy;
		mClusterState = theClusterState;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);

		if (outboundChannel == null) {
			connect(ctx);
		}
	}

	// the no participants response as a byte array
	private static final byte[] nope = {10, 4, 8, 0, 16, 0, 16, 9, 24, 9, 32, 1, 50, 19, 10, 15, 78, 111, 32, 80, 97, 114, 116, 105, 99, 105, 112, 97, 110, 116, 115, 16, 0};
	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable theCause) throws
                                                                                                                             Exception {
		// Compared by identity with the shared instance, so only that exact object gets the
		// protocol-specific reply.
		if (theCause == Proxy.NoParticipants) {
			if (ctx.channel().attr(ReadWriteSniffer.SNARL).get() != null) {
				ByteBuf aBuf = Unpooled.buffer();
				// The SNARL reply is the fixed byte array preceded by its length as a three-byte
				// big-endian integer.
				aBuf.writeMedium(nope.length);
				aBuf.writeBytes(nope);
				// if snarl then try and do something nice
				ctx.channel()
						.writeAndFlush(aBuf)
						.addListener(ChannelFutureListener.CLOSE);
			}
			else if (ctx.channel().attr(ReadWriteSniffer.HTTP).get() != null) {
				// The body "No Participants!" is 16 bytes, matching the Content-Length header, and
				// the channel closes once the reply is flushed.
				ctx.channel().writeAndFlush(Unpooled.wrappedBuffer("HTTP/1.1 404 Not Found\r\nContent-Length: 16\r\n\r\nNo Participants!".getBytes())).addListener(ChannelFutureListener.CLOSE);
			}
			else {
				ctx.channel().close();
			}
		}
		else {
			super.exceptionCaught(ctx, theCause);
		}
	}

	private void connect(final ChannelHandlerContext ctx) throws Exception {
		final boolean isWrite = ctx.pipeline().channel().attr(RPCConsts.IS_WRITE_ATTR).get();

		final Participant aParticipant = isWrite ? mClusterState.getCoordinator() : mBalancingStrategy.next();

		final Channel inboundChannel = ctx.channel();
		Bootstrap b = new Bootstrap();
		// Reuses the client channel's event loop and channel class, so both sides of the proxy run
		// on one thread, and reading from the backend also starts switched off.
		b.group(inboundChannel.eventLoop())
				.channel(ctx.channel().getClass())
				.handler(new Pipe(inboundChannel, mBalancingStrategy, mClusterState))
				.option(ChannelOption.TCP_NODELAY, true)
				.option(ChannelOption.AUTO_READ, false);

		ChannelFuture f = b.connect(aParticipant.getHost(), aParticipant.getPort());

		// Stored before the listener is added, so a message arriving while this attempt is pending
		// waits on it. Each retry replaces it.
		outboundChannel = f;

		f.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(final ChannelFuture future) throws Exception {
				if (future.isSuccess()) {
					// connection complete start to read first data
					inboundChannel.read();
					resetRetries(inboundChannel);
				}
				else {
					// Each retry asks again for a participant. With three participants the counter
					// goes null, 0, 1, 2, 3, which gives the client five attempts before it is
					// closed.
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
		// outside the event loop, wait until the connection attempt is done
		if (!ctx.executor().inEventLoop()) {
			f.await();
		}
	}

	private boolean canRetry(final AttributeMap theMap) {
		Attribute<Integer> aAttr = theMap.attr(TRIES);
		Integer aCount = aAttr.get();

		return aCount == null || aCount < mClusterState.getParticipants().size();
	}

	private void incrementRetry(final AttributeMap theMap) {
		Attribute<Integer> aAttr = theMap.attr(TRIES);
		Integer aCount = aAttr.get();

		if (aCount == null) {
			aAttr.set(0);
		}
		else {
			aAttr.set(aCount + 1);
		}
	}

	private void resetRetries(final AttributeMap theMap) {
		// Cleared both on success and on giving up, so a later connect on the same channel starts
		// counting again from the start.
		theMap.<Integer>attr(TRIES).set(null);
	}

	@Override
	public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
		final ChannelFutureListener aListener = new ChannelFutureListener() {
			@Override
			public void operationComplete(final ChannelFuture future) throws Exception {
				if (future.isSuccess()) {
					// was able to flush out request message to the server, read more
					ctx.channel().read();
				}
				else {
					future.channel().close();
				}
			}
		};

		if (outboundChannel == null) {
			connect(ctx);
		}

		outboundChannel.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(final ChannelFuture future) throws Exception {
				if (future.isSuccess()) {
					// Once the write is flushed, aListener asks the client for more data, or
					// closes the backend channel if the write failed.
					future.channel().writeAndFlush(msg).addListener(aListener);
				}
				else if (outboundChannel != future) {
					// connection failed; wait on the current retried connection
					outboundChannel.addListener(this);
				}
				else {
					// The latest attempt has failed, so this message will never be sent and its
					// buffer is released here.
					ReferenceCountUtil.release(msg);
				}
			}
		});
	}
}

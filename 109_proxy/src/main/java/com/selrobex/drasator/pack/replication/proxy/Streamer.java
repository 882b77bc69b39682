/*
 * Proxies each client connection to a backend and relays the traffic. Writes (request type 'W') on
 * a node that is not the coordinator go to the coordinator's address over a socket connection;
 * everything else goes to the local in-VM backend address. The outbound connection is opened
 * lazily, on activation or on the first read, and a Pipe handler on that connection carries
 * replies back to the client. Client reads are requested one at a time, after each successful
 * connect or forward. While the cluster is suspended, connect throws a shared exception, and
 * exceptionCaught turns it into a protocol-specific error reply before closing.
 */
package com.selrobex.drasator.pack.replication.proxy;

import com.selrobex.common.protocols.rpc.RPCConsts;
import com.selrobex.common.protocols.server.rpc.ProtocolHandler;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.Participant;
import com.google.common.base.Charsets;
import com.google.common.base.Supplier;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.util.AttributeKey;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Streamer extends ChannelInboundHandlerAdapter {

	private static final Logger LOGGER = LoggerFactory.getLogger(Streamer.class);
	/**
	 * Reply for clients flagged as SNARL; exceptionCaught writes a 3-byte length ahead of it, so
	 * for these 37 bytes the prefix is 0x00 0x00 0x25.
	 */
	private static final byte[] SNARL_RESPONSE = new byte[] {10, 4, 8, 0, 16, 0, 16, 9, 24, 9, 32, 1, 50, 23, 10, 19, 83, 101, 114, 118, 101, 114, 32, 105, 115, 32, 115, 117, 115, 112, 101, 110, 100, 101, 100, 16, 0};
	/**
	 * Filled by the static block; Content-Length is the UTF-8 byte count of the 19-character body,
	 * so the header reads 19.
	 */
	private static final byte [] HTTP_RESPONSE;
	/**
	 * Attributes on the client channel holding the outbound connect future; only REMOTE is read
	 * back, by canReuse.
	 */
	private static final AttributeKey<ChannelFuture> REMOTE = AttributeKey.valueOf("REMOTE");
	private static final AttributeKey<ChannelFuture> LOCAL = AttributeKey.valueOf("LOCAL");

	static {
		String aSuspended = "Server is suspended";
		String aMessage = String.format("HTTP/1.1 503 %s\nContent-Length: %d\n\n%s", aSuspended, aSuspended.getBytes(Charsets.UTF_8).length, aSuspended);
		HTTP_RESPONSE = aMessage.getBytes(Charsets.UTF_8);
	}

	/**
	 * A single shared instance; fillInStackTrace and initCause return this, so it carries no stack
	 * and exceptionCaught can match it by identity.
	 */
	private static Exception SUSPENDED = new RuntimeException() {
		public String getMessage() { return "ZooKeeper ensemble can't be reached. Drasator node is suspended"; }
		public String toString() { return "Suspended"; }
		public synchronized Throwable initCause(Throwable cause) { return this; };
		public synchronized Throwable fillInStackTrace() { return this; };
	};

	private final ClusterState mClusterState;
	/**
	 * Volatile because it is written by connect and canReuse and read inside future listeners.
	 */
	private volatile ChannelFuture mToServerChannel;
	private final Supplier<ProtocolHandler> mProtocolHandler;
	private final LocalAddress mBackendAddress;

	Streamer(ClusterState theClusterState, Supplier<ProtocolHandler> theProtocolHandler, LocalAddress theBackendAddress) {
		mClusterState = theClusterState;
		mProtocolHandler = theProtocolHandler;
		mBackendAddress = theBackendAddress;
	}

	@Override
	public void channelActive(ChannelHandlerContext theContext) throws Exception {
		super.channelActive(theContext);
		// channelRead also connects when this is still null, so whichever runs first opens the
		// connection.
		if (mToServerChannel == null) {
			connect(theContext);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext theCtx, Throwable theCause) throws Exception {
		LOGGER.error("exception in streamer", theCause);
		// The identity check works only because connect always throws this same instance.
		if (theCause == SUSPENDED) {
			// SNARL and HTTP clients need different responses
			if (theCtx.channel().attr(ReadWriteSniffer.SNARL).get() != null) {
				ByteBuf aBuf = Unpooled.buffer();
				aBuf.writeMedium(SNARL_RESPONSE.length);
				aBuf.writeBytes(SNARL_RESPONSE);
				theCtx.channel().writeAndFlush(aBuf).addListener(ChannelFutureListener.CLOSE);
			}
			else if (theCtx.channel().attr(ReadWriteSniffer.HTTP).get() != null) {
				theCtx.channel().writeAndFlush(Unpooled.wrappedBuffer(HTTP_RESPONSE)).addListener(ChannelFutureListener.CLOSE);
			}
			else {
				theCtx.channel().close();
			}
		}
		else {
			theCtx.channel().close();
		}
		// Closes the backend or coordinator side as well, so neither end of the proxy stays open.
		if (mToServerChannel != null) {
			mToServerChannel.channel().close();
		}
	}

	private void connect(final ChannelHandlerContext theContext) throws Exception {
		// Set by an earlier handler; a null type counts as a non-write and is routed locally.
		Byte aType = (Byte) theContext.pipeline().channel().attr(RPCConsts.REQUEST_TYPE_ATTR).get();
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("request type {}", aType != null ? (char)aType.byteValue() : null);
		}
		final Channel aFromClientChannel = theContext.channel();

		// Checked before any connection is made; Netty routes the thrown exception to
		// exceptionCaught.
		if (mClusterState.isSuspended()) {
			throw SUSPENDED;
		}

		final boolean isWrite = aType != null && aType == 'W';
		// A write on the coordinator itself stays local; only writes on other nodes are forwarded.
		final boolean aIsRemote = isWrite && !mClusterState.isCoordinator();

		// canReuse also assigns mToServerChannel from the REMOTE attribute as a side effect.
		if (canReuse(aIsRemote, theContext)) {
			LOGGER.debug("Reused channel {}", mToServerChannel.channel());
			return; // reuse is an option
		}

		final Bootstrap aBootstrap = new Bootstrap();

		// Runs on the client's event loop, so listeners execute on its thread; the remote case
		// reuses the client's channel class, the local case uses LocalChannel.
		aBootstrap
				.group(aFromClientChannel.eventLoop())
				.channel(aIsRemote ? theContext.channel().getClass() : LocalChannel.class)
				.handler(new Pipe(aFromClientChannel, mClusterState, mProtocolHandler, mBackendAddress))
				.option(ChannelOption.AUTO_READ, false);

		final ChannelFuture aChannelFuture;

		if (aIsRemote) {
			final Participant aCoordinator = mClusterState.getCoordinatorAsParticipant();

			aBootstrap
					.option(ChannelOption.TCP_NODELAY, true)
					.option(ChannelOption.SO_KEEPALIVE, true);

			// The scheme is only there so URI can split the participant address into host and
			// port.
			final URI aUri = new URI("dummyproto://" + aCoordinator.getAddress());
			LOGGER.debug("connecting to {} - isWrite: {}}", aUri, isWrite);
			aChannelFuture = aBootstrap.connect(aUri.getHost(), aUri.getPort());
		}
		else {
			LOGGER.debug("connecting to {} - isWrite: {}", mBackendAddress, isWrite);
			aChannelFuture = aBootstrap.connect(mBackendAddress);
		}

		// Assigned before the listener is added so the listener and channelRead see this future.
		mToServerChannel = aChannelFuture;

		mToServerChannel.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture theFuture) throws Exception {
				if (theFuture.isSuccess()) {
					LOGGER.trace("connected successfully {}", mToServerChannel.channel());
					// The first client read is requested only once the outbound side exists, so
					// nothing arrives before it can be forwarded.
					aFromClientChannel.read();
				}
				else {
					LOGGER.warn("connection attempt failed", theFuture.cause());
					aFromClientChannel.close();
				}
			}
		});

		// Awaiting on the event loop itself would block Netty, so only callers on other threads
		// wait for the connect.
		if (!theContext.executor().inEventLoop()) { // ensure forked messages enter the pipeline after connection
			mToServerChannel.await();
		}

		// canReuse reads this back on later writes and reuses the connection while it stays open.
		if (aIsRemote) { // ensure writes go to the current coordinator
			theContext.channel().attr(REMOTE).set(mToServerChannel);
		}
		else {
			theContext.channel().attr(LOCAL).set(mToServerChannel); // store for no reason - atm
		}
	}

	/**
	 * True only for a remote write whose stored future has an open channel; otherwise connect
	 * overwrites the field.
	 */
	private boolean canReuse(boolean theIsRemote, ChannelHandlerContext theContext) {
		return theIsRemote
				&&
				(mToServerChannel = theContext.channel().attr(REMOTE).get()) != null
				&&
				mToServerChannel.channel().isOpen();
	}


	@Override
	public void channelRead(final ChannelHandlerContext theContext, final Object theMessage) throws Exception {
		LOGGER.trace("channel read {} {}", this.hashCode(), theContext.channel());
		// The write future's channel is the outbound one, so a failed forward closes that side;
		// success requests the next client read.
		final ChannelFutureListener aListener = theFuture -> {
			if (theFuture.isSuccess()) {
				theContext.channel().read();
			}
			else {
				theFuture.channel().close();
			}
		};

		if (mToServerChannel == null) {
			connect(theContext);
		}

		// If the connect already finished, Netty runs this listener immediately.
		mToServerChannel.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture theFuture) throws Exception {
				if (theFuture.isSuccess()) {
					theFuture.channel().writeAndFlush(theMessage).addListener(aListener);
				}
				else {
					mToServerChannel.addListener(new ChannelFutureListener() { // consider doing this in connect
						@Override
						public void operationComplete(ChannelFuture theFuture) throws Exception {
							theFuture.channel().writeAndFlush(theMessage).addListener(aListener);
						}
					});
				}
			}
		});
	}

	@Override
	public void channelInactive(ChannelHandlerContext theContext) throws Exception {
		LOGGER.trace("channel inactive {}", theContext.channel());
		// Drops the stored futures so no later lookup finds a dead connection.
		theContext.channel().attr(REMOTE).remove();
		theContext.channel().attr(LOCAL).remove();
		// Flushes anything queued to the client before closing it.
		theContext.channel().writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		if (mToServerChannel != null) {
			Utils.closeOnFlush(mToServerChannel.channel());
		}
	}

	@Override
	public void channelUnregistered(ChannelHandlerContext theContext) throws Exception {
		// Closes the outbound side again on unregister; closeOnFlush does nothing if it is already
		// inactive.
		super.channelUnregistered(theContext);
		if (mToServerChannel != null) {
			Utils.closeOnFlush(mToServerChannel.channel());
		}
	}
}

package com.selrobex.common.protocols.server.rpc;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.net.ssl.SSLContextFactory;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerException;
import com.selrobex.common.protocols.server.ServerOptions;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.google.inject.name.Named;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollChannelOption;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.ChannelGroupFuture;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalEventLoopGroup;
import io.netty.channel.local.LocalServerChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty server. Each TCP connection gets a ProtocolHandler that picks the protocol; local
 * connections go straight to ServerHandler.
 */
public class RPCServer implements Server {

	/**
	 * The logger
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(RPCServer.class);

	/**
	 * Channel group to track channels which are created, any that disconnect will be automatically removed
	 */
	private final ChannelGroup mChannelGroup;

	/**
	 * Whether or not the server is running
	 */
	private boolean mRunning = false;

	/**
	 * The address to listen on, may be a {@link LocalAddress} for in-process connections
	 */
	protected final SocketAddress mSocketAddress;

	/**
	 * The options specified for the server
	 */
	protected final Options mOptions;

	/**
	 * The bossGroup is used for managing new connections
	 */
	private EventLoopGroup bossGroup;

	/**
	 * The workerGroup handles the message processing, etc
	 */
	private EventLoopGroup workerGroup;

	/**
	 * The shutdown hook, registered on the first start only
	 */
	private Thread mShutdownHook;

	/**
	 * References the set of protocols which are available to this server.
	 */
	protected final Set<Protocol> mProtocols;

	/**
	 * Handles incoming messages
	 */
	private final ServerHandler mServerHandler;

	/**
	 * True if epoll should be used as the default if available, otherwise NIO
	 */
	private static final boolean EPOLL_ENABLED = SystemUtil.getPropertyAsBoolean("epoll.enabled", false);

	/**
	 * Creates a new {@link RPCServer}
	 *
	 * @param theServerFunctions the collection of server functions available
	 * @param theChannelGroup    the group of channels available to the server
	 */
	@AssistedInject
	public RPCServer(final OptionalConstructorParam<Set<ServerFunction>> theServerFunctions,
	                 final Set<Protocol> theProtocols,
	                 @Named("Server-Channel-Group") final ChannelGroup theChannelGroup,
	                 final org.apache.shiro.mgt.SecurityManager theSecurityManager,
	                 @Assisted final SocketAddress theSocketAddress,
	                 @Assisted final Options theOptions) {
		Preconditions.checkArgument(!theProtocols.isEmpty(), "There must be at least one (1) protocol installed in the server.");

		// If no functions are bound, this is an empty set; the server still starts but logs a
		// warning.
		Set<ServerFunction> aFunctions = theServerFunctions.or(Collections.<ServerFunction>emptySet());

		if (aFunctions.isEmpty()) {
			LOGGER.warn("There are no functions installed in the RPC server, it will be unable to handle incoming requests");
		}

		mSocketAddress = theSocketAddress;
		mChannelGroup = theChannelGroup;
		mProtocols = theProtocols;
		mOptions = theOptions;

		// This single instance is added to every local channel's pipeline.
		mServerHandler = new ServerHandler(theSecurityManager, aFunctions);
		mServerHandler.setChannelGroup(mChannelGroup);
	}

	/**
	 * Creates and returns a new event loop group
	 *
	 * @param theNameFormat the name format of the threads
	 * @return the group
	 */
	private EventLoopGroup createEventLoopGroup(final String theNameFormat) {
		// Zero lets Netty choose its default thread count.
		final int numThreads = 0;

		final ThreadFactory aThreadFactory = new ThreadFactoryBuilder().setNameFormat(theNameFormat).build();

		return canUseEPoll() ? new EpollEventLoopGroup(numThreads, aThreadFactory)
		                     : new NioEventLoopGroup(numThreads, aThreadFactory);
	}

	@Override
	public SocketAddress address() {
		return mSocketAddress;
	}

	/**
	 * Starts the server. If SSL is enabled, it first checks that an SSL context can be created. This does not wait for
	 * the effects of starting the server, so if you attempt to connect to the server immediately after calling start,
	 * the connection may fail. Attempting to start an already running server has no effect.
	 *
	 * @throws ServerException if the server cannot be started, should be used in conjunction with checking {@link #isRunning()}
	 */
	@Override
	public synchronized Server start() throws ServerException {
		if (isRunning()) {
			return this;
		}

		// Local addresses use the in-process transport, with no SSL check, no epoll and no
		// protocol sniffing.
		final boolean aIsLocal = mSocketAddress instanceof LocalAddress;

		if (!aIsLocal && ServerOptions.isSSLEnabled(mOptions)) {
			try {
				// Built only to fail fast on a bad key store. The context is discarded, and each
				// connection builds its own when needed.
				createSSLContext(mOptions);
			}
			catch (SSLException e) {
				throw new ServerException("Unable to start server; SSL is enabled but a SSL context could not be created"
				                          + (e.getMessage() == null ? "" : ": " + e.getMessage()));
			}
		}

		// Groups are created on each start, after the running and SSL checks, so a failed SSL
		// setup starts no threads.
		bossGroup = aIsLocal ? new LocalEventLoopGroup() : createEventLoopGroup(getClass().getSimpleName() + ".BossGroup-%d");
		workerGroup = aIsLocal ? new LocalEventLoopGroup() : createEventLoopGroup(getClass().getSimpleName() + ".WorkerGroup-%d");

		final boolean canUseEPoll = canUseEPoll();

		final ServerBootstrap aBootstrap = new ServerBootstrap()
			.group(bossGroup, workerGroup)
			.channel(aIsLocal? LocalServerChannel.class : canUseEPoll ? EpollServerSocketChannel.class : NioServerSocketChannel.class)
			.childOption(ChannelOption.SO_KEEPALIVE, true)
			.childOption(ChannelOption.TCP_NODELAY, true);

		// TCP_CORK exists only on the epoll transport, so it is set only when that channel class
		// is used.
		if (canUseEPoll) {
			aBootstrap.option(EpollChannelOption.TCP_CORK, true);
		}

		aBootstrap.childHandler(createPipelineFactory(aIsLocal));

		final Channel aChannel;
		boolean aBound = false;
		try {
			aChannel = aBootstrap.bind(mSocketAddress).sync().channel();
			aBound = true;
		}
		catch (InterruptedException e) {
			throw new ServerException("Failed to bind channel", e);
		}
		finally {
			if (!aBound) {
				bossGroup.shutdownGracefully();
				workerGroup.shutdownGracefully();
			}
		}

		// Adding the listening channel lets stopServer close it together with client connections.
		mChannelGroup.add(aChannel);

		// The hook is registered on the first start only; it only acts if the server is still running.
		if (mShutdownHook == null) {
			mShutdownHook = new Thread(new ShutdownHook(), "Drasator.Server.Shutdown");
			Runtime.getRuntime().addShutdownHook(mShutdownHook);
		}

		mRunning = true;

		return this;
	}

	/**
	 * If Epoll is enabled and we're on a Linux machine
	 * @return true if we can use epoll
	 */
	private static boolean canUseEPoll() {
		// Needs both Linux and the epoll.enabled system property; otherwise NIO is used.
		return SystemUtils.IS_OS_LINUX && EPOLL_ENABLED;
	}

	/**
	 * Creates a new SSLContext, with the appropriate keystore, etc.
	 * @param theOptions the options
	 * @return the new context
	 * @throws SSLException
	 */
	static SSLContext createSSLContext(Options theOptions) throws SSLException {
		// Only key store type, path and password come from the options; the remaining three
		// arguments are null.
		return SSLContextFactory.createSSLContext(theOptions.get(ServerOptions.KEY_STORE_TYPE),
			                                             theOptions.get(ServerOptions.KEY_STORE),
			                                             theOptions.get(ServerOptions.KEY_STORE_PASSWD),
			                                             null,
			                                             null,
			                                             null);

	}

	/**
	 * Stops the server, closing all open connections. Attempting to stop a server which is not running has no effect.
	 */
	@Override
	public synchronized void stop() {
		if (!isRunning()) {
			return;
		}

		LOGGER.info("Stopping Drasator server");

		stopServer();

		LOGGER.info("Drasator server shutdown complete");
	}

	/**
	 * Returns true if the server is running
	 *
	 * @return true if the server is running
	 */
	@Override
	public synchronized boolean isRunning() {
		return mRunning;
	}

	/**
	 * Stops the connected clients and server.
	 */
	private void stopServer() {
		// Cleared first, so isRunning reports false while shutdown is in progress.
		mRunning = false;

		// close all open connections
		final ChannelGroupFuture aFuture = mChannelGroup.close();

		// wait until all connections are closed
		aFuture.awaitUninterruptibly();

		// shut down the boss/worker groups
		bossGroup.shutdownGracefully();
		// Shutdown is not awaited; event loop threads may still be finishing when this returns.
		workerGroup.shutdownGracefully();
	}

	/**
	 * Method to shut down the server and potentially free any other resources
	 */
	protected void shutdown() {
		// Called from the shutdown hook thread; does nothing if stop already ran.
		if (isRunning()) {
			stopServer();
		}
	}

	/**
	 * This is a shutdown hook to ensure that on termination of Drasator that all of the necessary resources are
	 * gracefully teardown.
	 */
	final class ShutdownHook implements Runnable {

		@Override
		public void run() {
			shutdown();
		}
	}

	/**
	 * Called on startup to construct all of the necessary handlers constructed in the pipeline, this must be stateless,
	 * i.e. it should be assumed to be run multiple times, so permanent changes cannot be made without problems
	 * occurring, or, requiring it to be idempotent if modifications are needed
	 */
	protected ChannelInitializer createPipelineFactory(final boolean theLocal) {
		// local channels skip protocol detection and go straight to the server handler
		if (theLocal) {
			return new ChannelInitializer<LocalChannel>() {
				@Override
				public void initChannel(LocalChannel theChannel) throws Exception {
					theChannel.pipeline().addLast(mServerHandler);
				}
			};
		}
		else {
			return new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel theChannel) throws Exception {
					// A new handler for each channel, since it holds per-connection state and
					// removes itself from the pipeline.
					theChannel.pipeline().addFirst("ProtocolHandler", new ProtocolHandler(mProtocols, mOptions));
				}
			};
		}
	}
}

/*
 * Runs a TCP proxy that accepts clients on a local host and port and forwards each connection to a
 * cluster node. The public constructor starts a ZooKeeper client with digest credentials and
 * builds the cluster state and balancing strategy on it. The test constructor instead round-robins
 * over a fixed host list. start binds the Netty server, whose per-connection pipeline comes from
 * NettyInitializer, and shutdown releases it all. The isRunning flag makes a repeated start or
 * shutdown do nothing.
 */
package com.selrobex.drasator.pack.replication.proxy;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.pack.replication.proxy.impl.ClusterStateImpl;
import com.selrobex.drasator.pack.replication.proxy.impl.RoundRobin;
import com.selrobex.drasator.pack.replication.proxy.impl.ZKRoundRobin;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Proxy {
	private static final Logger LOGGER = LoggerFactory.getLogger(Proxy.class);
	/**
	 * One shared instance that Streamer recognises by identity. Its overrides skip stack-trace
	 * capture and ignore any cause, so reusing it costs nothing and it carries no state from one
	 * throw to the next.
	 */
	@VisibleForTesting
	public static RuntimeException NoParticipants = new RuntimeException() {
        @Override
        public Throwable initCause(Throwable cause) {
            return this;
        }

        @Override
        public Throwable fillInStackTrace() {
            return this;
        }

        @Override
        public String toString() {
            return "NoParticipants";
        }
    };

	private final int mPort;

	private final String mHostname;

	private final BalancingStrategy mBalancingStrategy;

	private final ClusterState mClusterState;

	private boolean isRunning;

	private EventLoopGroup mBossGroup;

	private EventLoopGroup mWorkerGroup;

	private Channel mChannel = null;

	private final CuratorFramework mCuratorFramework;

	public Proxy(String theHostame,
				 int thePort,
				 Pair<String, String> theCredentials,
				 String theZKConnectionString)
		throws Exception {

		// The user name and password are joined as "first:second" and encoded with the platform
		// default charset, which is the form the ZooKeeper digest scheme expects.
		final byte[] aCredentials = (theCredentials.first + ":" + theCredentials.second).getBytes();

		// Failed ZooKeeper operations are retried with exponential backoff from a 1000 ms base, at
		// most three times, and every created node gets the ACL from DefaultAclProvider.
		mCuratorFramework = CuratorFrameworkFactory.builder()
				.connectString(theZKConnectionString)
				.retryPolicy(new ExponentialBackoffRetry(1000, 3))
				.aclProvider(new DefaultAclProvider())
				.authorization("digest", aCredentials)
				.build();

		mCuratorFramework.start();

		mClusterState = new ClusterStateImpl(mCuratorFramework);

		mHostname = theHostame;
		mPort = thePort;
		mBalancingStrategy = new ZKRoundRobin(mClusterState, mCuratorFramework);
	}

	@VisibleForTesting
	Proxy(int thePort, String theParticipantList) {
		mClusterState = null;
		mPort = thePort;
		mHostname = "localhost";
		mBalancingStrategy = new RoundRobin(getParticipants(theParticipantList));
		mCuratorFramework = null;
	}

	public void start() throws Exception {
		if (isRunning) {
			return;
		}
		LOGGER.debug("Proxying on port:" + mPort);
		// Each group gets twice the available processor count in threads, for example 16 on an
		// 8-processor machine.
		mBossGroup = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactoryBuilder().setNameFormat("DrasatorProxyBossGroup-%d").build());
		mWorkerGroup = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactoryBuilder().setNameFormat("DrasatorProxyWorkerGroup-%d").build());

		try {
			// Set before binding so that the shutdown in the catch block really releases the
			// groups if the bind fails.
			isRunning = true;

			ServerBootstrap aServerBootstrap = new ServerBootstrap();
			// With AUTO_READ off, nothing is read from a client until a handler calls read(), so
			// the sniffer and the streamer set the pace for each client.
			ServerBootstrap aBootstrap = aServerBootstrap.group(mBossGroup, mWorkerGroup)
					.channel(NioServerSocketChannel.class)
					.childHandler(new NettyInitializer(mBalancingStrategy, mClusterState))
					.childOption(ChannelOption.AUTO_READ, false)
					.childOption(ChannelOption.SO_KEEPALIVE, true);

			// sync blocks until the bind completes and rethrows a bind failure, which the catch
			// block turns into a shutdown.
			final ChannelFuture aFuture = aBootstrap.childOption(ChannelOption.TCP_NODELAY, true).bind(new InetSocketAddress(mHostname, mPort)).sync();

			mChannel = aFuture.channel();
		}
		catch(Exception e) {
			shutdown();
			throw e;
		}

		// Registered only after a successful bind, so that JVM exit also releases the server
		// resources.
		Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHook()));
	}

	public void shutdown() {
		if (isRunning) {
			LOGGER.debug("Shutting down proxy...");
			if (mChannel != null) {
				// Waits for the listening channel to close before stopping the event loops. The
				// graceful shutdown of the groups is started but not awaited.
				ChannelFuture aFuture = mChannel.close();
				aFuture.awaitUninterruptibly();
			}
            mBossGroup.shutdownGracefully();
            mWorkerGroup.shutdownGracefully();
            // the test constructor has no curator client
            if (mCuratorFramework != null) {
                mCuratorFramework.close();
            }

            isRunning = false;
        }
	}

	public String getHostname() {
		return mHostname;
	}

	public int getPort() {
		return mPort;
	}

	/**
	 * Splits on ':' and gives every host the fixed port 5820, so "a:b:c" yields a:5820, b:5820 and
	 * c:5820, and the list cannot carry a port per host. Null or empty input fails the
	 * precondition checks.
	 */
	private static List<Participant> getParticipants(String theParticipantList) {
		Preconditions.checkNotNull(theParticipantList);
		Preconditions.checkArgument(!theParticipantList.isEmpty());

		final List<Participant> aParticipants = Lists.newArrayList();

		for (String aHost : theParticipantList.split(":")) {
			aParticipants.add(new Participant(aHost, 5820));
		}

		return aParticipants;
	}

	public static void main(final String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("Usage: " + Proxy.class.getSimpleName() + " <local port> <cluster id> <cluster token> <zk connection string>");
			return;
		}

		final int aLocalPort = Integer.parseInt(args[0]);

		// The cluster id and token become the ZooKeeper digest user and password.
		final Pair<String, String> aCredentials = Pair.create(args[1], args[2]);
		final String aZKConnectionString = args[3];

		Proxy aProxy = new Proxy("localhost",
								 aLocalPort,
								 aCredentials,
								 aZKConnectionString);

		aProxy.start();
	}

	/**
	 * Grants all permissions to the authenticated identities of the creating session, with the
	 * same ACL for every path.
	 */
	private static class DefaultAclProvider implements ACLProvider {

		@Override
		public List<ACL> getDefaultAcl() {
			return Lists.newArrayList(new ACL(ZooDefs.Perms.ALL, ZooDefs.Ids.AUTH_IDS));
		}

		@Override
		public List<ACL> getAclForPath(final String path) {
			return getDefaultAcl();
		}
	}

	private class ShutdownHook implements Runnable {

		@Override
		public void run() {
			Proxy.this.shutdown();
		}

	}
}

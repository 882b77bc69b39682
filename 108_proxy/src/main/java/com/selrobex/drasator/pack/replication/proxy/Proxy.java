/*
 * Runs the proxy server. The public constructor starts a Curator client to ZooKeeper with digest
 * credentials and builds the cluster state and a ZKRoundRobin from that client. The test
 * constructor instead uses a fixed host list with plain RoundRobin and no cluster state. start
 * binds a Netty server whose child channels are set up by NettyInitializer with AUTO_READ off, so
 * every handler requests its own reads. shutdown closes the server channel, both event loop groups
 * and the Curator client, and it also runs from a JVM shutdown hook.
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

/**
 * <p>A {@link Proxy} accepts requests from a Drasator Cluster client and forwards them
 * to one or more {@link Participant}s in the remote Drasator cluster. The specific
 * {@link Participant} which receives a request is dependent on two factors:</p>
 *
 * <ol>
 * <li>the request type (READ vs WRITE): writes go to the coordinator</li>
 *
 * <li>the policy employed by the {@link BalancingStrategy}</li>
 * </ol>
 */
public final class Proxy {

	private static final Logger LOGGER = LoggerFactory.getLogger(Proxy.class);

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
	/**
	 * Set before the bind, so that shutdown, when called from the failure path in start, still
	 * releases the groups.
	 */
	private boolean isRunning;
	private EventLoopGroup mBossGroup;
	private EventLoopGroup mWorkerGroup;
	private Channel mChannel = null;
    private final CuratorFramework mCuratorFramework;

    public Proxy(String theHostame, int thePort,
                 final Pair<String, String> theCredentials,
                 String theZKConnectionString) throws Exception {
        // The digest auth bytes are "id:token", encoded with the platform default charset. For
        // example, id a and token b give "a:b".
        byte[] aCredentials = (theCredentials.first + ":" + theCredentials.second).getBytes();
        mCuratorFramework = CuratorFrameworkFactory.builder()
                .connectString(theZKConnectionString)
                .retryPolicy(new ExponentialBackoffRetry(1000, 3))
                // Secure this data
                .aclProvider(new DefaultAclProvider())
                .authorization("digest", aCredentials)
                .build();

        // The client is started here, before it is handed to ClusterStateImpl and ZKRoundRobin.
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
		// Hosts come from a colon-separated list, each on port 5820; see getParticipants.
		mBalancingStrategy = new RoundRobin(getParticipants(theParticipantList));
        mCuratorFramework = null;
	}

	/**
	 * Start the proxy
	 *
	 * @throws Exception
	 */
	public void start() throws Exception {
		// Calling start on a running proxy does nothing.
		if (isRunning) {
			return;
		}

		LOGGER.debug("Proxying on port:" + mPort);

		// The boss and worker groups each get twice the processor count in threads, for example 8
		// each on a 4-core machine. Their threads are named with a running index.
		mBossGroup = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactoryBuilder().setNameFormat("DrasatorProxyBossGroup-%d").build());
		mWorkerGroup = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactoryBuilder().setNameFormat("DrasatorProxyWorkerGroup-%d").build());

		try {
			isRunning = true;
			final ServerBootstrap aServerBootstrap = new ServerBootstrap();
			// With AUTO_READ off on accepted channels, ReadWriteSniffer, Streamer and Pipe each
			// call read() when they are ready for more data. sync blocks until the bind completes
			// and throws if the bind fails.
			mChannel = aServerBootstrap.group(mBossGroup, mWorkerGroup)
			                                               .channel(NioServerSocketChannel.class)
			                                               .childHandler(new NettyInitializer(mBalancingStrategy, mClusterState))
			                                               .childOption(ChannelOption.AUTO_READ, false)
			                                               .childOption(ChannelOption.SO_KEEPALIVE, true)
			                                               .childOption(ChannelOption.TCP_NODELAY, true)
			                                               .bind(new InetSocketAddress(mHostname, mPort))
			                                               .sync()
			                                               .channel();
		}
		catch (Exception e) {
			// A failed bind releases the event loop groups and the Curator client before the
			// exception is rethrown.
			shutdown();
			throw e;
		}
		// The hook calls shutdown when the JVM exits. It is registered only after a successful
		// bind.
		Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHook()));
	}

	/**
	 * Shutdown the proxy
	 */
	public void shutdown() {
		if (isRunning) {
			LOGGER.debug("Shutting down proxy...");
			if (mChannel != null) {
				ChannelFuture aFuture = mChannel.close();
				// Waits for the server channel to close before the groups are told to shut down;
				// the shutdownGracefully calls are not awaited.
				aFuture.awaitUninterruptibly();
			}
			mBossGroup.shutdownGracefully();
			mWorkerGroup.shutdownGracefully();
            // Null when the test constructor was used.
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

	private static List<Participant> getParticipants(String theParticipantList) {
		Preconditions.checkNotNull(theParticipantList);
		Preconditions.checkArgument(!theParticipantList.isEmpty());
		List<Participant> aParticipants = Lists.newArrayList();
		// The list is split on ':', so an entry cannot carry its own port. For example, "a:b"
		// gives a:5820 and b:5820.
		for (String aHost : theParticipantList.split(":")) {
			aParticipants.add(new Participant(aHost, 5820));
		}
		return aParticipants;
	}

	private class ShutdownHook implements Runnable {
		@Override
		public void run() {
			Proxy.this.shutdown();
		}
	}

	/**
	 * Takes four arguments: local port, cluster id, cluster token and ZooKeeper connection string.
	 * The id and token become the digest credentials.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("Usage: " + Proxy.class.getSimpleName() + " <local port> <cluster id> <cluster token> <zk connection string>");
			return;
		}

		final int aLocalPort = Integer.parseInt(args[0]);
        final Pair<String, String> aCredentials = Pair.create(args[1], args[2]);
        final String aZKConnectionString = args[3];

		// hmm, what should we do with the hostname?  should we restrict this to connections
		// from the loop back address or allow it to serve connections from any address?
		Proxy aProxy = new Proxy("localhost", aLocalPort, aCredentials, aZKConnectionString);
		aProxy.start();
	}

    private static class DefaultAclProvider implements ACLProvider {

        @Override
        public List<ACL> getDefaultAcl() {
            // Every node created through Curator gets all permissions for the authenticated
            // identity only (AUTH_IDS). Reading or changing such a node therefore needs the same
            // digest credentials.
            return Lists.newArrayList(new ACL(ZooDefs.Perms.ALL, ZooDefs.Ids.AUTH_IDS));
        }

        @Override
        public List<ACL> getAclForPath(String s) {
            // The same ACL applies to every path.
            return getDefaultAcl();
        }
    }
}

/*
 * Builds a local replication test cluster: an embedded ZooKeeper testing server, one Drasator
 * server per home directory configured for pack replication against that ZooKeeper, and a proxy in
 * front of them. createCluster waits until a coordinator znode appears before returning. The
 * Cluster owns everything it started, and close tears it down in a fixed order: nodes, then proxy,
 * then cluster state, then ZooKeeper. Node wraps one server with its kernel and Pack, and reaches
 * the node's cluster state through the TestKernel binding. main picks a start mode from its
 * arguments and registers a shutdown hook that stops whatever was started.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Closeable;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.common.inject.OverrideModule;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerException;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.Drasator;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.pack.replication.impl.SNARLClusterNodeFactory;
import com.selrobex.drasator.pack.replication.impl.ZKClusterState;
import com.selrobex.drasator.pack.replication.proxy.Proxy;
import com.selrobex.drasator.pack.replication.security.Crypto;
import com.selrobex.drasator.pack.replication.util.TestKernel;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.test.TestingCluster;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;

public final class Cluster implements Closeable {

	/**
	 * USER and PASS serve as the proxy credentials, the ZooKeeper digest authorization in
	 * newCurator and the nodes' cluster username and password, so all three stay in agreement.
	 */
	private static final String USER = "user";

	private static final String PASS = "pass";

	private static final Pair<String, String> CREDENTIALS = Pair.create(USER, PASS);

	private final TestingServer mServer;

	/**
	 * Kept as a mutable list because newNode appends to it; createCluster passes an ArrayList.
	 */
	private final List<Node> mNodes;

	/**
	 * Null when a failed createCluster closes a partial cluster before the proxy started; close
	 * checks for this.
	 */
	private final Proxy mProxy;
	/**
	 * Null on the failure path in createCluster; close only closes its cluster state when present.
	 */
	private final Pack mPack;

	/**
	 * Makes close run its teardown once; a second call does nothing.
	 */
	private boolean mIsRunning;

	public Cluster(TestingServer theServer,
	               List<Node> theNodes,
	               Proxy theProxy,
	               Pack thePack) {
		mServer = theServer;
		mNodes = theNodes;
		mProxy = theProxy;
		mIsRunning = true;
		mPack = thePack;
	}

	/**
	 * Goes through the proxy address rather than a specific node, using the fixed admin/admin
	 * login.
	 */
	public Connection getConnection(String theDb) throws DrasatorException {
		return ConnectionConfiguration.to(theDb)
		                              .server("snarl://" + getAddress())
		                              .credentials("admin", "admin")
		                              .connect();

	}

	public AdminConnection getAdminConnection() throws DrasatorException {
		return AdminConnectionConfiguration.toServer("snarl://" + getAddress())
		                                   .credentials("admin", "admin")
		                                   .connect();
	}

	/**
	 * Returns the connect string exactly as the testing server reports it, without the toRemote
	 * rewrite that createCluster applies.
	 */
	public String getConnectionString() {

		return mServer.getConnectString();
	}

	public List<Node> getNodes() {
		return mNodes;
	}

	public String getAddress() {
		return mProxy.getHostname() + ":" + mProxy.getPort();
	}

	public Pack getPack() {
		return mPack;
	}

	/**
	 * Reads the coordinator from the Cluster's own Pack, whose cluster state createCluster
	 * attaches after the nodes start.
	 */
	public String getCoordinator() throws Exception {
		return mPack.getClusterState().getCoordinator().id();
	}

	/**
	 * Matches on the participant ID each Node captured when it was constructed, and throws if no
	 * node in the list carries the coordinator's ID.
	 */
	public Node getCoordinatorNode() throws Exception {

		String aCoordinator = getCoordinator();

		for (Node aNode : mNodes) {
			if (aCoordinator.equals(aNode.getParticipant())) {
				return aNode;
			}
		}

		throw new IllegalStateException("No coordinator");
	}

	/**
	 * Draws random nodes until one is not the coordinator. With 3 nodes each draw hits the
	 * coordinator with chance 1/3. The size check stops the loop from running forever on a
	 * single-node cluster.
	 */
	public Node getNonCoordinatorNode() throws Exception {
		Preconditions.checkState(mNodes.size() > 1,
		                         "Only one node in the cluster");

		Random aRandom = new Random();

		Node aCoordinator = getCoordinatorNode();

		Node aNode = aCoordinator;

		while (aNode == aCoordinator) {
			int aNext = aRandom.nextInt(mNodes.size());
			aNode = mNodes.get(aNext);
		}

		return aNode;
	}

	@Override
	public void close() throws Exception {
		if (mIsRunning) {
			System.out.println("Shutting down cluster");
			mIsRunning = false;
			// If one node's close throws, the remaining nodes in the loop are skipped, but the
			// finally block still shuts down the proxy, cluster state and ZooKeeper.
			try {
				for (Node aServer : mNodes) {
					aServer.close();
				}
			} finally {
				System.out.println("Server shutdown complete");
				if (mProxy != null) {
					mProxy.shutdown();
				}
				System.out.println("Shutdown proxy complete");

				if (mPack != null) {
					mPack.getClusterState().close();
				}
				System.out.println("Closed cluster state");
				// Nested finally so the testing server is closed even when stop throws.
				try {
					mServer.stop();
				} finally {
					mServer.close();
				}
				System.out.println("Shutdown Zookeeper, shutdown complete");
			}
		}
	}

	/**
	 * Swaps loopback host names for the local host's address so that the connect string also works
	 * from other machines; a port suffix is left untouched.
	 */
	private static final String toRemote(String theAddress) throws Exception {
		String aIP = InetAddress.getLocalHost().getHostAddress();
		return theAddress.replace("127.0.0.1", aIP)
		                 .replace("localhost", aIP);
	}


	/**
	 * The test module overrides the replication module's configuration and kernel bindings for
	 * this home directory.
	 */
	protected static Injector injector(File theHome, EnhancedProperties theProperties) {
		return TestUtil.newInjector(theHome, new PackClusterTestModule(theProperties));
	}

	public static Cluster createCluster(int theSize) throws Exception {
		// A set, so a duplicate home is discarded and the loop keeps creating temporary homes
		// until theSize distinct ones exist.
		Set<File> aHomes = Sets.newHashSet();
		while (aHomes.size() < theSize) {
			aHomes.add(TestEnvironment.createHome(Files.createTempDir(), theSize));
		}
		return createCluster(aHomes, TestEnvironment.getRandomPort(), 5000);
	}

	/**
	 * Repeats the per-node setup of createCluster for one extra node at theStartPort and adds it
	 * to this cluster, so close will stop it. It does not wait for any election.
	 */
	public Node newNode(File theHome, int theStartPort) throws Exception {
		EnhancedProperties aProps = getClusterNodeProperties(getConnectionString());

		File aHome = theHome;
		EnhancedProperties aNewProps = aProps.copy();
		// The address and the id are the same host:port string, so each port yields a distinct id.
		aNewProps.put("pack.node.address", "localhost:" + (theStartPort));
		aNewProps.put("id", "localhost:" + (theStartPort));
		aNewProps.put("health.check.interval", TimeUnit.SECONDS.toMillis(2));


		Injector aInjector = injector(aHome, aNewProps);

		Drasator aDog = aInjector.getInstance(Drasator.class);

		Kernel aKernel = aInjector.getInstance(Kernel.class);

		Server aServer;
		try {
			aServer = aDog.server().bind(new InetSocketAddress("0.0.0.0", theStartPort));
			aServer.start();
		} catch (ServerException e) {
			aKernel.shutdown();
			throw e;
		}

		Node aNode = new Node(aServer, aKernel, aInjector.getInstance(Pack.class));

		mNodes.add(aNode);

		return aNode;
	}

	/**
	 * Iterates theHomes twice, once to count and once to build nodes, so it needs an iterable that
	 * can be traversed again. Node i listens on theStartPort + i; for example, with a start of
	 * 8000 and three homes the ports are 8000, 8001 and 8002.
	 */
	public static Cluster createCluster(final Iterable<File> theHomes, int theStartPort, int theProxyPort) throws Exception {

		int theSize = Iterables.size(theHomes);

		System.err.println(String.format("Starting a %s node cluster", theSize));
		TestingServer aZKServer = new TestingServer();

		// The rewritten string is used everywhere here: in node properties, by the proxy and by
		// both curator clients.
		String aConnectString = toRemote(aZKServer.getConnectString());
		EnhancedProperties aProps = getClusterNodeProperties(aConnectString);

		System.err.println("ZK Cluster Address: " + aConnectString);

		int aStartPort = theStartPort;
		final List<Node> aNodes = Lists.newArrayList();
		// A separate Pack from those held by the nodes; it only carries the ZooKeeper-backed
		// cluster state that the Cluster uses for coordinator lookups.
		Pack aPack = new Pack();
		Proxy aProxy = null;
		try {

			Iterator<File> aHomes = theHomes.iterator();
			for (int i = 0; i < theSize; i++) {
				File aHome = aHomes.next();

				EnhancedProperties aNewProps = aProps.copy();
				aNewProps.put("pack.node.address", "localhost:" + (aStartPort + i));
				aNewProps.put("id", "localhost:" + (aStartPort + i));
				aNewProps.put("health.check.interval", TimeUnit.SECONDS.toMillis(2));

				Injector aInjector = injector(aHome, aNewProps);

				Drasator aDog = aInjector.getInstance(Drasator.class);

				Kernel aKernel = aInjector.getInstance(Kernel.class);

				Server aServer;
				try {
					aServer = aDog.server().bind(new InetSocketAddress("0.0.0.0", aStartPort + i));
					aServer.start();
				} catch (ServerException e) {
					aKernel.shutdown();
					throw e;
				}

				// The Node constructor reads the participant ID from the kernel right away, so the
				// server has already started by this point.
				aNodes.add(new Node(aServer, aKernel, aInjector.getInstance(Pack.class)));
			}

			aProxy = new Proxy("0.0.0.0", theProxyPort, CREDENTIALS, aConnectString);
			aProxy.start();
		} catch(Exception e) {
			e.printStackTrace();
			try {
				new Cluster(aZKServer, aNodes, aProxy, null).close();
			} catch (Exception e2) {
				e.addSuppressed(e2);
			}
			throw e;
		}

		// Attached only after all nodes and the proxy are up, over its own curator client, which
		// is closed when the cluster closes.
		aPack.setClusterState(new ZKClusterState(newCurator(aConnectString),
		                                         new SNARLClusterNodeFactory(aPack)));

		// With zero nodes no election can happen, so the wait is skipped.
		if (theSize > 0) {
			// wait until a coordinator has been elected
			System.err.println("Created nodes, waiting on election");
			CuratorFramework aCuratorFramework = newCurator(aConnectString);
			try {
				Stopwatch sw = Stopwatch.createStarted();
				// Polls every 100 ms for at most about 5 seconds. The check after the loop makes
				// the decision, so a znode that appears during the last sleep still counts.
				while(aCuratorFramework.checkExists().forPath("/current_coordinator") == null
				      && sw.elapsed(TimeUnit.MILLISECONDS) < 5000) { // timeout after 5 seconds
					Uninterruptibles.sleepUninterruptibly(100, TimeUnit.MILLISECONDS);
				}
				if (aCuratorFramework.checkExists().forPath("/current_coordinator") == null) {
					AssertionError aError = new AssertionError("No coordinator elected");
					try {
						// On timeout everything is closed, including the Pack's cluster state, and
						// an AssertionError is thrown.
						new Cluster(aZKServer, aNodes, aProxy, aPack).close();
					} catch (Exception e) {
						aError.addSuppressed(e);
					}
					throw aError;
				}
				System.err.println("Cluster initialization complete, coordinator elected");
			} finally {
				// This polling client is used only for the wait and is closed whether or not the
				// election succeeded.
				aCuratorFramework.close();
			}
		}

		return new Cluster(aZKServer, aNodes, aProxy, aPack);

	}


	/**
	 * Starts a three-server ZooKeeper ensemble; the caller must stop and close it.
	 */
	public static TestingCluster startZK() throws Exception {

		TestingCluster aZKServer = new TestingCluster(3);
		aZKServer.start();

		System.out.println("ZK Cluster Address: " + toRemote(aZKServer.getConnectString()));

		return aZKServer;
	}


	public static Proxy startProxy(int theProxyPort, String theConnString) throws Exception {
		Proxy aProxy = new Proxy("0.0.0.0", theProxyPort, CREDENTIALS, theConnString);
		aProxy.start();

		return aProxy;
	}

	public static final class Node implements Closeable {

		private final Server mServer;

		private final Kernel mKernel;

		private final String mParticipant;

		private final Pack mPack;

		/**
		 * mParticipant is read before mPack is set, which works because getState uses only
		 * mKernel. The kernel must be a TestKernel or the cast in getState fails.
		 */
		public Node(Server theServer, Kernel theKernel, Pack thePack) {
			mServer = theServer;
			mKernel = theKernel;
			mParticipant = getState().getParticipantID();
			mPack = thePack;
		}

		public Server getServer() {
			return mServer;
		}

		public Kernel getKernel() {
			return mKernel;
		}

		protected ClusterState getState() {
			return ((TestKernel) mKernel).delegate().getState();
		}

		/**
		 * Connects straight to this node's bound address, bypassing the proxy.
		 */
		public AdminConnection connect() throws DrasatorException {

			InetSocketAddress aAddress = (InetSocketAddress) mServer.address();

			String aAddressString = "snarl://" + aAddress.getHostName() + ":" + aAddress.getPort();

			return AdminConnectionConfiguration.toServer(aAddressString)
			                                   .credentials("admin", "admin")
			                                   .connect();
		}

		/**
		 * Logs in with the coordinator's id as the user name and, as the password, that id signed
		 * with this node's pack secret key. Any failure is wrapped in DrasatorException.
		 */
		public AdminConnection connectAsCoordinator() throws DrasatorException {
			InetSocketAddress aAddress = (InetSocketAddress) mServer.address();

			String aAddressString = "snarl://" + aAddress.getHostName() + ":" + aAddress.getPort();

			try {
				return AdminConnectionConfiguration.toServer(aAddressString)
				                                   .credentials(getState().getCoordinator().id(),
				                                                Crypto.sign(getState().getCoordinator().id(), mPack.getSecretKey().getBytes()))
				                                   .connect();
			} catch (Exception e1) {
				throw new DrasatorException(e1);
			}
		}

		public Connection connect(String theDb) throws DrasatorException {
			return connect(theDb, "admin", "admin");
		}

		public Connection connect(String theDb, String theUser, String thePassword) throws DrasatorException {

			InetSocketAddress aAddress = (InetSocketAddress) mServer.address();

			String aAddressString = "snarl://" + aAddress.getHostName() + ":" + aAddress.getPort();

			return ConnectionConfiguration.to(theDb)
			                              .server(aAddressString)
			                              .credentials(theUser, thePassword)
			                              .connect();
		}

		public String getParticipant() {
			return mParticipant;
		}

		/**
		 * Rejoins through the kernel delegate; mParticipant keeps the ID captured at construction.
		 */
		public void join() throws Exception {
			((TestKernel) mKernel).delegate().rejoin();
		}

		/**
		 * Removes the participant ID captured at construction, not whatever the state reports now.
		 */
		public void leave() throws Exception {
			ClusterState aState = getState();
			aState.remove(mParticipant);
		}

		/**
		 * Reports joined whenever the node's state currently returns a participant ID.
		 */
		public boolean isJoined() throws Exception {
			return getState().getParticipantID() != null;
		}

		/**
		 * Stops only the server; the kernel is left as it is.
		 */
		@Override
		public void close() throws Exception {
			mServer.stop();
		}

		@Override
		public String toString() {
			return mParticipant;
		}
	}

	/**
	 * Retries with exponential backoff from a 1000 ms base, up to 3 times. Every created znode
	 * grants all permissions to authenticated identities, and the client authenticates with the
	 * digest USER:PASS used by the nodes. The client is started before it is returned, and the
	 * caller must close it.
	 */
	private static CuratorFramework newCurator(String theConnectString) {
		CuratorFramework aCuratorFramework = CuratorFrameworkFactory.builder()
		                                                            .connectString(theConnectString)
		                                                            .retryPolicy(new ExponentialBackoffRetry(1000,
		                                                                                                     3))
		                                                            .aclProvider(new ACLProvider() {

			                                                            public List<ACL> getDefaultAcl() {
				                                                            return  Lists.newArrayList(new ACL(ZooDefs.Perms.ALL, ZooDefs.Ids.AUTH_IDS));
			                                                            }

			                                                            @Override
			                                                            public List<ACL> getAclForPath(String path) {
				                                                            return  getDefaultAcl();
			                                                            }
		                                                            })
		                                                            .authorization("digest", (USER + ":" + PASS).getBytes())
		                                                            .build();

		aCuratorFramework.start();
		return aCuratorFramework;
	}

	/**
	 * Turns pack replication on and points it at the given ZooKeeper, with credentials that match
	 * the digest used by newCurator.
	 */
	public static EnhancedProperties getClusterNodeProperties(String theZKServer) {

		PropertiesBuilder aPropertiesBuilder = PropertiesBuilder.create();

		aPropertiesBuilder.withPrefix("pack.")
		                  .setTrue("enabled")
		                  .set("cluster.address", theZKServer)
				          .set("cluster.username", USER)
				          .set("cluster.password", PASS);

		// the watchdog is turned off for testing
		aPropertiesBuilder.set("watchdog.enabled", "false");

		return new EnhancedProperties(aPropertiesBuilder.build());
	}

	/**
	 * Binding Kernel to TestKernel is what lets Node cast its kernel to reach the cluster state.
	 */
	@OverrideModule(PackReplicationModule.class)
	private static final class PackClusterTestModule extends AbstractModule {
		private final EnhancedProperties mProperties;

		public PackClusterTestModule(EnhancedProperties theProperties) {
			mProperties = theProperties;
		}

		@Override
		protected void configure() {
			bind(DrasatorConfiguration.class)
		     	.toInstance(new DrasatorConfiguration(mProperties));
			bind(Kernel.class).to(TestKernel.class);
		}
	}

	/**
	 * With no arguments, starts a 3-node cluster. "zk" starts a ZooKeeper ensemble, and one number
	 * sets the cluster size. Two arguments are a home and a port for a standalone server with
	 * security disabled. "proxy", a port and a connect string start a proxy. Any other argument
	 * list is treated as home directories, with nodes from port 8000 and the proxy on 5820.
	 */
	public static void main(String[] args) throws Exception {
		final Cluster aCluster;
		final TestingCluster aZK;
		final Server aServer;
		final Proxy aProxy;
		if (args.length == 0) {
			aCluster = createCluster(3);
			aZK = null;
			aServer = null;
			aProxy = null;
		}
		else if (args.length == 1 && "zk".equals(args[0])) {
			aZK = startZK();
			aCluster = null;
			aServer = null;
			aProxy = null;
		}
		else if (args.length == 1) {
			aCluster = createCluster(Integer.parseInt(args[0]));
			aZK = null;
			aServer = null;
			aProxy = null;
		}
		else if (args.length == 2) {

			// Set before building the server so that the standalone server picks up this home.
			System.setProperty("drasator.home", args[0]);

			aServer = Drasator.buildServer()
			            .set(ServerOptions.SECURITY_DISABLED, true)
			            .bind(new InetSocketAddress("0.0.0.0", Integer.parseInt(args[1])));
			aServer.start();
			aZK = null;
			aCluster = null;
			aProxy = null;
		}
		else if (args.length == 3 && "proxy".equals(args[0])) {
			aProxy = startProxy(Integer.parseInt(args[1]), args[2]);
			aCluster = null;
			aServer = null;
			aZK = null;
		}
		else {
			aCluster = createCluster(Iterables.transform(Lists.newArrayList(args), new Function<String, File>() {
				@Override
				public File apply(String theFile) {
					return new File(theFile);
				}
			}), 8000, 5820);
			aZK = null;
			aServer = null;
			aProxy = null;
		}

		// The locals are final so that the hook can capture them; only the one that was started is
		// non-null, and any shutdown exception is printed.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

			public void run() {
				try {
					System.err.println("Shutting down...");
					if (aCluster != null) {
						aCluster.close();
					}
					if (aZK != null) {
						try {
							aZK.stop();
						} finally {
							aZK.close();
						}
					}
					if (aServer != null) {
						aServer.stop();
					}
					if (aProxy != null) {
						aProxy.shutdown();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}
}

package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.impl.AbstractAppStartCommand;
import com.selrobex.drasator.locks.InterProcessLock;
import com.selrobex.drasator.locks.InterProcessLocks;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.server.DatadirCleanupManager;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ServerConfig;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.apache.zookeeper.server.ZooKeeperServerMain;
import org.apache.zookeeper.server.quorum.QuorumPeerConfig;
import org.apache.zookeeper.server.quorum.QuorumPeerMain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a ZooKeeper install
 */
@Command (name = "zkstart",
          description = "Starts a ZooKeeper server instance.",
          discussion = "In order to configure your zookeeper instance you will create " +
          "a config file with the settings described in " +
          "http://zookeeper.apache.org/doc/r3.4.6/zookeeperAdmin.html. By default the zookeeper " +
          "config file is located in $DRASATOR_HOME/zookeeper.properties. A different config " +
          "file can be specified with the option --config.\n" +
          "In order to stop the ZooKeeper process you can use 'cluster zkstop'."
)
public final class ZkStart extends AbstractAppStartCommand {

    // Logger name sits under the org.apache.zookeeper hierarchy, i.e.
    // "org.apache.zookeeper.ZkStart".
    private static String LOGGING_CLASS = "org.apache.zookeeper." + ZkStart.class.getSimpleName();
    private static Logger LOGGER = LoggerFactory.getLogger(LOGGING_CLASS);

    @Option (name = "--config",
            description = "Zookeeper config file.",
            title = "config file"
    )
    public String mConfigFile = "zookeeper.properties";

    // Defaults to the drasator.home system property. If that is unset and no --home is given, a
    // relative config path is resolved against the working directory.
    @Option (name = "--home",
            description = "Zookeeper home directory location. This is where the log and other config resides.",
            title = "home"
    )
    private String mHome = System.getProperty("drasator.home");


    @Inject
    public ZkStart() {
    }

    @Override
    public Void call() throws Exception {

        InterProcessLock zkLock = null;

        final OutputRedirection outputRedirection = new OutputRedirection(mHome);
        try {

            // Resolve a relative config file against the home directory
            File configFile = new File(mConfigFile);
            // A relative --config is taken against the home directory, so the default becomes
            // <home>/zookeeper.properties.
            if (!configFile.isAbsolute()) {
                configFile = new File(mHome, mConfigFile);
            }
            final String configPath = configFile.getAbsolutePath();

            final QuorumPeerConfig config = new QuorumPeerConfig();
            // Parsing fails before any lock is taken if the file is missing or invalid.
            config.parse(configPath);
            // We need to create a lock (distinct for each node) to prevent running multiple ZK servers on the same machine
            final long serverId = config.getServerId();
            // One lock name per server id, e.g. id 2 gives "zookeeper.2.lock".
            final String zkLockName = "zookeeper." + serverId + ".lock";
            // Also assigned to zkLock so the catch block can release the lock if a later step
            // throws.
            final InterProcessLock zkLockRef = zkLock = InterProcessLocks.forZooKeeper(new File(mHome), zkLockName, serverId);
            zkLockRef.tryLock();

            final ZookeeperFace zookeeperMain;
            // A distributed config runs a quorum peer; otherwise a single standalone server is started
            if (config.isDistributed()) {
                zookeeperMain = new BlockingQuorumPeerMain();
            }
            else {
                zookeeperMain = new SingleServerZookeeperMain();
            }

            // runFromConfig blocks for the server's lifetime, so it runs on its own thread while
            // this thread waits for start-up. Before that, the thread deletes the data directory's
            // version-2 subdirectory, so every start begins with no prior snapshots or transaction
            // logs.
            final Thread thread = new Thread(() -> {
                try {
                    // Releases the lock when the JVM exits, covering the normal stop path.
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                        LOGGER.info("Removing zookeeper lock file: {}", zkLockName);
                        zkLockRef.unlock();
                    }));
                    // Delete the whole version-2 directory before starting
                    FileUtils.deleteDirectory(new File(config.getDataDir(), "/version-2"));

                    final DatadirCleanupManager purgeManager = new DatadirCleanupManager(config.getDataDir(),
                                                                                         config.getDataLogDir(),
                                                                                         config.getSnapRetainCount(),
                                                                                         config.getPurgeInterval());
                    // ZooKeeper's autopurge does nothing when the purge interval is zero or less.
                    purgeManager.start();
                    zookeeperMain.runFromConfig(config);
                }
                catch (IOException e) {
                    // Thrown on the server thread, so it ends that thread and never reaches
                    // call()'s catch block.
                    zookeeperMain.startFailed();
                    throw new RuntimeException(e);
                }
                catch (RuntimeException e) {
                    zookeeperMain.startFailed();
                    throw e;
                }
            });
            thread.start();

            // Wait for the server to start before exiting
            zookeeperMain.blockUntilStarted();

            // If we don't throw a runtime exception, we are good, and can report...
            System.out.println("Zookeeper started successfully.");
            // Runs only after start-up succeeded and the success message was printed.
            outputRedirection.redirectAll();
        }
        catch (Exception e) {
            // zkLock is still null if parsing or lock creation failed.
            if (zkLock != null) {
                zkLock.unlock();
            }
            System.out.println("Error while starting ZooKeeper: " + e.getMessage());
            LOGGER.error("Exception while starting zookeeper", e);
            throw new CliException(e);
        }
        finally {
            // Runs on both success and failure.
            printMarker();
        }

        return null;
    }

    /**
     * Basic interface for exposing common functionality offered by {@link QuorumPeerMain} and
     * {@link ZooKeeperServerMain}.
     */
    private interface ZookeeperFace {
        void blockUntilStarted() throws Exception;
        void runFromConfig(QuorumPeerConfig config) throws IOException;
        void startFailed();
    }

    /**
     * Wrapper class for defining and exposing an easy way to block until {@link QuorumPeerMain}
     * is started.
     */
    private static class BlockingQuorumPeerMain extends QuorumPeerMain implements ZookeeperFace {

        private volatile boolean mStartFailed;

        @Override
        public void startFailed() {
            mStartFailed = true;
        }

        /**
         * Polls every 100 ms with no timeout until the quorum peer is created or the server
         * thread reports a failure. An interrupt
         * restores the interrupt flag and returns early, without a started peer.
         */
        @Override
        public void blockUntilStarted() {
            while (true) {
                if (mStartFailed) {
                    throw new IllegalStateException("ZooKeeper server thread failed during start-up");
                }
                if (quorumPeer != null) {
                    break;
                }
                try {
                    Thread.sleep(100L);
                }
                catch (InterruptedException e) {
                    LOGGER.warn("Start-up blocking interrupted", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Wrapper class for defining and exposing an easy way to block until {@link ZooKeeperServerMain}
     * is started.
     */
    private static class SingleServerZookeeperMain extends ZooKeeperServerMain implements ZookeeperFace {

        private final CountDownLatch mLatch = new CountDownLatch(1);
        private static final int MAX_WAIT_MS = 1000;
        private volatile boolean mStartFailed;

        @Override
        public void startFailed() {
            mStartFailed = true;
            mLatch.countDown();
        }

        @Override
        public void runFromConfig(QuorumPeerConfig config) throws IOException {
            final ServerConfig serverConfig = new ServerConfig();
            serverConfig.readFrom(config);
            // Counted down before super.runFromConfig, which blocks, so the latch only shows that
            // the config was converted or that start-up failed. The reflective polling below waits
            // for the actual server.
            mLatch.countDown();
            super.runFromConfig(serverConfig);
        }

        @Override
        public void blockUntilStarted() throws Exception {
            mLatch.await();
            if (mStartFailed) {
                throw new IllegalStateException("ZooKeeper server thread failed during start-up");
            }
            final ServerCnxnFactory cnxnFactory = getServerConnectionFactory();
            if (cnxnFactory != null) {
                final ZooKeeperServer zkServer = getZooKeeperServer(cnxnFactory);
                if (zkServer != null) {
                    // isRunning is checked while holding the server's monitor. wait() then returns
                    // only when something notifies on that monitor.
                    synchronized (zkServer) {
                        if (!zkServer.isRunning()) {
                            zkServer.wait();
                        }
                    }
                }
            }
        }

        private ServerCnxnFactory getServerConnectionFactory() throws Exception {
            // Reads ZooKeeperServerMain's private cnxnFactory field by reflection, busy-spinning
            // for up to MAX_WAIT_MS (1000 ms). A null result on timeout makes blockUntilStarted
            // skip waiting.
            final Field cnxnFactoryField = ZooKeeperServerMain.class.getDeclaredField("cnxnFactory");
            cnxnFactoryField.setAccessible(true);
            final long startTime = System.currentTimeMillis();
            ServerCnxnFactory cnxnFactory;
            do {
                cnxnFactory = (ServerCnxnFactory) cnxnFactoryField.get(this);
            } while (cnxnFactory == null && (System.currentTimeMillis() - startTime < MAX_WAIT_MS));
            return cnxnFactory;
        }

        private ZooKeeperServer getZooKeeperServer(ServerCnxnFactory cnxnFactory)
                throws Exception {
            // Same reflective busy-spin, applied to ServerCnxnFactory's private zkServer field,
            // with the same 1000 ms limit.
            final Field zkServerField = ServerCnxnFactory.class.getDeclaredField("zkServer");
            zkServerField.setAccessible(true);
            final long startTime = System.currentTimeMillis();
            ZooKeeperServer zkServer;
            do {
                zkServer = (ZooKeeperServer) zkServerField.get(cnxnFactory);
            } while (zkServer == null && (System.currentTimeMillis() - startTime < MAX_WAIT_MS));
            return zkServer;
        }
    }
}

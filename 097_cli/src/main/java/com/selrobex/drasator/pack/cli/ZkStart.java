/*
 * Starts an embedded ZooKeeper server from a properties file and returns once it is serving. The
 * config path is resolved against the home directory and parsed. A lock file named after the
 * server id is then taken in that home, so a second instance with the same id fails. The config
 * selects a quorum or a standalone main, which runs on a background thread while the calling
 * thread waits through ZookeeperFace. On failure the output redirection is stopped and the lock
 * released; otherwise a shutdown hook releases the lock when the JVM exits.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.impl.AbstractAppStartCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.apache.lucene.store.Lock;
import org.apache.lucene.store.SimpleFSLockFactory;
import org.apache.zookeeper.server.DatadirCleanupManager;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ServerConfig;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.apache.zookeeper.server.ZooKeeperServerMain;
import org.apache.zookeeper.server.quorum.QuorumPeerConfig;
import org.apache.zookeeper.server.quorum.QuorumPeerMain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "zkstart",
         description = "Starts a zookeeper server instance.",
         discussion = "In order to configure your zookeeper instance you will create a config file with the settings described in http://zookeeper.apache.org/doc/r3.4.6/zookeeperAdmin.html." +
        		      " By default the zookeeper config file is located in $DRASATOR_HOME/zookeeper.properties." +
                      " A different config file can be specified with the option --config.\n" +
                      "To kill the server you have to issue a SIGTERM signal: kill -15 PID")
public final class ZkStart extends AbstractAppStartCommand {

    private static Logger LOGGER = LoggerFactory.getLogger(ZkStart.class);

    @Option(name = "--logfile", description = "Zookeeper log file.", title = "log file")
    public String mLogFile = "zookeeper.log";

    @Option(name = "--config", description = "Zookeeper config file.", title = "config file")
    public String mConfigFile = "zookeeper.properties";

    /**
     * Defaults to drasator.home, then DRASATOR_HOME, then the working directory. A relative --config
     * path and the lock file are both resolved against this directory.
     */
    @Option(name = "--home", description = "Zookeeper home directory location. This is where the log and other config resides.", title = "home")
    private String mHome = System.getProperty("drasator.home") != null ? System.getProperty("drasator.home")
            : System.getenv("DRASATOR_HOME") != null ? System.getenv("DRASATOR_HOME")    //environment variable
                    : System.getProperty("user.dir");

    @Inject
    public ZkStart() {}

    @Override
    public Void call() throws Exception {

        OutputRedirection aOutputRedirection = new OutputRedirection(mHome, mLogFile);

        ZkLock aZkLock = null;

        try {

            // Example: --config zk.cfg with home /opt/d resolves to /opt/d/zk.cfg; an absolute
            // path is used as given.
            File aConfigFile = new File(mConfigFile);
            if (!aConfigFile.isAbsolute()) {
                aConfigFile = new File(mHome, mConfigFile);
            }
            final String aConfigPath = aConfigFile.getAbsolutePath();

            final QuorumPeerConfig aConfig = new QuorumPeerConfig();

            aConfig.parse(aConfigPath);

            // The final copy lets the anonymous thread capture the lock while aZkLock stays
            // visible to the catch block; if the constructor throws, aZkLock remains null.
            final ZkLock zkLockRef = aZkLock = new ZkLock(new File(mHome), aConfig.getServerId());

            final ZookeeperFace aZookeeperMain;

            // isDistributed selects the quorum main; otherwise the config runs as a single
            // standalone server.
            if (aConfig.isDistributed()) {
                aZookeeperMain = new BlockingQuorumPeerMain();
            }
            else {
                aZookeeperMain = new SingleServerZookeeperMain();
            }

            // runFromConfig blocks for the server's lifetime, so it runs on its own thread while
            // this one waits for startup. An IOException there is thrown inside that thread and
            // reaches the catch below through blockUntilStarted.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Registered before runFromConfig because that call blocks until the
                        // server stops; on SIGTERM the hook removes the lock file.
                        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LOGGER.info("Removing zookeeper lock file: {}", zkLockRef.mLockname);
                                zkLockRef.unlock();
                            }
                        }));

                        // Purges old snapshots and transaction logs, using the retain count and
                        // purge interval from the same config.
                        DatadirCleanupManager aPurgeMgr = new DatadirCleanupManager(aConfig.getDataDir(),
                                aConfig.getDataLogDir(),
                                aConfig.getSnapRetainCount(),
                                aConfig.getPurgeInterval());
                        aPurgeMgr.start();

                        aZookeeperMain.runFromConfig(aConfig);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }).start();

            // Returns once the chosen main reports startup, or throws the failure recorded by the
            // server thread.
            aZookeeperMain.blockUntilStarted();

            // Redirection begins only after blockUntilStarted has returned without throwing.
            aOutputRedirection.start();
        }
        catch (Exception e) {

            aOutputRedirection.stop();
            // Null when parsing or lock acquisition failed, so there is no lock of this call's own
            // to release.
            if (aZkLock != null) {
                aZkLock.unlock();
            }

            LOGGER.error("Exception while starting zookeeper", e);
            throw new CliException(e);
        }
        finally {
            printMarker();
        }
        return null;
    }

    /**
     * Common shape for both mains, so call can start and wait on either without knowing which was
     * chosen.
     */
    private interface ZookeeperFace {
        void blockUntilStarted() throws Exception;

        void runFromConfig(QuorumPeerConfig config) throws IOException;
    }

    /**
     * Startup is detected by polling every 100 ms until QuorumPeerMain assigns its quorumPeer
     * field or runFromConfig fails. An interrupt ends the wait early and restores the interrupt flag.
     */
    private static class BlockingQuorumPeerMain extends QuorumPeerMain implements ZookeeperFace {
        /**
         * Volatile because the server thread writes it while the calling thread polls it.
         */
        private volatile IOException mFailure;

        @Override
        public void runFromConfig(QuorumPeerConfig config) throws IOException {
            try {
                super.runFromConfig(config);
            } catch (IOException e) {
                // Recorded before rethrowing so the polling loop stops instead of waiting for a
                // quorumPeer that never appears.
                mFailure = e;
                throw e;
            }
        }

        @Override
        public void blockUntilStarted() {
            while (this.quorumPeer == null && mFailure == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LOGGER.warn("Start-up blocking interrupted", e);
                    Thread.currentThread().interrupt();
                    // After an interrupt with no peer and no failure, the method returns normally
                    // and call proceeds as if the server had started.
                    break;
                }
            }
            if (mFailure != null) {
                // Wrapped as unchecked because this blockUntilStarted declares no exceptions;
                // call's catch still receives it.
                throw new RuntimeException(mFailure);
            }
        }
    }

    private static class SingleServerZookeeperMain extends ZooKeeperServerMain implements ZookeeperFace {
        /**
         * Counted down after the config is converted and just before the blocking server call, so
         * blockUntilStarted inspects no fields before startup begins.
         */
        private final CountDownLatch mLatch = new CountDownLatch(1);
        private static final int MAX_WAIT_MS = 1000;
        private volatile IOException mFailure;

        @Override
        public void runFromConfig(QuorumPeerConfig config) throws IOException {
            // ZooKeeperServerMain takes a ServerConfig, so the parsed QuorumPeerConfig is copied
            // into one.
            ServerConfig serverConfig = new ServerConfig();
            serverConfig.readFrom(config);
            mLatch.countDown();
            try {
                super.runFromConfig(serverConfig);
            } catch (IOException e) {
                mFailure = e;
                throw e;
            }
        }

        @Override
        public void blockUntilStarted() throws Exception {
            // It then waits on the server's monitor if the server is not yet running, which relies
            // on the server notifying that monitor when its state changes. If either field stays
            // null past MAX_WAIT_MS, the wait is skipped.
            mLatch.await();
            ServerCnxnFactory cnxnFactory = getServerConnectionFactory();
            if (cnxnFactory != null) {
                ZooKeeperServer zkServer = getZooKeeperServer(cnxnFactory);
                if (zkServer != null) {
                    synchronized (zkServer) {
                        if (!zkServer.isRunning()) {
                            zkServer.wait();
                        }
                    }
                }
            }
            // Rethrown as is, unlike in the quorum main, since this method declares Exception.
            if (mFailure != null) {
                throw mFailure;
            }
        }

        private ServerCnxnFactory getServerConnectionFactory() throws Exception {
            // cnxnFactory is private to ZooKeeperServerMain, so it is read by reflection; the loop
            // spins without sleeping until the field is set or 1000 ms pass, and then returns
            // null.
            Field cnxnFactoryField = ZooKeeperServerMain.class.getDeclaredField("cnxnFactory");
            cnxnFactoryField.setAccessible(true);
            long startTime = System.currentTimeMillis();
            ServerCnxnFactory cnxnFactory;
            do {
                cnxnFactory = (ServerCnxnFactory) cnxnFactoryField.get(this);
            }
            while (cnxnFactory == null && System.currentTimeMillis() - startTime < MAX_WAIT_MS);
            return cnxnFactory;
        }

        private ZooKeeperServer getZooKeeperServer(ServerCnxnFactory cnxnFactory) throws Exception {
            // Same pattern for the factory's zkServer field: a server assigned after 200 ms is
            // returned then, while one never assigned yields null after 1000 ms.
            Field zkServerField = ServerCnxnFactory.class.getDeclaredField("zkServer");
            zkServerField.setAccessible(true);
            long startTime = System.currentTimeMillis();
            ZooKeeperServer zkServer;
            do {
                zkServer = (ZooKeeperServer) zkServerField.get(cnxnFactory);
            }
            while (zkServer == null && System.currentTimeMillis() - startTime < MAX_WAIT_MS);
            return zkServer;
        }
    }

    /**
     * Lucene file lock that stands for one running ZooKeeper per server id in the home directory.
     */
    private static class ZkLock {

        private final String mLockname;

        private final SimpleFSLockFactory mZkLockFactory;

        private final Lock mZkLock;

        ZkLock(File theHomeDir, long theId) {
            // For server id 3 the lock file is zookeeper.3.lock.
            mLockname = "zookeeper." + theId + ".lock";
            File aLockFile = new File(theHomeDir, mLockname);
            try {
                mZkLockFactory = new SimpleFSLockFactory(theHomeDir);
                mZkLock = mZkLockFactory.makeLock(mLockname);

                // obtain returns false when the lock is already held, which is reported as a
                // RuntimeException naming the id; call wraps it in a CliException.
                if (!mZkLock.obtain()) {
                    throw new RuntimeException("There is a zookeeper instance already running for server id: " + theId);
                }
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private void unlock() {
            try {
                // Both the failure path in call and the shutdown hook can reach this, so close is
                // attempted only while the lock is held.
                if (mZkLock.isLocked()) {
                    mZkLock.close();
                }
            }
            catch (IOException e) {
                try {
                    // If closing fails, the lock is cleared by name through the factory, and a
                    // second failure is ignored.
                    mZkLockFactory.clearLock(mLockname);
                }
                catch (IOException e1) {
                    //we tried
                }
            }
        }
    }
}

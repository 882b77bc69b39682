/*
 * Command that starts a ZooKeeper server from a properties file and returns only once that server
 * is up. call() resolves the config path against the home directory, parses it, takes a file lock
 * named after the server id, then picks a quorum or standalone runner and launches it on a
 * background thread together with a shutdown hook that releases the lock and a data-directory
 * purge manager. The calling thread waits in blockUntilStarted before starting output redirection.
 * Any failure stops redirection, releases a lock if one was taken, and is rethrown as
 * CliException.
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

/**
 * Starts a Drasator Pack zookeeper instance.
 */
@Command(name = "zkstart", description = "Starts a zookeeper server instance.",
         discussion =  "In order to configure your zookeeper instance you will create a config file with the settings described in http://zookeeper.apache.org/doc/r3.4.6/zookeeperAdmin.html. By default the zookeeper config file is located in $DRASATOR_HOME/zookeeper.properties. A different config file can be specified with the option --config."
                       + "\nTo kill the server you have to issue a SIGTERM signal: kill -15 PID")
public final class ZkStart extends AbstractAppStartCommand {

    private static Logger LOGGER = LoggerFactory.getLogger(ZkStart.class);

    @Option(name = "--logfile", description = "Zookeeper log file.", title = "log file")
    public String mLogFile = "zookeeper.log";

    /**
     * A relative path is resolved against mHome in call(); an absolute path is used as given.
     */
    @Option(name = "--config", description = "Zookeeper config file.", title = "config file")
    public String mConfigFile = "zookeeper.properties";

    /**
     * Home resolves in this order: the drasator.home system property, then the DRASATOR_HOME
     * environment variable, then the working directory.
     */
    @Option(name="--home", description="Zookeeper home directory location. This is where the log and other config resides.", title = "home")
    private String mHome = System.getProperty("drasator.home") != null ?
                            System.getProperty("drasator.home") :
                            System.getenv("DRASATOR_HOME") != null ? System.getenv("DRASATOR_HOME") : System.getProperty("user.dir");

    @Inject
    public ZkStart() {
    }

    @Override
    public Void call() throws Exception {
        // Created before the try so the catch block can stop it whatever step fails.
        final OutputRedirection aOutputRedirection = new OutputRedirection(mHome, mLogFile);
        // Stays null until the lock is acquired, so the catch block only releases a lock this call
        // actually obtained.
        ZkLock aZkLock = null;

        try {
            File aConfigFile = new File(mConfigFile);
            if (!aConfigFile.isAbsolute()) {
                aConfigFile = new File(mHome, mConfigFile);
            }

            final String aConfigPath = aConfigFile.getAbsolutePath();

            final QuorumPeerConfig aConfig = new QuorumPeerConfig();
            aConfig.parse(aConfigPath);
            // The lock name comes from the parsed server id, e.g. id 3 gives zookeeper.3.lock in
            // the home directory, so a second instance with the same id fails here; zkLockRef is a
            // final copy the shutdown hook can capture.
            final ZkLock zkLockRef = aZkLock = new ZkLock(new File(mHome), aConfig.getServerId());

            // Selects between ZooKeeperServerMain and QuorumPeerMain
            final ZookeeperFace aZookeeperMain;
            // A distributed configuration gets the quorum runner; anything else runs as a single
            // standalone server.
            if (aConfig.isDistributed()) {
                aZookeeperMain = new BlockingQuorumPeerMain();
            }
            else {
                aZookeeperMain = new SingleServerZookeeperMain();
            }

            // runFromConfig blocks for the life of the server, so it runs on its own thread while
            // this thread only waits for start-up.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The hook releases the lock file when the JVM exits, such as on the
                        // SIGTERM named in the command's discussion text.
                        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LOGGER.info("Removing zookeeper lock file: {}", zkLockRef.mLockname);
                                zkLockRef.unlock();
                            }
                        }));

                        // Purges old snapshots and transaction logs in the configured data
                        // directories, keeping the configured number and repeating at the
                        // configured interval.
                        DatadirCleanupManager aPurgeMgr = new DatadirCleanupManager(aConfig
                                .getDataDir(), aConfig.getDataLogDir(), aConfig
                                .getSnapRetainCount(), aConfig.getPurgeInterval());
                        aPurgeMgr.start();

                        aZookeeperMain.runFromConfig(aConfig);
                    } catch (IOException e) {
                        // Rethrown unchecked because Runnable.run cannot throw checked exceptions;
                        // this ends only the server thread.
                        throw new RuntimeException(e);
                    }
                }
            }).start();

            // Redirection starts only after this returns, so output is redirected only for a
            // server that got past start-up.
            aZookeeperMain.blockUntilStarted();

            aOutputRedirection.start();
        } catch (Exception e) {
            aOutputRedirection.stop();

            if (aZkLock != null) {
                aZkLock.unlock();
            }

            LOGGER.error("Exception while starting zookeeper", e);
            throw new CliException(e);
        }
        finally {
            // Runs on both the success and the failure path.
            printMarker();
        }

        return null;
    }

    /**
     * Common view over the two ZooKeeper entry points so call() can launch and wait on either one
     * the same way.
     */
    private static interface ZookeeperFace {
        void runFromConfig(QuorumPeerConfig theConfig) throws IOException;

        void blockUntilStarted() throws Exception;
    }

    private static class BlockingQuorumPeerMain extends QuorumPeerMain implements ZookeeperFace {

        /**
         * Volatile because the server thread writes it and the thread in blockUntilStarted reads
         * it.
         */
        private volatile boolean mExited;

        @Override
        public void runFromConfig(QuorumPeerConfig theConfig) throws IOException {
            try {
                super.runFromConfig(theConfig);
            } finally {
                // Set in finally so a start-up that throws still lets the waiting thread stop
                // polling and report the failure.
                mExited = true;
            }
        }

        @Override
        public void blockUntilStarted() {
            // quorumPeer stays null until QuorumPeerMain creates the peer. This polls every 100
            // ms and fails if the server thread ends before the peer exists. An interrupt
            // restores the interrupt flag and stops waiting.
            while (quorumPeer == null) {
                if (mExited && quorumPeer == null) {
                    throw new RuntimeException("Zookeeper server stopped before start-up completed");
                }
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    LOGGER.warn("Start-up blocking interrupted", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    private static class SingleServerZookeeperMain extends ZooKeeperServerMain implements ZookeeperFace {

        /**
         * Counted down once the ServerConfig is built; the reflective lookups in blockUntilStarted
         * begin only after the server thread reaches that point.
         */
        private final CountDownLatch mLatch = new CountDownLatch(1);
        private static final int MAX_WAIT_MS = 1000;

        @Override
        public void runFromConfig(final QuorumPeerConfig config) throws IOException {
            final ServerConfig serverConfig = new ServerConfig();
            serverConfig.readFrom(config);

            // Must come before the superclass call, because that call blocks until the server
            // shuts down.
            mLatch.countDown();

            super.runFromConfig(serverConfig);
        }

        @Override
        public void blockUntilStarted() throws Exception {
            mLatch.await();

            // Can still be null after the 1000 ms polling window, in which case this method
            // returns without waiting further.
            final ServerCnxnFactory cnxnFactory = getServerConnectionFactory();

            if (cnxnFactory != null) {
                // Using reflection to get to the internal ZooKeeperServer instance,
                // We block until it is "running"
                final ZooKeeperServer zkServer = getZooKeeperServer(cnxnFactory);

                if (zkServer != null) {
                    // isRunning is checked while holding the server's monitor, so the wait is
                    // skipped when start-up has already finished.
                    synchronized(zkServer) {
                        if (!zkServer.isRunning()) {
                            zkServer.wait();
                        }
                    }
                }
            }
        }

        private ServerCnxnFactory getServerConnectionFactory() throws Exception {
            // cnxnFactory is a private field declared on ZooKeeperServerMain, so it is looked up
            // on that class rather than on this subclass and made accessible.
            final Field cnxnFactoryField = ZooKeeperServerMain.class.getDeclaredField("cnxnFactory");
            cnxnFactoryField.setAccessible(true);

            long startTime = System.currentTimeMillis();

            ServerCnxnFactory cnxnFactory;
            // Polls without sleeping until the field is set or MAX_WAIT_MS has passed since the
            // first read.
            do {
                cnxnFactory = (ServerCnxnFactory) cnxnFactoryField.get(this);
            }while (cnxnFactory == null && System.currentTimeMillis() - startTime < MAX_WAIT_MS );

            return cnxnFactory;
        }

        private ZooKeeperServer getZooKeeperServer(final ServerCnxnFactory cnxnFactory) throws Exception {
            // zkServer is declared on the ServerCnxnFactory base class, so the lookup uses that
            // class whatever concrete factory is passed in.
            final Field zkServerField = ServerCnxnFactory.class.getDeclaredField("zkServer");
            zkServerField.setAccessible(true);

            ZooKeeperServer zkServer;
            long startTime = System.currentTimeMillis();
            do {
                zkServer = (ZooKeeperServer) zkServerField.get(cnxnFactory);
            }while (zkServer == null && System.currentTimeMillis() - startTime < MAX_WAIT_MS);

            return zkServer;
        }
    }

    /**
     * Per-server-id file lock in the home directory that stops two instances with the same id from
     * running at once.
     */
    private static class ZkLock {
        private final String mLockname;
        private final SimpleFSLockFactory mZkLockFactory;
        private final Lock mZkLock;

        ZkLock (final File theHomeDir, final long theId) {
            mLockname = "zookeeper." + theId + ".lock";
            final File aLockFile = new File(theHomeDir, mLockname);

            try {
                mZkLockFactory = new SimpleFSLockFactory(theHomeDir);
                mZkLock = mZkLockFactory.makeLock(mLockname);

                // obtain returns false when the lock is already held, which is reported as a
                // duplicate instance for that id.
                if (!mZkLock.obtain())
                    throw new RuntimeException("There is a zookeeper instance already running for server id: "
                            + theId);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private void unlock() {
            // The isLocked check lets a second call, e.g. from the shutdown hook after the catch
            // block already released the lock, skip closing it again.
            try {
                if (mZkLock.isLocked()) {
                    mZkLock.close();
                }
            } catch (IOException e) {
                // ignore, we'll try removing the lock file directly below
                try {
                    // When close fails, the factory is asked to remove the lock by its name
                    // instead.
                    mZkLockFactory.clearLock(mLockname);
                } catch (IOException e1) {
                    // ignore
                }
            }
        }
    }
}

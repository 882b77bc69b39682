/*
 * Starts a ZooKeeper server for the zkstart command and returns once the server is up. call()
 * resolves and parses the config file, then takes an inter-process lock named after the server id.
 * It runs the server on a background thread while the calling thread waits on a ZookeeperFace: a
 * polling quorum-peer runner for distributed configs, or a latch-and-monitor standalone runner
 * otherwise. The background thread reports start-up failures through startFailed, so the wait can
 * end with an error instead of hanging. After start-up a pid file is written for ZkStop, and
 * shutdown hooks remove that file and release the lock.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.BaseDrasatorCommand;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.locks.InterProcessLock;
import com.selrobex.drasator.locks.InterProcessLocks;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.server.admin.AdminServer.AdminServerException;
import org.apache.zookeeper.server.DatadirCleanupManager;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ServerConfig;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.apache.zookeeper.server.ZooKeeperServerMain;
import org.apache.zookeeper.server.quorum.QuorumPeerConfig;
import org.apache.zookeeper.server.quorum.QuorumPeerMain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command (name = "zkstart", description = "Starts a ZooKeeper server instance.", discussion =
        "In order to configure your zookeeper instance you will create a config file with the settings described in " +
        "http://zookeeper.apache.org/doc/r3.4.6/zookeeperAdmin.html. "

        + "By default the zookeeper config file is located in $DRASATOR_HOME/zookeeper.properties. A different config file " +
          "can be specified with the option --config.\n"

        + "In order to stop the ZooKeeper process you can use 'cluster zkstop'."
)
public final class ZkStart extends BaseDrasatorCommand<Void> {

    // Built in the static block as "org.apache.zookeeper.ZkStart", so this command logs under the
    // same logger hierarchy as the ZooKeeper classes.
    private static String LOGGING_CLASS;

    private static Logger LOGGER;

    static {
        LOGGING_CLASS = "org.apache.zookeeper." + ZkStart.class.getSimpleName();
        LOGGER = LoggerFactory.getLogger(LOGGING_CLASS);
    }

    @Option(name = {"--foreground"},
            description = "Flag to start this application in the foreground.",
            title = "foreground",
            arity = 0)
    public boolean mIsForeground = false;

    // A relative value is resolved against mHome in call(), so the default names
    // zookeeper.properties inside the home directory.
    @Option(name = {"--config"}, description = "Zookeeper config file.", title = "config file")
    public String mConfigFile = "zookeeper.properties";

    // Defaults to the drasator.home system property; the lock and pid files are also placed in
    // this directory.
    @Option(name = {"--home"}, description = "Zookeeper home directory location. This is where the log and " +
                                                    "other config resides.", title = "home")
    private String mHome = System.getProperty("drasator.home");

    @Inject
    public ZkStart(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public Void call() throws Exception {
        InterProcessLock aZkLock = null;
        try {
            // get proper config file
            File aConfigFile = new File(mConfigFile);
            // For example, --config zk.cfg with home /opt/d reads /opt/d/zk.cfg, while an absolute
            // path is used unchanged.
            if (!aConfigFile.isAbsolute()) {
                aConfigFile = new File(mHome, mConfigFile);
            }
            final String aConfigPath = aConfigFile.getAbsolutePath();
            // read in config properties
            final QuorumPeerConfig aConfig = new QuorumPeerConfig();
            // A missing or invalid file fails here, before any lock exists, so the catch below
            // finds aZkLock still null and only reports the error.
            aConfig.parse(aConfigPath);
            // get server id
            final long aServerId = aConfig.getServerId();

            // bind a lock so that only one zookeeper instance per drasator home
            final String aZkLockName = "zookeeper." + aServerId + ".lock";

            // The chained assignment gives the shutdown-hook lambda an effectively final
            // reference, while aZkLock stays reassignable so the catch block can release the same
            // lock.
            final InterProcessLock zkLockRef =
                    aZkLock = InterProcessLocks.forZooKeeper(new File(mHome), aZkLockName, aServerId);

            zkLockRef.tryLock();

            final ZookeeperFace aZookeeperMain;
            // check if we are using the distributed mode
            if (aConfig.isDistributed()) {
                aZookeeperMain = new BlockingQuorumPeerMain();
            }
            else {
                aZookeeperMain = new SingleServerZookeeperMain();
            }
            // runFromConfig blocks for the whole life of the server, so it runs on its own thread
            // while this thread waits in blockUntilStarted.
            new Thread(() -> {
                try {
                    // if we get a signal its time to stop (e.g. kill -15)
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                        LOGGER.info("Removing zookeeper lock file: {}", aZkLockName);
                        zkLockRef.unlock();
                    }));

                    // Removes the version-2 directory under the data dir, where ZooKeeper keeps
                    // its snapshots, so each start begins without state from earlier runs.
                    FileUtils.deleteDirectory(new File(aConfig.getDataDir(), "/version-2"));

                    // start data deletion thread
                    final DatadirCleanupManager aPurgeMgr =
                            new DatadirCleanupManager(aConfig.getDataDir(),
                                                             aConfig.getDataLogDir(),
                                                             aConfig.getSnapRetainCount(),
                                                             aConfig.getPurgeInterval());
                    // With a purge interval of 0 or less, DatadirCleanupManager schedules no
                    // purging.
                    aPurgeMgr.start();

                    // run zookeeper
                    aZookeeperMain.runFromConfig(aConfig);
                } catch (final IOException | AdminServerException | RuntimeException e1) {
                    // This is thrown on the background thread and ends only that thread; the waiting
                    // blockUntilStarted is told, so call() reports the failure.
                    aZookeeperMain.startFailed();
                    throw new RuntimeException(e1);
                }
            }).start();

            // A start-up failure surfaces here as an IllegalStateException and reaches the catch
            // block, which releases the lock and wraps the error in a CliException.
            aZookeeperMain.blockUntilStarted();

            // the process id and start time, for 'cluster zkstop'; removed when the process ends
            final File aPidFile = ZkStop.pidFile(new File(mHome), aServerId);
            // The record is the process id, a space, and the start time in epoch milliseconds (0
            // if unknown); ZkStop.stop signals a process only when its live description matches
            // this record exactly.
            Files.write(aPidFile.toPath(), ZkStop.describe(ProcessHandle.current()).getBytes(StandardCharsets.US_ASCII));
            // The pid file is written only after start-up succeeded, and this hook deletes it when
            // the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(aPidFile::delete));

            System.out.println("Zookeeper started successfully.");
            LOGGER.info("Zookeeper started successfully.");
        } catch (Exception e) {
            // aZkLock is null when the failure came before the lock was created, such as a config
            // parse error.
            if (aZkLock != null) {
                aZkLock.unlock();
            }
            System.out.println("Error while starting ZooKeeper: " + e.getMessage());
            LOGGER.error("Exception while starting zookeeper", e);
            throw new CliException(e);
        } finally {
            CliUtil.printServerStarted();
        }

        return null;
    }

    /**
     * Facility for implementing blocking techniques on the underlying ZK service
     */
    private interface ZookeeperFace {
        /**
         * Blocks until the server has started.
         */
        void blockUntilStarted() throws Exception;

        /**
         * Runs zookeeper as specified with the given configuration. (Delegated to ZK service)
         */
        void runFromConfig(QuorumPeerConfig theConfig) throws IOException, AdminServerException;

        /**
         * Tells blockUntilStarted that runFromConfig failed.
         */
        void startFailed();
    }

    // Start-up is detected by polling the inherited quorumPeer field every 100 ms until
    // runFromConfig assigns it or fails.
    private static class BlockingQuorumPeerMain extends QuorumPeerMain implements ZookeeperFace {
        /**
         * Written by the server thread and read by the waiting thread, so it is volatile to make
         * the write visible across threads.
         */
        private volatile boolean mStartFailed;

        @Override
        public void startFailed() {
            mStartFailed = true;
        }

        @Override
        public void blockUntilStarted() {
            // quorumPeer is assigned inside QuorumPeerMain.runFromConfig, so a non-null value is
            // taken as the sign that start-up has begun.
            while (quorumPeer == null) {
                if (mStartFailed) {
                    throw new IllegalStateException("ZooKeeper server thread failed during start-up");
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LOGGER.warn("Start-up blocking interrupted", e);
                    Thread.currentThread().interrupt();
                    // On interrupt the flag is restored and the loop exits, so the method returns
                    // normally and call() goes on to write the pid file.
                    break;
                }
            }
        }
    }

    /**
     * Private implementation of ZooKeeper service supporting blocking
     */
    private static class SingleServerZookeeperMain extends ZooKeeperServerMain implements ZookeeperFace {

        final private CountDownLatch mLatch;

        private static final int MAX_WAIT_MS = 1000;

        /**
         * Set from the server thread, so it is volatile, like its counterpart in the quorum
         * variant.
         */
        private volatile boolean mStartFailed;

        private SingleServerZookeeperMain() {
            mLatch = new CountDownLatch(1);
        }

        @Override
        public void startFailed() {
            mStartFailed = true;
            // Also releases the latch, so blockUntilStarted cannot wait on it forever when
            // runFromConfig fails before counting down.
            mLatch.countDown();
        }

        @Override
        public void runFromConfig(QuorumPeerConfig config) throws IOException, AdminServerException {
            final ServerConfig serverConfig = new ServerConfig();
            serverConfig.readFrom(config);
            // Counted down before the blocking super call, which returns only when the server
            // stops, so the waiter can start probing the server's fields.
            mLatch.countDown();
            super.runFromConfig(serverConfig);
        }

        @Override
        public void blockUntilStarted() throws Exception {
            mLatch.await();

            // Returns null if the field stays unset for MAX_WAIT_MS; the wait on the server is
            // then skipped and only the failure flag is checked.
            final ServerCnxnFactory cnxnFactory = getServerConnectionFactory();
            if(cnxnFactory != null) {
                final ZooKeeperServer zkServer = getZooKeeperServer(cnxnFactory);
                if (zkServer != null) {
                    // isRunning is checked while holding the server's monitor, and wait() releases
                    // that monitor until some thread notifies on the server object.
                    synchronized (zkServer) {
                        if (!zkServer.isRunning()) {
                            zkServer.wait();
                        }
                    }
                }
            }
            if (mStartFailed) {
                throw new IllegalStateException("ZooKeeper server thread failed during start-up");
            }
        }

        private ServerCnxnFactory getServerConnectionFactory() throws Exception {
            // getDeclaredField only finds fields declared on that exact class, so the lookup uses
            // ZooKeeperServerMain rather than this subclass.
            final Field cnxnFactoryField = ZooKeeperServerMain.class.getDeclaredField("cnxnFactory");
            cnxnFactoryField.setAccessible(true);

            long startTime = System.currentTimeMillis();
            ServerCnxnFactory cnxnFactory;

            // A busy poll with no sleep: it re-reads the field until it is non-null or 1000 ms
            // have passed since startTime.
            do {
                cnxnFactory = (ServerCnxnFactory) cnxnFactoryField.get(this);
            } while (cnxnFactory == null && System.currentTimeMillis() - startTime < MAX_WAIT_MS);

            return cnxnFactory;
        }

        private ZooKeeperServer getZooKeeperServer(ServerCnxnFactory cnxnFactory) throws Exception {
            // The zkServer field is declared on ServerCnxnFactory, so the lookup uses that class
            // rather than the runtime subclass of the factory.
            final Field zkServerField = ServerCnxnFactory.class.getDeclaredField("zkServer");
            zkServerField.setAccessible(true);

            long startTime = System.currentTimeMillis();
            ZooKeeperServer zkServer;

            do {
                zkServer = (ZooKeeperServer) zkServerField.get(cnxnFactory);
            } while (zkServer == null && System.currentTimeMillis() - startTime < MAX_WAIT_MS);

            return zkServer;
        }
    }
}

/*
 * Wraps a Curator client to create, read, write, delete and watch ZooKeeper nodes, and tracks the
 * state of the connection. A client is made only through Builder. The Builder-based constructor
 * registers a connection-state listener that keeps the suspended flag current and runs the
 * optional reconnect, suspend and loss callbacks. Two inner caches track /participants children
 * and the current coordinator node. Each marks itself dirty when its Curator cache reports an
 * event, and rereads from ZooKeeper on the next get. close stops both caches before the Curator
 * client.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.pack.replication.data.StringData;
import com.selrobex.drasator.pack.replication.data.ZKData;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client for accessing and storing data in ZooKeeper.
 *
 */
public final class ZKClient implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZKClient.class);

    private final CuratorFramework mCurator;

    /**
     * Names of the children of /participants, reread after each change event.
     */
    private final ZkSet mParticipants;
    private final ZKRef mCoordinator;
    /**
     * True while the last connection state seen was neither CONNECTED nor RECONNECTED; starts
     * false until the first event arrives.
     */
    private final AtomicBoolean mIsSuspended;

    /**
     * Starts both caches. If the ZKRef fails to build, the already-started ZkSet is closed so its
     * PathChildrenCache is not left running. Any failure reaches the caller wrapped in a
     * RuntimeException.
     */
    private ZKClient(final CuratorFramework theCurator) {
        mCurator = theCurator;
        mIsSuspended = new AtomicBoolean(false);

        try {
            mParticipants = new ZkSet(this, Paths.PARTICIPANTS);
            try {
                mCoordinator = new ZKRef(this, Paths.CURRENT_COORDINATOR);
            }
            catch (Exception e) {
                mParticipants.close();
                throw e;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Delegates to the constructor above first, so the caches already exist when the listener is
     * added.
     */
    private ZKClient(final Builder theBuilder) {
        this(theBuilder.mCuratorFramework);

        ConnectionStateListener aConnectionStateListener = new ConnectionStateListener() {
            @Override
            public void stateChanged(CuratorFramework theCurator, ConnectionState newState) {
                LOGGER.trace("Curator connection state change - state {} newstate {}", theCurator.getState(), newState);
                // SUSPENDED or LOST, for example, sets the flag true; CONNECTED or RECONNECTED
                // sets it false.
                mIsSuspended.set(newState != ConnectionState.RECONNECTED && newState != ConnectionState.CONNECTED);

                // A callback runs only while Curator is STARTED, so events during or after
                // shutdown trigger nothing. The else-if chain means at most one callback runs per
                // event. Throwables.propagate rethrows unchecked errors as they are and wraps
                // checked ones in a RuntimeException, on the thread that delivers the event.
                if (newState == ConnectionState.RECONNECTED && theBuilder.mOnReconnect != null && theCurator.getState() == CuratorFrameworkState.STARTED) {
                    try {
                        theBuilder.mOnReconnect.call();
                    } catch (Throwable e) {
                        Throwables.propagate(e);
                    }
                }
                else if (newState == ConnectionState.SUSPENDED && theBuilder.mOnSuspended != null && theCurator.getState() == CuratorFrameworkState.STARTED) {
                    try {
                        theBuilder.mOnSuspended.call();
                    } catch (Throwable e) {
                        Throwables.propagate(e);
                    }
                }
                else if (newState == ConnectionState.LOST && theBuilder.mOnLoss != null && theCurator.getState() == CuratorFrameworkState.STARTED) {
                    try {
                        theBuilder.mOnLoss.call();
                    } catch (Throwable e) {
                        Throwables.propagate(e);
                    }
                }
            }
        };

        // State changes that happen before this registration are not seen by the listener.
        mCurator.getConnectionStateListenable().addListener(aConnectionStateListener);
    }

    public static Builder builder(final CuratorFramework theCurator) {
        return new Builder(theCurator);
    }

    /**
     * Each callback is optional; a null callback means nothing runs for that state.
     */
    public static class Builder {

        private CuratorFramework mCuratorFramework;

        private Callable<Void> mOnReconnect;
        private Callable<Void> mOnSuspended;
        private Callable<Void> mOnLoss;

        Builder(final CuratorFramework theCuratorFramework) {
            mCuratorFramework = theCuratorFramework;
        }

        public Builder onConnReconnect(Callable<Void> theFunction) {
            mOnReconnect = theFunction;
            return this;
        }

        public Builder onConnSuspended(Callable<Void> theFunction) {
            mOnSuspended = theFunction;
            return this;
        }

        public Builder onConnLoss(Callable<Void> theFunction) {
            mOnLoss = theFunction;
            return this;
        }

        public ZKClient build() {
            return new ZKClient(this);
        }
    }

    public CuratorFramework getCurator() {
        return mCurator;
    }

    public boolean isSuspended() {
        return mIsSuspended.get();
    }

    public boolean nodeExists(String theNodePath) throws Exception {
        return mCurator.checkExists().forPath(theNodePath) != null;
    }

    /**
     * Idempotent: if another client creates the node between the check and the create, the
     * NodeExistsException is swallowed. Missing parent nodes are created along the way.
     */
    public void createNode(final String theNodePath) throws Exception {
        if (!nodeExists(theNodePath)) {
            try {
                mCurator.create()
                .creatingParentsIfNeeded()
                .forPath(theNodePath);
            }
            catch (KeeperException.NodeExistsException e) {
                // created by another client since the check: the node exists as wanted
            }
        }
    }

    /**
     * The node is removed by ZooKeeper when this session ends. Unlike createNode, creating a node
     * that already exists throws.
     */
    public void createEphemeralNode(final String theNodePath) throws Exception {
        mCurator.create()
                .creatingParentsIfNeeded()
                .withMode(CreateMode.EPHEMERAL)
                .forPath(theNodePath);
    }

    public void createEphemeralNode(final String theNodePath, final byte[] theData) throws Exception {
        mCurator.create()
                .creatingParentsIfNeeded()
                .withMode(CreateMode.EPHEMERAL)
                .forPath(theNodePath, theData);
    }

    /**
     * guaranteed makes Curator keep retrying the delete in the background if a connection problem
     * interrupts it. deletingChildrenIfNeeded removes the whole subtree.
     */
    public void removeNode(final String theNodePath) throws Exception {
        mCurator
            .delete()
            .guaranteed()
            .deletingChildrenIfNeeded()
            .forPath(theNodePath);
    }

    /**
     * Encodes the string as UTF-8 through StringData and creates the node if it is missing.
     */
    public void setNodeData(final String thePath, final String theData) throws Exception {
        setNodeData(thePath, new StringData(theData));
    }

    public void setNodeData(final String thePath, final ZKData theData) throws Exception {
        setNodeData(thePath, theData, true);
    }

    /**
     * With theIsEnsure false, a missing node makes setData throw instead of creating the node.
     */
    public void setNodeData(final String thePath, final ZKData theData, final boolean theIsEnsure) throws Exception {
        if (theIsEnsure  && !nodeExists(thePath)) {
            createNode(thePath);
        }

        mCurator.setData()
                .forPath(thePath, theData.toBytes());
    }

    /**
     * Returns the node's raw bytes; a missing node throws.
     */
    public byte[] getNodeData(final String thePath) throws Exception {
        return mCurator.getData()
                .forPath(thePath);
    }

    public List<String> getChildren(final String theNodePath) throws Exception {
        return mCurator.getChildren().forPath(theNodePath);
    }

    /**
     * A ZooKeeper exists-watch is set even when the node is absent, so it also fires when the node
     * is later created. The return value tells whether the node exists now.
     */
    public boolean registerExistsWatch(final CuratorWatcher theWatcher, final String thePath)
            throws Exception {
        return mCurator.checkExists()
                .usingWatcher(theWatcher)
                .forPath(thePath) != null;
    }

    /**
     * The watcher fires once, on the next change to the child list; the returned list is the
     * children at registration time.
     */
    public List<String> registerChildrenWatcher(final CuratorWatcher theWatcher, final String thePath)
            throws Exception {
        return mCurator.getChildren()
                .usingWatcher(theWatcher)
                .forPath(thePath);
    }

    public PathChildrenCache newPathChildrenCache(final String thePath) {
        return newPathChildrenCache(thePath, false);
    }

    /**
     * The cache is returned unstarted, so the caller must start and close it. Its events are
     * delivered on the DrasatorExecutor pool.
     */
    public PathChildrenCache newPathChildrenCache(final String thePath, final boolean isCacheData) {
        return new PathChildrenCache(mCurator, thePath, isCacheData, false, DrasatorExecutor.get());
    }

    /**
     * Served from the ZkSet snapshot; ZooKeeper is read only when a change event has arrived since
     * the last read.
     */
    public Collection<String> getParticipantIds() throws Exception {
        return mParticipants.get();
    }

    /**
     * Null when the coordinator node cannot be read, for example when it does not exist.
     */
    public String getCoordinator() throws Exception {
        return mCoordinator.get();
    }

    /**
     * For example, "p1" gives "/participants/p1".
     */
    public String getParticipantPath(final String theParticipantID) {
        return Paths.PARTICIPANTS + "/" + theParticipantID;
    }

    /**
     * A Curator client that was never started is in LATENT state, so it counts as neither closed
     * nor started.
     */
    public boolean isClosed() {
        return mCurator.getState() == CuratorFrameworkState.STOPPED;
    }

    public boolean isStarted() {
        return mCurator.getState() == CuratorFrameworkState.STARTED;
    }

    @Override
    public void close() throws IOException {
        // The caches are closed first, so they stop listening before the Curator client under them
        // goes away.
        mParticipants.close();
        mCoordinator.close();

        // Skipping an already-stopped Curator lets close still release the caches when the Curator
        // client was closed elsewhere.
        if (mCurator.getState() != CuratorFrameworkState.STOPPED) {
            mCurator.close();
        }
    }

    /**
     * This is only here for the testing to check the remote address for the ZooKeeper connection
     */
    @VisibleForTesting
    public InetSocketAddress remoteAddress() throws Exception {
        ZooKeeper aZooKeeper = mCurator.getZookeeperClient().getZooKeeper();

        // The method is looked up by name on the runtime class; setAccessible lets the reflective
        // call proceed whatever its access modifier.
        Method aCnxnMethod = aZooKeeper.getClass().getDeclaredMethod("testableRemoteSocketAddress");
        aCnxnMethod.setAccessible(true);

        InetSocketAddress aAddr = (InetSocketAddress) aCnxnMethod.invoke(aZooKeeper);

        // Checked only when the JVM runs with assertions enabled.
        assert aAddr != null;

        return aAddr;
    }

    /**
     * A "live" set from a zk node. The returned set reflects the current state of the zk node at time of retrieval
     */
    private final static class ZkSet implements PathChildrenCacheListener, Closeable {
        /**
         * Starts empty and dirty, so the first get reads the children from ZooKeeper.
         */
        private ImmutableSet<String> mSet = ImmutableSet.of();
        /**
         * volatile so that a write from the listener thread is seen by the thread calling get.
         */
        private volatile boolean mIsDirty = true;
        private final ZKClient mZKClient;
        private final PathChildrenCache mPathCache;
        private final String mPath;

        ZkSet(final ZKClient theClient, final String thePath) throws Exception {
            mZKClient = theClient;
            mPath = thePath;
            mPathCache = mZKClient.newPathChildrenCache(mPath);
            // Events reach childEvent on the DrasatorExecutor pool.
            mPathCache.getListenable().addListener(this, DrasatorExecutor.get());
            mPathCache.start();
        }

        @Override
        public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
            // Every event type marks the set dirty, including connection events. The cache only
            // signals a change; the names are read directly by get.
            mIsDirty = true;
        }

        public Set<String> get() throws Exception {
            if (mIsDirty) {
                // If this throws, the old set is kept and the flag is set dirty again, so the next
                // get reads again.
                mIsDirty = false;
                // The flag was cleared before this read, so an event arriving during getChildren
                // sets it again and the next get rereads.
                try {
                    // The immutable copy means callers cannot change the cached set.
                    mSet = ImmutableSet.copyOf(mZKClient.getChildren(mPath));
                }
                catch (Exception e) {
                    mIsDirty = true;
                    throw e;
                }
            }

            return mSet;
        }

        @Override
        public void close() throws IOException {
            mPathCache.close();
        }
    }

    /**
     * A "live" reference to a single zk node. The returned reference is always the current state of the zk node
     */
    private final static class ZKRef implements Closeable {
        /**
         * Used only as a change signal; the value itself is read with getNodeData.
         */
        private final NodeCache mNodeCache;
        private final ZKClient mZKClient;
        private final String mPath;
        private volatile boolean mIsDirty = true;
        /**
         * The last decoded value, returned while the node is not dirty.
         */
        private String aRef = null;

        private ZKRef(final ZKClient theZKClient, final String thePath) throws Exception {
            mZKClient = theZKClient;
            mPath = thePath;
            mNodeCache = new NodeCache(mZKClient.getCurator(), thePath);

            NodeCacheListener aListener = () -> {
                LOGGER.debug("Detected change of reference {}", mPath);
                mIsDirty = true;
            };

            mNodeCache.getListenable().addListener(aListener, DrasatorExecutor.get());
            // Node events reach the listener on the DrasatorExecutor pool.
            mNodeCache.start();
        }

        /**
         * A failed read, including a missing node, gives null, and the next get reads the node
         * again.
         */
        private String get() {
            if (mIsDirty) {
                // Cleared before the read so that a change event arriving during it marks the ref
                // dirty again.
                mIsDirty = false;
                try {
                    // Reads the CURRENT_COORDINATOR node directly and decodes it as UTF-8; null
                    // data gives a null reference.
                    byte[] aData = mZKClient.getNodeData(Paths.CURRENT_COORDINATOR);
                    aRef = aData != null ? new String(aData, Charsets.UTF_8) : null;
                }
                catch (Throwable t) {
                    aRef = null;
                    mIsDirty = true;
                }
            }

            return aRef;
        }

        @Override
        public void close() throws IOException {
            // After close, no change events arrive, so get keeps returning the last value it read.
            mNodeCache.close();
        }
    }
}

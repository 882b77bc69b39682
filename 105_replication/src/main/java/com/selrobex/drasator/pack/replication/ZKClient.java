package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.pack.replication.data.StringData;
import com.selrobex.drasator.pack.replication.data.ZKData;
import com.google.common.annotations.VisibleForTesting;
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
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.curator.framework.api.BackgroundPathable;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a configured connection of sorts to Zookeeper. Wraps up a connection and provides interfaces to manage
 * Zookeeper to avoid having to write boilerplate code all over the place.
 */
public class ZKClient implements Closeable {

	private static final Logger LOGGER = LoggerFactory.getLogger(ZKClient.class);

	/**
	 * The underlying curator
	 */
	private final CuratorFramework mCurator;

	/**
	 * Simple cache for registering listeners on the participants so we know when there have been changes
	 */
	private final ZkSet mParticipants;

    /**
     * Flag indicating the connection to Zookeeper is suspended. Once the connection returns to CONNECTED state, either
     * normally or through reconnect, this flag will be cleared.
     */
    private final AtomicBoolean mIsSuspended;

	/**
	 * Construct with an already built CuratorFramework client.
	 *
	 * @param theCurator the curator framework instance to use
	 */
	private ZKClient(CuratorFramework theCurator) {
		this.mCurator = theCurator;
        // The flag starts false even though no connection state has been reported yet.
        this.mIsSuspended = new AtomicBoolean(false);
        try {
            // This passes this before construction is finished; ZkSet immediately calls
            // newPathChildrenCache, which reads mCurator, so mCurator must be assigned first.
            this.mParticipants = new ZkSet(this, Paths.PARTICIPANTS);
        }
        catch (Exception e) {
            // The ZkSet constructor throws a checked Exception, which is wrapped here so that
            // neither constructor has to declare it.
            throw new RuntimeException(e);
        }
	}

    /**
     * Creates a ZK Client using the settings of the given builder
     * 
     * @param theBuilder the builder holding the Curator Framework and connection state handlers
     */
    protected ZKClient(final Builder theBuilder) {
        this(theBuilder.mCuratorFramework);
        
        // Register a connection state listener to update the mIsSuspended flag.
        final ConnectionStateListener aConnectionStateListener = new ConnectionStateListener() {
        
            @Override
            public void stateChanged(final CuratorFramework theCurator, final ConnectionState newState) {
                LOGGER.trace("Curator connection state change - state {} newstate {}", theCurator.getState(), newState);
                // The flag is true for every state other than CONNECTED and RECONNECTED, so it
                // stays set after LOST as well as after SUSPENDED.
                mIsSuspended.set(newState != ConnectionState.RECONNECTED && newState != ConnectionState.CONNECTED);

                // Callbacks run only while Curator is STARTED, so state changes reported during or
                // after close do not trigger them. A null callback means no action for that state.
                if (newState == ConnectionState.RECONNECTED && theBuilder.mOnReconnect != null && theCurator.getState() == CuratorFrameworkState.STARTED) {
                    try {
                        theBuilder.mOnReconnect.call();
                    } catch (final Throwable e) {
                        // This rethrows unchecked exceptions and Errors as they are, and wraps
                        // checked exceptions in a RuntimeException raised from the listener.
                        Throwables.propagate(e);
                    }
                } else if (newState == ConnectionState.SUSPENDED && theBuilder.mOnSuspended != null && theCurator.getState() == CuratorFrameworkState.STARTED) {
                    try {
                        theBuilder.mOnSuspended.call();
                    } catch (final Throwable e) {
                        Throwables.propagate(e);
                    }
                } else if (newState == ConnectionState.LOST && theBuilder.mOnLoss != null && theCurator.getState() == CuratorFrameworkState.STARTED) {
                    try {
                        theBuilder.mOnLoss.call();
                    } catch (final Throwable e) {
                        Throwables.propagate(e);
                    }
                }
            }
        };
        // The listener is added after the participant cache has already started, so state changes
        // before this point do not update mIsSuspended.
        mCurator.getConnectionStateListenable().addListener(aConnectionStateListener);
    }

    /**
     * Create a new {@code Builder}
     * 
     * @param theCurator the curator framework instance to use
     * @return a new builder
     */
    public static Builder builder(final CuratorFramework theCurator) {
        return new Builder(theCurator);
    }

    /**
     * Builder to create ZK Client with handlers for connection state changes.
     */
    public static class Builder {

        private CuratorFramework mCuratorFramework;

        private Callable<Void> mOnReconnect;

        private Callable<Void> mOnSuspended;

        private Callable<Void> mOnLoss;

        /**
         * This is package-private, so outside the package use ZKClient.builder.
         */
        Builder(final CuratorFramework theCuratorFramework) {
            mCuratorFramework = theCuratorFramework;
        }

        /**
         * A later call replaces an earlier one, and passing null disables the callback.
         */
        public Builder onConnReconnect(final Callable<Void> theFunction) {
            mOnReconnect = theFunction;
            return this;
        }

        public Builder onConnSuspended(final Callable<Void> theFunction) {
            mOnSuspended = theFunction;
            return this;
        }

        public Builder onConnLoss(final Callable<Void> theFunction) {
            mOnLoss = theFunction;
            return this;
        }

        /**
         * Builds the ZK client with the settings in this builder.
         * 
         * @return the new client
         */
        public ZKClient build() {
            return new ZKClient(this);
        }

    }

	/**
	 * @return returns the internal Zookeeper framework/client.
	 */
	public CuratorFramework getCurator() {
		return mCurator;
	}

    /**
     * Returns true if the connection to Zookeeper is in neither CONNECTED nor RECONNECTED state.
     * 
     * @return true if the connection is suspended
     */
    public boolean isSuspended() {
        // This also returns true after the connection is LOST. It returns false before the first
        // state event.
        return mIsSuspended.get();
    }

	/**
	 * Check the stat of the node at the specified path
	 *
	 * @param theNodePath the node path to check
	 * @return true if the node exists, false otherwise.
	 * @throws Exception it it fails.
	 */
	public boolean nodeExists(final String theNodePath) throws Exception {
		return mCurator.checkExists().forPath(theNodePath) != null;
	}

	/**
	 * Create a node at the specified path within zookeeper.
     * If the node currently exists nothing is done. Additionally, this will create any missing parent nodes.
	 *
     * @param theNodePath where to create the node
     * @throws Exception if unable to create node
	 */
	public void createNode(final String theNodePath) throws Exception {
        if (!nodeExists(theNodePath)) {
            // Parents are created with no data; when the node already exists nothing is written.
            mCurator.create().creatingParentsIfNeeded().forPath(theNodePath);
        }
	}

	/**
	 * Create an ephemeral Znode at the given path. Missing parent nodes will be created.
     * 
     * @param theNodePath where to create the node
     * @throws Exception if unable to create node
	 */
    public void createEphemeralNode(final String theNodePath) throws Exception {
        ((ACLBackgroundPathAndBytesable<?>) mCurator.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL))
                .forPath(theNodePath);
    }

    /**
     * Create an ephemeral Znode at the given path with the given data as the contents of the node. Missing parent
     * nodes will be created.
     * 
     * @param theNodePath where to create the node
     * @param theData the contents of the node
     * @throws Exception if unable to create node
     */
    public void createEphemeralNode(final String theNodePath, final byte[] theData) throws Exception {
        ((ACLBackgroundPathAndBytesable<?>) mCurator.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL))
                .forPath(theNodePath, theData);
    }

    /**
     * Remove the node at the given path along with its children
     * 
     * @param theNodePath
     *            path to remove
     * @throws Exception
     *             if unable to access zookeeper
     */
    public void removeNode(final String theNodePath) throws Exception {
        // With guaranteed, Curator keeps retrying the delete in the background if the connection
        // fails during the call. The whole subtree is removed.
        mCurator.delete().guaranteed().deletingChildrenIfNeeded().forPath(theNodePath);
    }

    /**
     * Convenience method to set the given String to the node at the path. If the node does not exist it will be
     * created.
     * 
     * @param theNodePath
     *            where to store the String
     * @param theData
     *            the String to store
     * @throws Exception
     */
    public void setNodeData(final String theNodePath, final String theData) throws Exception {
        setNodeData(theNodePath, new StringData(theData));
    }

    /**
     * Set the given ZkData to the specified Znode. If it does not exist will it will be created.
     * 
     * @param theNodePath
     *            the path to store the data
     * @param theData
     *            data to store in node
     * @throws Exception
     */
    public void setNodeData(final String theNodePath, final ZKData theData) throws Exception {
        setNodeData(theNodePath, theData, true);
    }

    /**
     * Set the given ZkData to the specified Znode. If it does not exist will it will be created if theIsEnsure is true.
     * 
     * @param thePath
     *            the path to store the data
     * @param theData
     *            data to store in node
     * @throws Exception
     */
    public void setNodeData(final String thePath, final ZKData theData, final boolean theIsEnsure) throws Exception {
        // Without ensure, setData on a missing node fails in ZooKeeper. Creating the node and
        // writing to it are two separate operations.
        if (theIsEnsure && !nodeExists(thePath)) {
            createNode(thePath);
        }
        // No version is passed, so this overwrites whatever the node currently holds.
        mCurator.setData().forPath(thePath, theData.toBytes());
    }

    /**
	 * Retrieve the contents of the node at the specified path
	 *
     * @param thePath the path to retrieve the node data from
	 * @return the data from the node
     * @throws Exception
	 */
	public byte[] getNodeData(final String thePath) throws Exception {
		return mCurator.getData().forPath(thePath);
	}

    /**
     * Return the direct children of the given node.
     * 
     * @param theNodePath
     *            root node to read
     * @return List of the children names
     * @throws Exception
     */
    public List<String> getChildren(final String theNodePath) throws Exception {
        // This returns child names only, not full paths, and ZooKeeper does not order them.
        return mCurator.getChildren().forPath(theNodePath);
    }

    /**
     * Adds a watcher to a Znode and returns true if this Znode exists.
     * 
     * @param theWatcher
     *            {@link CuratorWatcher} to add when creating the watch
     * @param thePath
     *            the path to create the watcher for
     * @throws Exception
     *             if anything fails
     * @return true if the znode at the path exists at the time of creating the watch.
     */
    public boolean registerExistsWatch(final CuratorWatcher theWatcher, final String thePath) throws Exception {
        // ZooKeeper sets the watch even when the node is absent, so it also fires when the node is
        // later created.
        return mCurator.checkExists().usingWatcher(theWatcher).forPath(thePath) != null;
    }

	/**
	 * Gets a list of children for the node specified in the path. The resulting list of children is automatically set up
	 * to be watched for change within zookeeper.
	 *
	 * @param theWatcher the watch to set on the node
	 * @param thePath the node to register for.
     * @return List of the children names
	 * @throws Exception
     *             if zookeeper failed the operation
	 */
    public List<String> registerChildrenWatcher(final CuratorWatcher theWatcher, final String thePath) throws Exception {
        // ZooKeeper watches fire once; the caller must call this again to keep watching.
        return mCurator.getChildren().usingWatcher(theWatcher).forPath(thePath);
	}

	/**
	 * Creates a Cache for all the direct children of the Znode at the specified <tt>thePath</tt>. Changes to the
	 * children of the node will be updated into the cache and events will be fired for all mutations to the Znode
	 * AFTER {@link org.apache.curator.framework.recipes.cache.PathChildrenCache#start()} has been called.
	 * 
	 * @param thePath the Znode to create the cache for
	 * @return the path children cache for the znode
	 */
	public PathChildrenCache newPathChildrenCache(final String thePath) {
		return newPathChildrenCache(thePath, false);
	}

	/**
	 * Creates a Cache for all the direct children of the Znode at the specified <tt>thePath</tt>. Changes to the
	 * children of the node will be updated into the cache and events will be fired for all mutations to the Znode
	 * AFTER {@link org.apache.curator.framework.recipes.cache.PathChildrenCache#start()} has been called. If
	 * isCacheData is true the cache will make a local copy of the children's data. If false, it will only store the
	 * children.
	 * 
	 * @param thePath the Znode to create the cache for
	 * @param isCacheData make a local cache of the children data
	 * @return the path children cache for the znode
	 */
	public PathChildrenCache newPathChildrenCache(final String thePath, final boolean isCacheData) {
        // Data is not stored compressed, and cache events are delivered on the shared Drasator
        // executor.
        return new PathChildrenCache(this.mCurator, thePath, isCacheData, false, DrasatorExecutor.get());
	}

    /**
     * Returns the cached set of Zookeeper participants in the cluster. This value is refreshed after the set of
     * participants changes.
     * 
     * @return the participant ids
     * @throws Exception
     *             if unable to query zookeeper
     */
    public Collection<String> getParticipantIds() throws Exception {
        // This may lag behind ZooKeeper until the cache delivers a child event.
        return mParticipants.get();
    }

    /**
     * Get the Znode path for the participant with the given id.
     */
	public String getParticipantPath(final String theParticipantID) {
		return Paths.PARTICIPANTS + "/" + theParticipantID;
	}

	public boolean isClosed() {
		// A client that is not yet started is neither closed nor started.
		return mCurator.getState() == CuratorFrameworkState.STOPPED;
	}

	public boolean isStarted() {
		return mCurator.getState() == CuratorFrameworkState.STARTED;
	}

	@Override
	public void close() throws IOException {
        // The cache is closed first because it runs on mCurator.
        mParticipants.close();

		// Make sure not to close if it is already stopped somehow.
		if (mCurator.getState() != CuratorFrameworkState.STOPPED) {
			mCurator.close();
		}
	}

	/**
	 * Reads the remote address of the underlying Zookeeper connection via reflection.
	 *
	 * @return the remote socket address
	 * @throws Exception if the reflective lookup fails
	 */
	@VisibleForTesting
	public InetSocketAddress remoteAddress() throws Exception {
		final ZooKeeper aZooKeeper = mCurator.getZookeeperClient().getZooKeeper();
		// getDeclaredMethod finds only methods declared on the exact runtime class; setAccessible
		// is needed because the method is not public.
		final Method aCnxnMethod = aZooKeeper.getClass().getDeclaredMethod("testableRemoteSocketAddress");
		aCnxnMethod.setAccessible(true);
		final InetSocketAddress aAddr = (InetSocketAddress) aCnxnMethod.invoke(aZooKeeper);

		// This is checked only when assertions are enabled; otherwise null can be returned.
		assert aAddr != null;

		return aAddr;
	}

	/**
	 * Simple helper for registering listeners for a path and maintaining a list of children for a given zookeeper path.
	 */
    private static final class ZkSet implements PathChildrenCacheListener, Closeable {

		/**
		 * The initial empty set is never returned, because mIsDirty starts true and forces a read
		 * on the first get.
		 */
		private ImmutableSet<String> mSet = ImmutableSet.of();

		private volatile boolean mIsDirty = true;

        private final ZKClient mZKClient;

		private final PathChildrenCache mPathCache;

		private final String mPath;

        ZkSet(final ZKClient theClient, final String thePath) throws Exception {
			mZKClient = theClient;
			mPath = thePath;

			// The cache does not keep child data; it is used only to learn that the children
			// changed.
			mPathCache = mZKClient.newPathChildrenCache(mPath);

			mPathCache.getListenable().addListener(this, DrasatorExecutor.get());

			// Events are only delivered after start, so the listener is registered first.
			mPathCache.start();
		}

		@Override
		public void childEvent(final CuratorFramework client, final PathChildrenCacheEvent event) throws Exception {
			// The event contents are ignored; any child change forces the next get to read again.
			mIsDirty = true;
		}

		public Set<String> get() throws Exception {
			if (mIsDirty) {
				// The set is read directly from ZooKeeper rather than from the cache contents, so
				// each dirty get costs one round trip.
				mIsDirty = false;
				try {
					mSet = ImmutableSet.copyOf(mZKClient.getChildren(mPath));
				} catch (final Exception e) {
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
}

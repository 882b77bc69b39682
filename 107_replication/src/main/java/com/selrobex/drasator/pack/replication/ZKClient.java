/*
 * Wraps a CuratorFramework with node helpers that check existence first, so reads of a missing
 * node give null or an empty list instead of an error. Builder registers a connection listener
 * that tracks suspension and runs optional callbacks, while the private constructor starts two
 * caches: a children cache on the participants node and a node cache on the coordinator node. Each
 * cache only marks its view dirty on change, and the next getParticipantIds or getCoordinator call
 * rereads ZooKeeper once. Use builder(curator), the onConn setters, then build; close shuts both
 * caches and then the framework.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.pack.replication.data.ParticipantZKData;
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
import java.util.Collections;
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

public final class ZKClient implements Closeable {

	private static final Logger LOGGER = LoggerFactory.getLogger(ZKClient.class);

	private final CuratorFramework mCurator;

	private final ZkSet mParticipants;
	private final ZKRef mCoordinator;

	private final AtomicBoolean mIsSuspended;

	/**
	 * Builds both caches in order; if the coordinator cache fails, the participants cache already
	 * started is closed before the failure goes on, and every failure leaves wrapped in a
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

	private ZKClient(final Builder theBuilder) {
		this(theBuilder.mCuratorFramework);

		// Runs on Curator's event thread; each callback fires only while the framework is STARTED,
		// so no callback runs once the framework is stopped.
		ConnectionStateListener aConnectionStateListener = new ConnectionStateListener() {

			@Override
			public void stateChanged(CuratorFramework theCurator, ConnectionState newState) {

				LOGGER.trace("Curator connection state change - state {} newstate {}", theCurator.getState(), newState);

				// Any state other than CONNECTED and RECONNECTED, such as SUSPENDED or LOST,
				// counts as suspended; the first CONNECTED clears the flag but runs no callback.
				mIsSuspended.set(newState != ConnectionState.RECONNECTED && newState != ConnectionState.CONNECTED);

				if (newState == ConnectionState.RECONNECTED && theBuilder.mOnReconnect != null && theCurator.getState() == CuratorFrameworkState.STARTED) {
					try {
						theBuilder.mOnReconnect.call();
					}
					catch (Throwable e) {
						// Guava rethrows an unchecked throwable as is and wraps a checked one in
						// RuntimeException, so a callback failure leaves the listener instead of
						// being swallowed.
						Throwables.propagate(e);
					}
				}
				else if (newState == ConnectionState.SUSPENDED && theBuilder.mOnSuspended != null && theCurator.getState() == CuratorFrameworkState.STARTED) {
					try {
						theBuilder.mOnSuspended.call();
					}
					catch (Throwable e) {
						Throwables.propagate(e);
					}
				}
				else if (newState == ConnectionState.LOST && theBuilder.mOnLoss != null && theCurator.getState() == CuratorFrameworkState.STARTED) {
					try {
						theBuilder.mOnLoss.call();
					}
					catch (Throwable e) {
						Throwables.propagate(e);
					}
				}
			}
		};

		mCurator.getConnectionStateListenable().addListener(aConnectionStateListener);
	}

	public static Builder builder(CuratorFramework theCurator) {
		return new Builder(theCurator);
	}

	/**
	 * Each callback is optional; one left null means that state change only updates the suspended
	 * flag.
	 */
	public static class Builder {

		private CuratorFramework mCuratorFramework;

		private Callable<Void> mOnReconnect;
		private Callable<Void> mOnSuspended;
		private Callable<Void> mOnLoss;

		Builder(CuratorFramework theCuratorFramework) {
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

	public void createNode(String theNodePath) throws Exception {
		// The check and the create are separate calls. If another client creates the node in
		// between, the node already exists as wanted.
		if (nodeExists(theNodePath) == false) {
			try {
				mCurator.create().creatingParentsIfNeeded().forPath(theNodePath);
			}
			catch (KeeperException.NodeExistsException e) {
				LOGGER.trace("Node {} was created concurrently", theNodePath);
			}
		}
	}

	/**
	 * If the node exists, nothing is written and theData is dropped. ZooKeeper removes an
	 * ephemeral node when this session ends, and a NodeExistsException from a concurrent create
	 * reaches the caller.
	 */
	public void createEphemeralNode(String theNodePath, byte[] theData) throws Exception {
		if (nodeExists(theNodePath) == false) {
			mCurator.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(theNodePath, theData);
		}
	}

	public void removeNode(String theNodePath) throws Exception {
		if (nodeExists(theNodePath)) {
			// guaranteed makes Curator keep retrying the delete in the background if the
			// connection fails, and the whole subtree under the path is removed.
			mCurator.delete().guaranteed().deletingChildrenIfNeeded().forPath(theNodePath);
		}
	}

	public void setNodeData(String thePath, String theData) throws Exception {
		setNodeData(thePath, new StringData(theData));
	}

	public void setNodeData(String thePath, ZKData theData) throws Exception {
		setNodeData(thePath, theData, true);
	}

	/**
	 * With theIsEnsure false the node must already exist, or ZooKeeper rejects the write with
	 * NoNodeException; with true a missing node and its parents are created empty first.
	 */
	public void setNodeData(String thePath, ZKData theData, boolean theIsEnsure) throws Exception {
		if (theIsEnsure && !nodeExists(thePath)) {
			createNode(thePath);
		}

		mCurator.setData().forPath(thePath, theData.toBytes());
	}

	/**
	 * Null means the node is missing, which differs from a node holding an empty array.
	 */
	public byte[] getNodeData(String thePath) throws Exception {
		if (nodeExists(thePath)) {
			return mCurator.getData().forPath(thePath);
		}

		return null;
	}

	public List<String> getChildren(String theNodePath) throws Exception {
		if (nodeExists(theNodePath)) {
			return mCurator.getChildren().forPath(theNodePath);
		}

		return Collections.emptyList();
	}

	/**
	 * ZooKeeper sets the watch even when the node is absent, so the watcher also fires on
	 * creation; the result tells whether it exists now.
	 */
	public boolean registerExistsWatch(CuratorWatcher theWatcher, String thePath) throws Exception {
		return mCurator.checkExists().usingWatcher(theWatcher).forPath(thePath) != null;
	}

	/**
	 * Unlike getChildren, there is no existence check, so a missing path makes ZooKeeper throw
	 * NoNodeException.
	 */
	public List<String> registerChildrenWatcher(CuratorWatcher theWatcher, String thePath) throws Exception {
		return mCurator.getChildren().usingWatcher(theWatcher).forPath(thePath);
	}

	public PathChildrenCache newPathChildrenCache(String thePath) {
		// Child data is not cached, and events run on the shared Drasator executor. ZkSet uses the
		// events only as a change signal.
		return new PathChildrenCache(mCurator, thePath, false, false, DrasatorExecutor.get());
	}

	public Collection<String> getParticipantIds() throws Exception {
		return mParticipants.get();
	}

	public String getCoordinator() throws Exception {
		return mCoordinator.get();
	}

	/**
	 * For ID "p1" this gives "/participants/p1".
	 */
	public String getParticipantPath(String theParticipantID) {
		return Paths.PARTICIPANTS + "/" + theParticipantID;
	}

	/**
	 * A missing node gives null bytes, which fromBytes turns into an instance with no flag, so the
	 * result is false.
	 */
	public boolean isParticipantEnabled(String theParticipantID) throws Exception {
		final String aPath = getParticipantPath(theParticipantID);
		final ParticipantZKData aZKData = ParticipantZKData.fromBytes(getNodeData(aPath));
		return aZKData.isEnabled();
	}

	public boolean isClosed() {
		return mCurator.getState() == CuratorFrameworkState.STOPPED;
	}

	public boolean isStarted() {
		return mCurator.getState() == CuratorFrameworkState.STARTED;
	}

	@Override
	public void close() throws IOException {
		mParticipants.close();
		mCoordinator.close();

		// The state check keeps a second close from closing the framework again; the caches are
		// closed first while the framework still runs.
		if (mCurator.getState() != CuratorFrameworkState.STOPPED) {
			mCurator.close();
		}
	}

	@VisibleForTesting
	public InetSocketAddress remoteAddress() throws Exception {
		ZooKeeper aZooKeeper = mCurator.getZookeeperClient().getZooKeeper();

		// the remote address is only reachable through a non-public ZooKeeper method
		Method aCnxnMethod = aZooKeeper.getClass().getDeclaredMethod("testableRemoteSocketAddress");

		aCnxnMethod.setAccessible(true);

		InetSocketAddress aAddr = (InetSocketAddress) aCnxnMethod.invoke(aZooKeeper);

		// Checked only when assertions are enabled.
		assert aAddr != null;

		return aAddr;
	}

	/**
	 * Provides a set of zookeeper paths which are managed internally
	 */
	private static final class ZkSet implements PathChildrenCacheListener, Closeable {

		/**
		 * Last snapshot of child names; it is replaced whole and never changed in place, so a
		 * returned set stays stable.
		 */
		private ImmutableSet<String> mSet;
		/**
		 * Written by the cache listener thread and read by get, hence volatile.
		 */
		private volatile boolean mIsDirty;

		private final ZKClient mZKClient;

		private final PathChildrenCache mPathCache;

		private final String mPath;

		ZkSet(ZKClient theClient, String thePath) throws Exception {
			mSet = ImmutableSet.of();
			// Starting dirty makes the first get read ZooKeeper.
			mIsDirty = true;
			mZKClient = theClient;
			mPath = thePath;

			mPathCache = mZKClient.newPathChildrenCache(mPath);

			mPathCache.getListenable().addListener(this, DrasatorExecutor.get());
			mPathCache.start();
		}

		@Override
		public void childEvent(final CuratorFramework theClient, final PathChildrenCacheEvent theEvent) throws Exception {
			// Every event kind only flags the set stale; the child names come from a fresh
			// getChildren in get.
			mIsDirty = true;
		}

		public Set<String> get() throws Exception {
			if (mIsDirty) {
				// Cleared before the read, so an event that lands during the read sets it again
				// and the next get rereads instead of losing that change.
				mIsDirty = false;
				try {
					mSet = ImmutableSet.copyOf(mZKClient.getChildren(mPath));
				}
				catch (Exception e) {
					// Restored so the next call tries the read again.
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

	private static final class ZKRef implements Closeable {

		private final NodeCache mNodeCache;

		private final ZKClient mZKClient;

		private final String mPath;

		/**
		 * Same stale-flag scheme as ZkSet: the listener sets it, get clears it before reading.
		 */
		private volatile boolean mIsDirty = true;

		private String aRef = null;

		private ZKRef(final ZKClient theZKClient, String thePath) throws Exception {
			this.mZKClient = theZKClient;
			this.mPath = thePath;

			this.mNodeCache = new NodeCache(mZKClient.getCurator(), thePath);

			NodeCacheListener aListener = () -> {
                LOGGER.debug("Detected change of reference {}", mPath);

                mIsDirty = true;
            };

			mNodeCache.getListenable().addListener(aListener, DrasatorExecutor.get());
			mNodeCache.start();
		}

		private String get() {
			if (mIsDirty) {
				mIsDirty = false;
				try {
					byte[] aData = mZKClient.getNodeData(Paths.CURRENT_COORDINATOR);
					// Bytes decode with the platform default charset; a missing node gives null.
					aRef = aData != null ? new String(aData) : null;
				}
				catch (Throwable e) {
					// Any read failure gives null for this call, and the node is read again on
					// the next call.
					LOGGER.warn("Failed to read reference {}", mPath, e);
					aRef = null;
					mIsDirty = true;
				}
			}

			return aRef;
		}

		@Override
		public void close() throws IOException {
			mNodeCache.close();
		}
	}
}

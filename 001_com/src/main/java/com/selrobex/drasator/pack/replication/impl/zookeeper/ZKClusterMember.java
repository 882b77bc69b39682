/*
 * Represents this process as a member of a ZooKeeper-backed cluster. joinCluster creates an
 * ephemeral sequential znode named after the node id, removes older znodes carrying the same id,
 * and registers a connection-state listener. Membership state lives in an atomic reference that
 * moves between INACTIVE, SUSPENDED and ACTIVE by compare-and-set or getAndSet, and each
 * transition is reported to the registered listeners. checkActive arms a watch on the znode
 * through verifyActive, so deleting or recreating the znode marks the member inactive.
 * leaveCluster deletes the znode, and connections are delegated to the connector.
 */
package com.selrobex.drasator.pack.replication.impl.zookeeper;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.pack.ClusterNodeType;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterJoiner;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.PackAdminConnection;
import com.selrobex.drasator.pack.replication.PackConnection;
import com.selrobex.drasator.pack.replication.impl.ClusterMemberConnector;
import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.data.Stat;

public class ZKClusterMember extends ClusterMember implements ZKPathed, ClusterJoiner {

	private final CuratorFramework mFramework;
	private final ZkCluster mCluster;
	private final String mId;

	/**
	 * Full path of the sequential znode created by joinCluster; null until then, and read by
	 * verifyActive and leaveCluster.
	 */
	private volatile String zkNode;

	/**
	 * Starts INACTIVE; leaveCluster and suspend change it by compare-and-set retry loops, the
	 * other paths by getAndSet.
	 */
	private volatile AtomicReference<State> currentState = new AtomicReference<>(State.INACTIVE);

	/**
	 * Wall-clock milliseconds set by joinCluster just before the first checkActive; zero before
	 * joining.
	 */
	private volatile long joinTimestamp;

	/**
	 * Copy-on-write so listeners can be added or removed while notifyStateChange iterates on an
	 * executor thread.
	 */
	private final List<MembershipListener> listeners = new CopyOnWriteArrayList<>();

	private final ClusterMemberConnector mClusterNode;

	private final ExecutorService mBackgroundExecutor;

	ZKClusterMember(String nodeId, ClusterMemberConnector clusterFactory, CuratorFramework theFramework, ZkCluster theCluster, ExecutorService theBackgroundExecutor) {
		// Only the node id is checked; the other arguments are stored as given.
		Preconditions.checkNotNull(nodeId, "Must have a node id to join a cluster!");
		mFramework = theFramework;
		mCluster = theCluster;
		this.mId = nodeId;
		mClusterNode = clusterFactory;
		this.mBackgroundExecutor = theBackgroundExecutor;
	}

	@Override
	public String getZKNode() {
		return this.zkNode;
	}

	@Override
	public String getAddress() {
		return this.mId;
	}

	@Override
	public ClusterNodeType getNodeType() {
		return ClusterNodeType.FULL;
	}

	@Override
	public void setNodeType(ClusterNodeType theType) {
		throw new UnsupportedOperationException(String.format("We cannot upgrade a FULL node to %s", theType.name()));
	}

	@Override
	public State currentState() {
		return this.currentState.get();
	}

	@Override
	public boolean isCoordinator() {
		ClusterMember currentCoordinator = this.mCluster.getCurrentCoordinator();
		// A null coordinator gives false.
		return currentCoordinator != null && currentCoordinator.equals(this);
	}

	@Override
	public String toString() {
		return getId();
	}

	@Override
	public Cluster getOwningCluster() {
		return this.mCluster;
	}

	@Override
	public String getId() {
		return this.mId;
	}

	@Override
	public long getJoinTimestamp() {
		return this.joinTimestamp;
	}

	@Override
	public void addStateChangeListener(MembershipListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void removeStateChangeListener(MembershipListener listener) {
		this.listeners.remove(listener);
	}

	@Override
	public void leaveCluster() throws DrasatorException {
		State oldState;
		// Only one concurrent caller wins the swap to INACTIVE and goes on; an already INACTIVE
		// member returns without telling the cluster.
		do {
			// Make sure we won't leave twice
			oldState = this.currentState.get();
			if (oldState == State.INACTIVE) {
				return;
			}
		}
		while (!this.currentState.compareAndSet(oldState, State.INACTIVE));

		if (oldState == State.ACTIVE) {
			// Only an ACTIVE member deletes its znode, and guaranteed() has Curator keep retrying
			// the delete if the connection fails. NONODE is accepted because the ephemeral node
			// may already be gone.
			try {
				this.mFramework.delete().guaranteed().forPath(this.zkNode);
			}
			catch (KeeperException ke) {
				if (ke.code() != KeeperException.Code.NONODE) {
					throw new DrasatorException("Unexpected error leaving cluster", ke);
				}
			}
			catch (Exception theE) {
				throw new DrasatorException(theE);
			}
		}

		this.mCluster.leftCluster(this);
	}

	@Override
	public void suspend() throws DrasatorException {
		// Returns once the state is INACTIVE or SUSPENDED. After a successful swap the next pass
		// sees SUSPENDED and returns, and a failed swap means another thread changed the state, so
		// it is read again.
		while (true) {
			State oldState = this.currentState.get();
			switch (oldState) {
				case INACTIVE:
				case SUSPENDED:
					return;
				default:
					if (this.currentState.compareAndSet(oldState, State.SUSPENDED)) {
						this.mBackgroundExecutor.submit(()->{
							notifyStateChange(oldState, State.SUSPENDED);
						});
					}
			}
		}
	}

	@Override
	public PackConnection getConnection(String theDb) throws DrasatorException {
		return this.mClusterNode.getConnection(this, theDb);
	}

	@Override
	public PackAdminConnection getAdminConnection() throws DrasatorException {
		return this.mClusterNode.getAdminConnection(this);
	}

	@Override
	public void close() throws DrasatorException {
		leaveCluster();
	}

	@Override
	public void joinCluster() throws Exception {
		// EPHEMERAL_SEQUENTIAL makes ZooKeeper append a zero-padded counter, so id "node1" yields
		// a path such as ".../node1-0000000007" that vanishes when the session ends.
		String myZNode = this.mFramework.create().withMode(CreateMode.EPHEMERAL_SEQUENTIAL).forPath(this.mCluster.clusterMembershipPath + "/" + this.mId + "-");

		// The digits after the last dash become the sequence number, e.g. "0000000007" gives 7.
		long myZNodeId = Long.parseLong(myZNode.substring(myZNode.lastIndexOf("-") + 1));

		List<String> allMembers = this.mFramework.getChildren().forPath(this.mCluster.clusterMembershipPath);

		List<String> myNodeDuplicates = null;

		for (String member : allMembers) {
			// Splitting at the last dash keeps dashes inside ids, e.g. "a-b-0000000003" gives node
			// "a-b" and id 3. Every child must end in a dash and digits, or parseLong throws.
			int idCutoff = member.lastIndexOf("-");

			long id = Long.parseLong(member.substring(idCutoff + 1));

			String node = member.substring(0, idCutoff);

			// A matching node id with a different sequence number is an older znode of this same
			// node.
			if (node.equals(this.mId) && id != myZNodeId) {
				if (myNodeDuplicates == null) {
					myNodeDuplicates = new LinkedList<>();
				}
				myNodeDuplicates.add(member);
			}
		}

		// If we have any zookeeper nodes laying around that refer to
		// *us* and no one else, remove them from the cluster
		if (myNodeDuplicates != null) {
			// Clean up the zookeeper nodes
			for (String dupNode : myNodeDuplicates) {
				try {
					// NONODE is ignored because the duplicate may already have been removed or
					// expired.
					this.mFramework.delete().forPath(this.mCluster.clusterMembershipPath + "/" + dupNode);
				}
				catch (KeeperException ke) {
					if (ke.code() != KeeperException.Code.NONODE) {
						throw new DrasatorException(ke);
					}
				}
				catch (Exception theE) {
					throw new DrasatorException(theE);
				}
			}
		}

		// Set only after cleanup; verifyActive needs it.
		this.zkNode = myZNode;

		// LOST makes the member inactive and SUSPENDED suspends it. RECONNECTED re-checks the
		// znode on the executor, because checkActive blocks on ZooKeeper.
		this.mFramework.getConnectionStateListenable().addListener((client, newState) -> {
			switch (newState) {
				case LOST:
					inactive();
					break;
				case SUSPENDED:
					suspend();
					break;
				case RECONNECTED:
					this.mBackgroundExecutor.submit(() -> {
						// If the znode still exists, checkActive has already set ACTIVE and
						// re-armed the watch. Otherwise an already INACTIVE member re-sends
						// INACTIVE to INACTIVE, and any other state goes through inactive().
						if (!checkActive()) {
							State oldState = this.currentState.get();

							if (oldState == State.INACTIVE) {
								notifyStateChange(oldState, State.INACTIVE);
							}
							else {
								inactive();
							}
						}
						return null;
					});
					break;
			}
		});

		this.joinTimestamp = System.currentTimeMillis();
		// The first check sets the watch and, if the znode exists, makes the member ACTIVE.
		checkActive();
	}

	private boolean checkActive() throws Exception {
		// Notifies on the calling thread, even when the state was already ACTIVE.
		if (verifyActive()) {
			State oldState = this.currentState.getAndSet(State.ACTIVE);
			notifyStateChange(oldState, State.ACTIVE);
			return true;
		}
		return false;
	}

	private void inactive() {
		// Tells the cluster every time, but listeners hear only of a real change away from
		// INACTIVE.
		State oldState = this.currentState.getAndSet(State.INACTIVE);
		this.mCluster.leftCluster(this);

		if (oldState != State.INACTIVE) {
			this.mBackgroundExecutor.submit(()-> {
				notifyStateChange(oldState, State.INACTIVE);
			});
		}
	}

	/**
	 * A one-shot watch armed by verifyActive. NodeCreated fires only if the znode was absent when
	 * checked, and NodeDeleted fires when it goes away. Each firing uses the watch up, and only
	 * the next checkActive re-arms it.
	 */
	private final CuratorWatcher deleteWatcher = new CuratorWatcher() {

		@Override
		public void process(WatchedEvent event) throws Exception {
			switch (event.getType()) {
				case None:
					dealWithConnectionEvent(event);
					break;
				case NodeCreated:
				case NodeDeleted:
					inactive();
					break;
				case NodeChildrenChanged:
				case NodeDataChanged:
				default:
					break;
			}
		}

		private void dealWithConnectionEvent(WatchedEvent theEvent) {
			switch (theEvent.getState()) {
				case Disconnected:
					suspend();
					break;
				case SyncConnected:
					// Could be a Reconnect, do a checkActive
					if (ZKClusterMember.this.currentState.get() == State.SUSPENDED) {
						ZKClusterMember.this.mBackgroundExecutor.submit(() -> {
							checkActive();
							return null;
						});
					}
					break;
				case Expired:
					// Unlike inactive(), this does not tell the cluster, and it notifies even when
					// the state was already INACTIVE.
					State oldState = ZKClusterMember.this.currentState.getAndSet(State.INACTIVE);
					ZKClusterMember.this.mBackgroundExecutor.submit(() -> {
						notifyStateChange(oldState, State.INACTIVE);
					});
					break;
				default:
					throw new IllegalStateException("Unknown Connection state:" + theEvent.getState());
			}

		}
	};

	private boolean verifyActive() throws Exception {
		// checkExists sets the watch whether or not the znode exists; a null Stat means it is
		// gone.
		Stat stat = this.mFramework.checkExists().usingWatcher(deleteWatcher).forPath(this.zkNode);
		return stat != null;
	}

	private void notifyStateChange(State oldState, State newState) {
		// Listeners run in registration order, and one that throws stops the rest.
		this.listeners.forEach(theMembershipListener -> theMembershipListener.membershipStateChanges(oldState, newState));
	}
}

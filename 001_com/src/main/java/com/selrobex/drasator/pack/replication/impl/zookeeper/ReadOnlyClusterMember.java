/*
 * Represents a cluster member that is known only by its id and its ZooKeeper node path. The id
 * also serves as the member's address and its toString, and the join timestamp is fixed at -1.
 * Whether the member is coordinator is decided by comparing it with the owning cluster's current
 * coordinator. The connection methods pass this member to the shared connector.
 * removeStateChangeListener and close do nothing, so cleanup code that calls them on every member
 * does not fail.
 */
package com.selrobex.drasator.pack.replication.impl.zookeeper;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.pack.ClusterNodeType;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.PackAdminConnection;
import com.selrobex.drasator.pack.replication.PackConnection;
import com.selrobex.drasator.pack.replication.impl.ClusterMemberConnector;

/**
 * A ClusterMember that is always reported as active and cannot change state, be listened to, leave the cluster or be
 * suspended. Connections to it are obtained through the given ClusterMemberConnector.
 */
public class ReadOnlyClusterMember extends ClusterMember implements ZKPathed {
	private final String mId;
	private final String mZkNode;
	private final ZkCluster mCluster;
	private final ClusterMemberConnector mClusterNode;

	/**
	 * The constructor is package-private, so instances can only be created from inside this
	 * zookeeper package.
	 */
	ReadOnlyClusterMember(final String theId,
	                      final String theZkNode,
	                      final ZkCluster theCluster,
	                      final ClusterMemberConnector theClusterMemberConnector) {
		mId = theId;
		mZkNode = theZkNode;
		mCluster = theCluster;
		mClusterNode = theClusterMemberConnector;
	}

	@Override
	public String toString() {
		return getId();
	}

	@Override
	public String getZKNode() {
		return mZkNode;
	}

	@Override
	public String getAddress() {
		// No separate address is stored, so getId, getAddress and toString all return the same
		// string.
		return mId;
	}

	@Override
	public ClusterNodeType getNodeType() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void setNodeType(ClusterNodeType theType) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public State currentState() {
		return State.ACTIVE;
	}

	@Override
	public boolean isCoordinator() {
		// The check relies on equals against the cluster's current coordinator. A null coordinator
		// makes it false.
		return this.equals(mCluster.getCurrentCoordinator());
	}

	@Override
	public Cluster getOwningCluster() {
		return mCluster;
	}

	@Override
	public PackConnection getConnection(final String theDB) throws DrasatorException {
		// The member passes itself so that the connector can locate it by its id and address.
		return mClusterNode.getConnection(this, theDB);
	}

	@Override
	public PackAdminConnection getAdminConnection() throws DrasatorException {
		return mClusterNode.getAdminConnection(this);
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public long getJoinTimestamp() {
		// The value -1 marks that no join time is tracked for read-only members.
		return -1;
	}

	@Override
	public void addStateChangeListener(final MembershipListener listener) {
		throw new UnsupportedOperationException("Cannot listen for state changes on ReadOnly members");
	}

	/**
	 * This is a no-op. Adding a listener always throws, so there is never a listener to remove.
	 */
	@Override
	public void removeStateChangeListener(final MembershipListener listener) {

	}

	@Override
	public void leaveCluster() throws DrasatorException {
		throw new UnsupportedOperationException("ReadOnly members cannot leave the cluster!");
	}

	@Override
	public void suspend() throws DrasatorException {
		throw new UnsupportedOperationException("ReadOnly members cannot be suspended");
	}

	/**
	 * This is a no-op. The cluster and connector are shared, so closing this member must not close
	 * them.
	 */
	@Override
	public void close() throws DrasatorException {

	}

}

/*
 * Stands in for a cluster member that is not active: its state is always INACTIVE, it is never
 * coordinator and its join timestamp is 0. Leaving, suspending and closing do nothing, while
 * listeners and connections throw UnsupportedOperationException.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;

public class InactiveClusterMember extends ClusterMember {

    private final String mId;
    private final Cluster mCluster;

    public InactiveClusterMember(String theId, Cluster theCluster) {
        mId = theId;
        mCluster = theCluster;
    }

    @Override
    public String getAddress() {
        // The address and the id are the same string, and because ClusterMember's equals and
        // hashCode use only getId, this member equals any member with the same id.
        return mId;
    }

    @Override
    public State currentState() {
        return State.INACTIVE;
    }

    @Override
    public boolean isCoordinator() {
        return false;
    }

    @Override
    public Cluster getOwningCluster() {
        return mCluster;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public long getJoinTimestamp() {
        return 0;
    }

    @Override
    public void addStateChangeListener(MembershipListener theListener) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void removeStateChangeListener(MembershipListener theListener) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void leaveCluster() throws DrasatorException {
        // no-op
    }

    @Override
    public void suspend() throws DrasatorException {
        // no-op
    }

    @Override
    public PackConnection getConnection(String theDb) throws DrasatorException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public PackAdminConnection getAdminConnection() throws DrasatorException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void close() throws DrasatorException {
        // no-op
    }
}

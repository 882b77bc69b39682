package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;

import javax.annotation.concurrent.ThreadSafe;

/**
 * A member of a cluster, represents state and operation associated with participating
 * in cluster activities.
 */
@ThreadSafe
public abstract class ClusterMember implements AutoCloseable {

    /**
     * A listener for changes in the state of a member's membership.
     * <p></p>
     * {@link MembershipListener#membershipStateChanges(com.selrobex.drasator.pack.replication.ClusterMember.State, com.selrobex.drasator.pack.replication.ClusterMember.State)} will
     * be called when a member's membership state has changed. To query the state of a member's membership
     * use {@link ClusterMember#isActive()}.
     */
    @FunctionalInterface
    public interface MembershipListener {
        /**
         * Receives both the previous state and the new one.
         */
        void membershipStateChanges(State theOldState, State theNewState);
    }

    public enum State {
        /**
         * The member is in an active state and is ready to receive commands.
         */
        ACTIVE,
        /**
         * The member is in an inactive state and is not available.
         */
        INACTIVE,
        /**
         * The member is in a suspended state and will be able to eventually rejoin the cluster.
         */
        SUSPENDED
    }

    public abstract String getAddress();

    /**
     * Only ACTIVE counts as active. SUSPENDED and INACTIVE members both return false.
     */
    public boolean isActive() {
        return currentState() == State.ACTIVE;
    }

    public abstract State currentState();

    public abstract boolean isCoordinator();

    public abstract Cluster getOwningCluster();

    public abstract String getId();

    public abstract long getJoinTimestamp();

    public abstract void addStateChangeListener(MembershipListener theListener);

    public abstract void removeStateChangeListener(MembershipListener theListener);

    /**
     * Leaves the cluster that manages the state of this member
     */
    public abstract void leaveCluster()
            throws DrasatorException;

    /**
     * Forces the member to suspend itself.
     * It is allowed in case the member is already suspended, it
     * should be a no-op.
     */
    public abstract void suspend()
            throws DrasatorException;

    public abstract PackConnection getConnection(final String theDb)
            throws DrasatorException;

    public abstract PackAdminConnection getAdminConnection()
            throws DrasatorException;

    @Override
    public abstract void close()
            throws DrasatorException;

    /**
     * Members are equal exactly when their ids are equal, whatever their address, state or class.
     * Both methods are final so equality and hashing cannot diverge in subclasses.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClusterMember)) {
            return false;
        }
        ClusterMember other = (ClusterMember) obj;
        // getId must not return null, or equals and hashCode throw.
        return getId().equals(other.getId());
    }

    @Override
    public final int hashCode() {
        return getId().hashCode();
    }
}

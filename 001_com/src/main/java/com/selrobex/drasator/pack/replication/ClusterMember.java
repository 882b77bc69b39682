package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.pack.ClusterNodeType;

import javax.annotation.concurrent.ThreadSafe;

/**
 * A member of a cluster. Members are equal when their identifiers are equal.
 */
@ThreadSafe
public abstract class ClusterMember implements AutoCloseable {
    /**
     * The states in which a cluster member may be in.
     */
    public enum State {
        /**
         * Operating normally.
         */
        ACTIVE,
        /**
         * Not operating
         */
        INACTIVE,
        /**
         * Suspended pending changes
         */
        SUSPENDED
    }


    /**
     * Told about transitions between State values of one member, with both the old and the new
     * state.
     */
    @FunctionalInterface
    public interface MembershipListener {
        void membershipStateChanges(final State theOldState,
                                    final State theNewState);
    }

    /**
     * Get the address of this instance
     *
     * @return the address
     */
    public abstract String getAddress();

    /**
     * @return true if this member is in the {@link State#ACTIVE} state
     */
    public boolean isActive() {
        // Only ACTIVE counts, so INACTIVE and SUSPENDED members both report false.
        return currentState() == State.ACTIVE;
    }

    public abstract ClusterNodeType getNodeType();

    public abstract void setNodeType(ClusterNodeType nodeType);

    /**
     * Returns the current state for this cluster member
     * @return the current state for this cluster member
     */
    public abstract State currentState();

    /**
     * Returns if the current member is the coordinator
     * @return true if the current member is the coordinator
     */
    public abstract boolean isCoordinator();

    /**
     * @return The cluster this member belongs to
     */
    public abstract Cluster getOwningCluster();

    /**
     * @return The unique identifier of the current member
     */
    public abstract String getId();

    /**
     * @return The timestamp indicating when this member joined the cluster
     */
    public abstract long getJoinTimestamp();

    public abstract void addStateChangeListener(MembershipListener theListener);

    public abstract void removeStateChangeListener(MembershipListener theListener);

    /**
     * Make this member leave the cluster
     */
    public abstract void leaveCluster() throws DrasatorException;

    /**
     * Temporally suspend cluster operations
     */
    public abstract void suspend() throws DrasatorException;

    /**
     * @param theDb the database the connection is scoped to
     * @return a connection to the database on this member
     */
    public abstract PackConnection getConnection(String theDb) throws DrasatorException;

    public abstract PackAdminConnection getAdminConnection() throws DrasatorException;

    @Override
    public abstract void close() throws DrasatorException;

    /**
     * Equality and hashing rest only on getId(), so two members with the same id are equal even if
     * their address, state or node type differ. Both methods are final, so subclasses keep this
     * rule, and getId() must not return null.
     */
    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof ClusterMember)) {
            return false;
        }
        final ClusterMember other = (ClusterMember) obj;

        return getId().equals(other.getId());
    }

    @Override
    public final int hashCode() {
        return getId().hashCode();
    }
}

package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.pack.ClusterNodeType;
import com.selrobex.drasator.pack.replication.impl.StandbyNodeState;
import com.selrobex.drasator.pack.replication.syncwithlock.StrategyId;
import com.selrobex.drasator.pack.replication.syncwithlock.StrategyManager;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cluster member which does not currently participate in the cluster
 *
 */
public class InactiveClusterMember extends ClusterMember {

    private static final Logger LOGGER = LoggerFactory.getLogger(InactiveClusterMember.class);

    private final String mId;

    private final Cluster mCluster;

    private final File mHome;

    /**
     * theHome is the directory handed to StandbyNodeState.setUpgraded when a standby node is
     * upgraded.
     */
    public InactiveClusterMember(final File theHome,
                                 final String theId,
                                 final Cluster theCluster) {
        mId = theId;
        mCluster = theCluster;
        mHome = theHome;
    }

    /**
     * Get the address of this instance, which is its identifier
     *
     * @return the identifier
     */
    @Override
    public String getAddress() {
        // The address is the id, so id-based equality also matches on address.
        return mId;
    }

    /**
     * Fails fast with a DrasatorException instead of returning null when the cluster has no
     * strategy manager.
     */
    private StrategyManager getStrategyManager() {
        final StrategyManager aStrategyManager = mCluster.getStrategyManager();
        if (aStrategyManager == null) {
            throw new DrasatorException("There is no strategy manager associated with this cluster");
        }
        return aStrategyManager;
    }

    @Override
    public ClusterNodeType getNodeType() {
        final StrategyManager aStrategyManager = mCluster.getStrategyManager();
        if (aStrategyManager == null) {
            throw new DrasatorException("There is no strategy manager associated with this cluster");
        }

        // The node type is derived, not stored: it is STANDBY only when the current strategy name
        // equals STANDBY_NODE, and FULL for any other name.
        if (StrategyId.STANDBY_NODE.name().equals(aStrategyManager.getCurrentStrategyName())) {
            return ClusterNodeType.STANDBY;
        }
        else {
            return ClusterNodeType.FULL;
        }
    }

    @Override
    public void setNodeType(final ClusterNodeType theType) {
        final StrategyManager aStrategyManager = getStrategyManager();
        // Only a standby node can change type. Once it is on standby the switch happens whatever
        // theType is, because theType appears only in the error text.
        if (!StrategyId.STANDBY_NODE.name().equals(aStrategyManager.getCurrentStrategyName())) {
            throw new UnsupportedOperationException(String.format("We cannot change a FULL node to %s", theType.name()));
        }

        // we are in a standby state
        try {
            // The strategy name switches before the upgrade marker is written under mHome, so if
            // writing the marker fails the strategy has already changed. Any failure is logged and
            // rethrown as a DrasatorException.
            final String aStrategyName = mCluster.getClusterConfig().get(ClusterOptions.JOIN_STRATEGY_NAME);
            aStrategyManager.setCurrentStrategyName(aStrategyName);
            StandbyNodeState.setUpgraded(mHome);
        }
        catch (Exception aEx) {
            LOGGER.error("Failed to upgrade to a full node", aEx);
            throw new DrasatorException("Failed to upgrade to a full node", aEx);
        }
    }

    /**
     * Returns the current state for this cluster member
     *
     * @return the current state for this cluster member
     */
    @Override
    public ClusterMember.State currentState() {
        // Always INACTIVE, so isActive() is false and Pack.isEnabled() returns false for this
        // member.
        return State.INACTIVE;
    }

    /**
     * Returns if the current member is the coordinator
     *
     * @return true if the current member is the coordinator
     */
    @Override
    public boolean isCoordinator() {
        return false;
    }

    /**
     * @return The cluster this member belongs to
     */
    @Override
    public Cluster getOwningCluster() {
        return mCluster;
    }

    /**
     * @return The unique identifier of the current member
     */
    @Override
    public String getId() {
        return mId;
    }

    /**
     * @return The timestamp indicating when this member joined the cluster
     */
    @Override
    public long getJoinTimestamp() {
        // This member never joined, so 0 is returned.
        return 0L;
    }

    @Override
    public void addStateChangeListener(final MembershipListener theListener) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void removeStateChangeListener(final MembershipListener theListener) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Make this member leave the cluster
     */
    @Override
    public void leaveCluster() throws DrasatorException {
    }

    /**
     * Temporally suspend cluster operations
     */
    @Override
    public void suspend() throws DrasatorException {

    }

    /**
     * Get a cluster connection
     *
     * @param theDb the database the connection is scoped to
     * @return a cluster connection
     */
    @Override
    public PackConnection getConnection(final String theDb) throws DrasatorException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public PackAdminConnection getAdminConnection() throws DrasatorException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void close() throws DrasatorException {

    }
}

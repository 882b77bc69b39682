package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionCredentials;
import com.selrobex.drasator.pack.replication.syncwithlock.StrategyManager;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.annotation.concurrent.ThreadSafe;

/**
 * A representation of an instance of a {@link Pack}.
 */
@ThreadSafe
public interface Cluster extends AutoCloseable, Disposable {
    /**
     * Join the cluster.
     *
     * @param theJoinAddress an address, in host:port form, that is used by this instance
     *                           to join the cluster
     * @param theSyncStrategy the sync strategy being used
     *
     * @return the member who joined
     * @throws DrasatorException if join does not complete
     */
    ClusterMember join(final String theJoinAddress, final SyncStrategy theSyncStrategy) throws DrasatorException, CancellationException;

    /**
     * @return all members in the cluster
     */
    Set<ClusterMember> allMembers() throws DrasatorException;

    /**
     * Get a member by its identifier
     * @param theMember the identifier of the member
     * @return the member, if present
     */
    Optional<ClusterMember> getMember(String theMember) throws DrasatorException;

    /**
     * @return the member in the cluster who is the coordinator
     */
    ClusterMember getCurrentCoordinator() throws DrasatorException;

    /**
     * @param theUrl the url of the member to remove from the cluster.
     */
    void expel(String theUrl) throws DrasatorException;

    /**
     * Get a handle to access the database and associated locks.
     *
     * @return the database
     */
    ClusteredDatabase getDatabase();

    /**
     * @return the current credentials used by the cluster
     */
    ConnectionCredentials getCredentials();

    /**
     * Close this cluster instance, shutting down listeners, locks, etc.
     */
    @Override
    void close() throws DrasatorException;

    /**
     * @return the config options that are in use.
     */
    Options getClusterConfig();

    /**
     * Registers a callback run when cluster membership changes; removeMemberListener stops it.
     */
    void addMemberListener(MemberListener theListener);

    void removeMemberListener(MemberListener theListener);

    /**
     * InactiveClusterMember throws a DrasatorException when this returns null, so clusters used
     * with it must supply a strategy manager.
     */
    StrategyManager getStrategyManager();

    /**
     * The callback takes no arguments, so a listener learns only that membership changed and must
     * call allMembers() to see the new set.
     */
    public interface MemberListener {

        void memberChanges();
    }
}

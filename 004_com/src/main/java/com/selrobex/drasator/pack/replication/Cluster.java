package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Manages membership of a cluster of {@link ClusterMember}s.
 */
@ThreadSafe
public interface Cluster extends AutoCloseable, Disposable {

    /**
     * Joins the cluster a member with a {@code theAddress} and a {@code theSyncStrategy}.
     *
     * @param theAddress the address of the member that is joining.
     * @param theSyncStrategy a synchronization strategy used to catch up with database state.
     * @return returns a {@link ClusterMember} instance that represents the join.
     */
    ClusterMember join(String theAddress, SyncStrategy theSyncStrategy)
            throws DrasatorException, CancellationException;

    /**
     * Returns a set of all of the members in this cluster.
     *
     * @return a set of all of the members in this cluster.
     */
    Set<ClusterMember> allMembers()
            throws DrasatorException;

    /**
     * Find a member with the {@code theAddress} address.
     *
     * @param theAddress address of the member
     * @return a member with the {@code theAddress} address.
     */
    Optional<ClusterMember> getMember(String theAddress)
            throws DrasatorException;

    /**
     * Gets the current coordinator of the cluster.
     *
     * @return the current coordinator.
     */
    ClusterMember getCurrentCoordinator()
            throws DrasatorException;

    /**
     * Expels a member from the cluster, if there exist a member with {@code theAddress} address.
     *
     * This method is safe to call to expel in case the {@code theAddress} member of the cluster is:
     *   <ul>
     *      <li>dead;</li>
     *      <li>alive
     *      <li>is already expelled;</li>
     *   <ul>
     *
     * @param theAddress address of the member that needs to be expelled.
     */
    void expel(String theAddress)
            throws DrasatorException;

    ClusteredDatabase getDatabase();

    /**
     * Returned as a char array, which a caller can overwrite after use, unlike a String.
     */
    char[] getCredentials();

    /**
     * Shut down and destroy the cluster.
     */
    void close()
            throws DrasatorException;

    Options getClusterConfig();

    /**
     * A listener for changes in cluster membership. {@code memberChanges} will
     * be called when the cluster membership changes. To query the members in the cluster
     * use {@link Cluster#allMembers()} or similar methods.
     */
    public static interface MemberListener {
        /**
         * Receives no description of the change, so listeners must query membership themselves.
         */
        void memberChanges();
    }

    /**
     * Registered listeners are called through memberChanges whenever membership changes.
     */
    void addMemberListener(MemberListener l);

    void removeMemberListener(MemberListener l);
}

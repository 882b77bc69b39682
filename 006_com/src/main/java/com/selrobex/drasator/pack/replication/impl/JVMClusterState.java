/*
 * Keeps cluster membership, the coordinator choice, the last transaction id per database and the
 * cluster locks in memory, so several cluster-state views in one JVM can act as one cluster. All
 * of this lives in one SharedState; each JVMClusterState made by SharedState.create reads and
 * writes that object and differs only in its node factory and the own participant id held by the
 * base class. join adds a node and makes the first joiner of an empty cluster coordinator, remove
 * drops a node and hands the coordinator role to the earliest remaining joiner, and close removes
 * this view's own entries.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.collect.Iterables2;
import com.selrobex.common.util.concurrent.locks.Locks;
import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.CoordinatorChangeListener;
import com.selrobex.drasator.pack.replication.RemoveListener;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.curator.framework.recipes.locks.InterProcessLock;

/**
 * A simple, non-distributed, in-memory cluster state implementation where all nodes are local.
 */
public final class JVMClusterState extends AbstractClusterState {

    /**
     * Shared with every other view made from the same SharedState, so a change made through one
     * view is seen by all of them.
     */
    private final SharedState mSharedState;
    /**
     * Turns an id into the ClusterNode that join adds to the participant list.
     */
    private final ClusterNodeFactory mFactory;

    /**
     * Stored state about the cluster
     */
    public static class SharedState {

        /**
         * Enabled flag per node id; join refuses any id that already has an entry here.
         */
        private final Map<String, Boolean> mParticipantsAvailability = Maps.newConcurrentMap();
        /**
         * Last transaction id per database name; its key set is also the database list that
         * getDatabases returns.
         */
        private final Map<String, String> mLastTx = Maps.newConcurrentMap();
        /**
         * Nodes in join order; after a remove, the node at index 0 becomes coordinator.
         */
        private final List<ClusterNode> mParticipants = Lists.newArrayList();
        /**
         * Set by the first join into an empty cluster and cleared then reassigned by remove;
         * getCoordinator throws while it is null.
         */
        private ClusterNode mCoordinator;

        /**
         * Handed to the base class of every view, so all views share one transaction status.
         */
        private final JVMMultiNodeTransactionStatus mTxStatus = new JVMMultiNodeTransactionStatus();

        /**
         * Keyed by the participant id of the view that registered the listener; setCoordinator
         * notifies only the listeners under the new coordinator's id.
         */
        private final Multimap<String, CoordinatorChangeListener> mCoordinatorListeners = ArrayListMultimap.create();
        /**
         * Keyed the same way, by the registering view's participant id.
         */
        private final Multimap<String, RemoveListener> mRemoveListeners = ArrayListMultimap.create();

        /**
         * Each call returns a new view over this same state.
         */
        public JVMClusterState create(ClusterNodeFactory theFactory) {
            return new JVMClusterState(this, theFactory);
        }

        /**
         * Each lock wraps a plain exclusive Java lock, so it excludes threads within this JVM
         * only.
         */
        private final InterProcessLock mAdminLock = new InterprocessJavaLock(Locks.newExclusiveLock());
        private final InterProcessLock mJoinLock = new InterprocessJavaLock(Locks.newExclusiveLock());
        private final InterProcessLock mTxnLock = new InterprocessJavaLock(Locks.newExclusiveLock());

        /**
         * Takes the join lock and then the transaction lock, so a holder of the write lock keeps
         * out both joins and transactions.
         */
        private final InterProcessLock mWriteLock = new MultiInterprocessLock(mJoinLock, mTxnLock);
    }

    /**
     * Reachable only through SharedState.create, which passes the shared transaction status on to
     * the base class.
     */
    private JVMClusterState(SharedState theSharedState, ClusterNodeFactory theFactory) {
        super(theSharedState.mTxStatus);
        mSharedState = theSharedState;
        mFactory = theFactory;
    }

    @Override
    public InterProcessLock writeLock() {
        return mSharedState.mWriteLock;
    }

    @Override
    public InterProcessLock adminLock() {
        return mSharedState.mAdminLock;
    }

    @Override
    public InterProcessLock joinLock() {
        return mSharedState.mJoinLock;
    }

    @Override
    @VisibleForTesting
    public MultiNodeTransactionStatus getMultiNodeTransactionStatus(){
        return super.getMultiNodeTransactionStatus();
    }

    @Override
    public void join(final String theId) throws Exception {

        // The base join runs first; the check below then throws IllegalStateException if the id
        // already has an availability entry.
        super.join(theId);

        Preconditions.checkState(!mSharedState.mParticipantsAvailability.containsKey(theId));

        ClusterNode aNode = mFactory.createNode(theId);

        // Example: the first join into an empty cluster makes that node coordinator, and a second
        // join leaves the coordinator unchanged.
        if (mSharedState.mParticipants.isEmpty() && mSharedState.mCoordinator == null) {
            mSharedState.mCoordinator = aNode;
        }

        mSharedState.mParticipants.add(aNode);
        // A newly joined node starts enabled.
        mSharedState.mParticipantsAvailability.put(aNode.id(), true);
    }

    @Override
    public void setParticipantEnabled(String theId, boolean theEnabled) {
        mSharedState.mParticipantsAvailability.put(theId, theEnabled);
    }

    @Override
    public boolean isParticipantEnabled(String theId) {
        // An unknown or removed id counts as disabled.
        Boolean aBoolean = mSharedState.mParticipantsAvailability.get(theId);

        if (aBoolean == null) {
            return false;
        }

        else {
            return aBoolean;
        }
    }

    @Override
    public void remove(String theNodeId) throws Exception {

        // Removing this view's own node also clears the own id held in the base class.
        if (theNodeId.equals(mParticipant)) {
            mParticipant = null;
        }

        mSharedState.mParticipantsAvailability.remove(theNodeId);

        // Only the first node with a matching id is dropped, because the break ends the scan.
        Iterator<ClusterNode> aIter = mSharedState.mParticipants.iterator();

        while (aIter.hasNext()) {
            ClusterNode aNode = aIter.next();
            if (aNode.id().equals(theNodeId)) {
                aIter.remove();
                break;
            }
        }

        // The coordinator is cleared and reassigned on every remove, even when the removed node
        // was not coordinator. Example: with A as coordinator, then B and C, removing B sets A
        // again and A's listeners fire again; removing A makes B coordinator.
        mSharedState.mCoordinator = null;

        // When the last node leaves, the coordinator stays null, and the next join into the empty
        // cluster becomes coordinator.
        if (mSharedState.mParticipants.size() > 0) {
            setCoordinator(mSharedState.mParticipants.get(0));
        }
    }

    @Override
    public boolean isParticipant(String theNodeId) {
        return Iterables.tryFind(mSharedState.mParticipants, idEquals(theNodeId)).isPresent();
    }

    @Override
    public List<ClusterNode> getParticipants() {
        // Returns a new list of every other node, leaving out this view's own id.
        String aSelfId = getParticipantID();
        return Lists.newArrayList(Collections2.filter(mSharedState.mParticipants, Predicates.not(idEquals(aSelfId))));
    }

    @Override
    public ClusterNode getCoordinator() {
        if (mSharedState.mCoordinator == null){
            throw new IllegalStateException();
        }
        return mSharedState.mCoordinator;
    }

    public void setCoordinator(final ClusterNode theClusterNode) {
        Preconditions.checkNotNull(theClusterNode, "Coordinator cannot be null");
        // The node must already be in the participant list, matched by id.
        Preconditions.checkArgument(isParticipant(theClusterNode.id()),
                                    "Not a participant: %s",
                                    theClusterNode.id());

        mSharedState.mCoordinator = theClusterNode;

        // Only the listeners that were registered by a view whose participant id equals the new
        // coordinator's id are called.
        for (CoordinatorChangeListener aListener : mSharedState.mCoordinatorListeners.get(theClusterNode.id())) {
            aListener.becameCoordinator();
        }
    }

    @Override
    public void registerListener(CoordinatorChangeListener theListener) {
        // The key is whatever getParticipantID returns at the moment of registration.
        mSharedState.mCoordinatorListeners.put(getParticipantID(), theListener);
    }

    @Override
    public void registerListener(RemoveListener theListener) {
        mSharedState.mRemoveListeners.put(getParticipantID(), theListener);
    }

    @Override
    public void reset() throws Exception {
    }

    @Override
    public void close() {
        // Removes this view's node, its coordinator listeners and its flag; unlike remove, it does
        // not reassign the coordinator.
        String aSelfId = getParticipantID();

        if (aSelfId != null) {
            Iterables.removeIf(mSharedState.mParticipants, idEquals(aSelfId));
            mSharedState.mCoordinatorListeners.removeAll(aSelfId);
            mSharedState.mParticipantsAvailability.remove(aSelfId);
        }
    }

    /**
     * Matches nodes by id; the lookup, filtering and removal above all use it.
     */
    private static final Predicate<ClusterNode> idEquals(final String theId) {
        return new Predicate<ClusterNode>() {
            @Override
            public boolean apply(final ClusterNode theDB) {
                return theDB.id().equals(theId);
            }
        };
    }

    @Override
    public String getLastTransaction(String theDatabase) throws Exception {
        // Returns null when no transaction has been recorded for the database.
        return mSharedState.mLastTx.get(theDatabase);
    }

    @Override
    public void setLastTransaction(String theDatabase, String theTxId) throws Exception {
        mSharedState.mLastTx.put(theDatabase, theTxId);
    }

    @Override
    public void setDatabases(Map<String, String> theDbs) throws Exception {
        // Adds or overwrites entries; databases not named in theDbs are kept.
        for (Map.Entry<String, String> aDb : theDbs.entrySet()) {
            mSharedState.mLastTx.put(aDb.getKey(), aDb.getValue());
        }
    }

    @Override
    public List<String> getDatabases() throws Exception {
        return Lists.newArrayList(mSharedState.mLastTx.keySet());
    }

    @Override
    public void dropDatabase(String theDatabase) throws Exception {
        Object aRemoved = mSharedState.mLastTx.remove(theDatabase);
        // Throws NullPointerException when the name was not present.
        Preconditions.checkNotNull(aRemoved, "Database does not exist");
    }

    /**
     * Adapts a java.util.concurrent Lock to Curator's InterProcessLock by passing each call
     * straight through; asking whether the lock is held is not supported.
     */
    private static final class InterprocessJavaLock implements InterProcessLock {

        private final Lock mLock;

        private InterprocessJavaLock(Lock theLock) {
            mLock = theLock;
        }

        @Override
        public void acquire() throws Exception {
            mLock.lock();
        }

        @Override
        public boolean acquire(long time, TimeUnit unit) throws Exception {
            // Returns false on timeout instead of throwing.
            return mLock.tryLock(time, unit);
        }

        @Override
        public void release() throws Exception {
            mLock.unlock();
        }

        @Override
        public boolean isAcquiredInThisProcess() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Treats several locks as one, acquiring and releasing them in iteration order.
     */
    private static final class MultiInterprocessLock implements InterProcessLock {

        private final Iterable<InterProcessLock> mLocks;

        private MultiInterprocessLock(InterProcessLock... theLocks) {
            this(Iterables2.forArray(theLocks));
        }

        private MultiInterprocessLock(Iterable<InterProcessLock> theLocks) {
            mLocks = theLocks;
        }

        @Override
        public void acquire() throws Exception {
            // A failure of any lock is rethrown wrapped in a RuntimeException.
            for (InterProcessLock aLock : mLocks) {
                try {
                    aLock.acquire();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public boolean acquire(long time, TimeUnit unit) throws Exception {
            // Each lock gets the full timeout, so with two locks and 5 seconds the total wait can
            // reach 10 seconds. A timeout or failure releases the locks taken so far and then
            // throws instead of returning false, so true means every lock is held.
            List<InterProcessLock> aAcquired = Lists.newArrayList();
            for (InterProcessLock aLock : mLocks) {
                try {
                    if (!aLock.acquire(time, unit)) {
                        throw new RuntimeException("Not acquired");
                    }
                    aAcquired.add(aLock);
                } catch (Exception e) {
                    for (InterProcessLock aHeld : aAcquired) {
                        aHeld.release();
                    }
                    throw new RuntimeException(e);
                }
            }

            return true;
        }

        @Override
        public void release() throws Exception {
            // Releases in acquire order and stops at the first release that throws.
            for (InterProcessLock aLock : mLocks) {
                try {
                    aLock.release();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public boolean isAcquiredInThisProcess() {
            throw new UnsupportedOperationException();
        }
    }
}

/*
 * Keeps cluster membership, the coordinator choice, per-database last-transaction ids and the
 * cluster locks in plain JVM memory, so several JVMClusterState views of one cluster can run in a
 * single process. All mutable data lives in a SharedState; each view made through
 * SharedState.create adds only its own node factory and takes its own participant id from
 * AbstractClusterState. join adds a node and makes the first one coordinator. remove and close
 * take a node out and, if it was coordinator, promote the first remaining participant and run that
 * node's coordinator listeners. The locks wrap in-process exclusive locks, and the write lock
 * takes the join and transaction locks together.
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

public final class JVMClusterState extends AbstractClusterState {

    /**
     * Shared by every view created from the same SharedState, so a change made through one view is
     * seen by all of them.
     */
    private final SharedState mSharedState;
    private final ClusterNodeFactory mFactory;

    /**
     * Holds the cluster data for all views: views created with different factories still share one
     * membership list, one coordinator and one set of locks.
     */
    public static class SharedState {

        /**
         * Maps participant id to its enabled flag; join also treats the presence of a key as the
         * mark of an id that has already joined.
         */
        private final Map<String, Boolean> mParticipantsAvailability = Maps.newConcurrentMap();
        /**
         * Maps database name to last transaction id; its key set also serves as the database list
         * that getDatabases returns.
         */
        private final Map<String, String> mLastTx = Maps.newConcurrentMap();
        /**
         * Join order matters, because the node at index 0 becomes coordinator when the current
         * coordinator leaves.
         */
        private final List<ClusterNode> mParticipants = Lists.newArrayList();
        private ClusterNode mCoordinator;
        private final JVMMultiNodeTransactionStatus mTxStatus = new JVMMultiNodeTransactionStatus();
        /**
         * Keyed by the participant id of the view that registered each listener, so setCoordinator
         * can notify only the listeners of the newly chosen node.
         */
        private final Multimap<String, CoordinatorChangeListener> mCoordinatorListeners = ArrayListMultimap.create();
        private final Multimap<String, RemoveListener> mRemoveListeners = ArrayListMultimap.create();

        public JVMClusterState create(final ClusterNodeFactory theFactory) {
            return new JVMClusterState(this, theFactory);
        }

        private final InterProcessLock mAdminLock = new InterprocessJavaLock(Locks.newExclusiveLock());
        private final InterProcessLock mJoinLock = new InterprocessJavaLock(Locks.newExclusiveLock());
        private final InterProcessLock mTxnLock = new InterprocessJavaLock(Locks.newExclusiveLock());

        /**
         * Acquires the join lock first and then the txn lock, in the order given here, so holding
         * the write lock blocks both joins and transactions.
         */
        private final InterProcessLock mWriteLock = new MultiInterprocessLock(mJoinLock, mTxnLock);
    }

    private JVMClusterState(final SharedState theSharedState, final ClusterNodeFactory theFactory) {
        // The shared transaction status goes to the superclass, so every view reports the same
        // per-node transaction states.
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
    public MultiNodeTransactionStatus getMultiNodeTransactionStatus() {
        return super.getMultiNodeTransactionStatus();
    }

    @Override
    public void join(final String aId) throws Exception {
        super.join(aId);
        // Rejects an id that has already joined; the check uses the availability map, not the
        // participant list.
        Preconditions.checkState(!mSharedState.mParticipantsAvailability.containsKey(aId));
        final ClusterNode theNode = mFactory.createNode(aId);
        // Example: on an empty cluster the first joiner A becomes coordinator, and B joining later
        // is only appended.
        if (mSharedState.mParticipants.isEmpty() && mSharedState.mCoordinator == null) {
            mSharedState.mCoordinator = theNode;
        }

        mSharedState.mParticipants.add(theNode);
        // New participants start out enabled.
        mSharedState.mParticipantsAvailability.put(theNode.id(), true);
    }

    @Override
    public void setParticipantEnabled(final String theId, final boolean theEnabled) {
        // Membership is not checked; an entry written here for an id that never joined also counts
        // in join's duplicate check.
        mSharedState.mParticipantsAvailability.put(theId, theEnabled);
    }

    @Override
    public boolean isParticipantEnabled(final String theId) {
        final Boolean aBoolean = mSharedState.mParticipantsAvailability.get(theId);
        // Unknown ids report false instead of throwing.
        return aBoolean != null && aBoolean;
    }

    @Override
    public void remove(final String theNodeId) throws Exception {
        // If the removed id is this view's own participant, the view forgets it.
        if (theNodeId.equals(mParticipant)) {
            mParticipant = null;
        }

        mSharedState.mParticipantsAvailability.remove(theNodeId);

        // Removes only the first node with a matching id; join's duplicate check keeps ids unique
        // in the list.
        Iterator<ClusterNode> aIter = mSharedState.mParticipants.iterator();
        while (aIter.hasNext()) {
            final ClusterNode aNode = aIter.next();
            if (aNode.id().equals(theNodeId)) {
                aIter.remove();
                break;
            }
        }

        if (mSharedState.mCoordinator != null && mSharedState.mCoordinator.id().equals(theNodeId)) {
            mSharedState.mCoordinator = null;
        }

        // Example: with participants [A, B, C] and A as coordinator, remove(A) leaves [B, C],
        // clears the coordinator and promotes B, whose coordinator listeners then run.
        if (mSharedState.mCoordinator == null && mSharedState.mParticipants.size() > 0) {
            setCoordinator(mSharedState.mParticipants.get(0));
        }
    }

    @Override
    public boolean isParticipant(final String theNodeId) {
        // A linear scan of the participant list by id.
        return Iterables.tryFind(mSharedState.mParticipants, idEquals(theNodeId)).isPresent();
    }

    @Override
    public List<ClusterNode> getParticipants() {
        // This view's own node is left out, so the result lists only the other members.
        final String aSelfId = getParticipantID();
        return Lists.newArrayList(Collections2.filter(mSharedState.mParticipants, Predicates.not(idEquals(aSelfId))));
    }

    @Override
    public ClusterNode getCoordinator() {
        // Throws when no coordinator is set, for example before any join or after the last
        // participant has been removed.
        if (mSharedState.mCoordinator == null) {
            throw new IllegalStateException();
        }
        return mSharedState.mCoordinator;
    }

    public void setCoordinator(final ClusterNode theClusterNode) {
        Preconditions.checkNotNull(theClusterNode, "Coordinator cannot be null");
        // Only a current participant can become coordinator; listeners are called on the calling
        // thread, and only those filed under this node's id.
        Preconditions.checkArgument(isParticipant(theClusterNode.id()), "Not a participant: %s", theClusterNode.id());
        mSharedState.mCoordinator = theClusterNode;
        for (CoordinatorChangeListener aListener : mSharedState.mCoordinatorListeners.get(theClusterNode.id())) {
            aListener.becameCoordinator();
        }
    }

    @Override
    public void registerListener(final CoordinatorChangeListener theListener) {
        // Filed under this view's current participant id; close drops the listeners for that id.
        mSharedState.mCoordinatorListeners.put(getParticipantID(), theListener);
    }

    @Override
    public void registerListener(final RemoveListener theListener) {
        mSharedState.mRemoveListeners.put(getParticipantID(), theListener);
    }

    @Override
    public void reset() throws Exception {
    }

    @Override
    public void close() {
        final String aSelfId = getParticipantID();
        // A view with no participant id has nothing to remove.
        if (aSelfId != null) {
            // Removes every node with this id and then, if it was coordinator, re-elects from the
            // remaining participants the same way remove does.
            Iterables.removeIf(mSharedState.mParticipants, idEquals(aSelfId));
            if (mSharedState.mCoordinator != null && aSelfId.equals(mSharedState.mCoordinator.id())) {
                mSharedState.mCoordinator = null;
                if (!mSharedState.mParticipants.isEmpty()) {
                    setCoordinator(mSharedState.mParticipants.get(0));
                }
            }
            mSharedState.mCoordinatorListeners.removeAll(aSelfId);
            mSharedState.mRemoveListeners.removeAll(aSelfId);
            mSharedState.mParticipantsAvailability.remove(aSelfId);
        }
    }

    private static final Predicate<ClusterNode> idEquals(final String theId) {
        // Each call builds a new predicate that captures the id and compares it with id() on each
        // node.
        return new Predicate<ClusterNode>() {
            @Override
            public boolean apply(final ClusterNode theDB) {
                return theDB.id().equals(theId);
            }
        };
    }

    @Override
    public String getLastTransaction(final String theDatabase) throws Exception {
        // Returns null for a database that was never set or has been dropped.
        return mSharedState.mLastTx.get(theDatabase);
    }

    @Override
    public void setLastTransaction(final String theDatabase, final String theTxId) throws Exception {
        mSharedState.mLastTx.put(theDatabase, theTxId);
    }

    @Override
    public void setDatabases(final Map<String, String> theDbs) throws Exception {
        for (Map.Entry<String, String> aDb : theDbs.entrySet()) {
            mSharedState.mLastTx.put(aDb.getKey(), aDb.getValue());
        }
    }

    @Override
    public List<String> getDatabases() throws Exception {
        return Lists.newArrayList(mSharedState.mLastTx.keySet());
    }

    @Override
    public void dropDatabase(final String theDatabase) throws Exception {
        // For an absent name, the map is left unchanged and the check throws NullPointerException
        // with this message.
        Object aRemoved = mSharedState.mLastTx.remove(theDatabase);
        Preconditions.checkNotNull(aRemoved, "Database does not exist");
    }

    /**
     * Adapts a java.util.concurrent Lock to Curator's InterProcessLock so the cluster-lock API can
     * run on in-process locks; release must follow the wrapped Lock's ownership rules.
     */
    private static final class InterprocessJavaLock implements InterProcessLock {
        private final Lock mLock;

        private InterprocessJavaLock(final Lock theLock) {
            mLock = theLock;
        }

        @Override
        public void acquire() throws Exception {
            mLock.lock();
        }

        @Override
        public boolean acquire(final long time, final TimeUnit unit) throws Exception {
            // Waits at most the given time and returns false on timeout, as Lock.tryLock does.
            return mLock.tryLock(time, unit);
        }

        @Override
        public void release() throws Exception {
            mLock.unlock();
        }

        @Override
        public boolean isAcquiredInThisProcess() {
            // Not supported, so callers must track lock ownership themselves.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Treats several locks as one, acquiring and releasing them in their iteration order.
     */
    private static final class MultiInterprocessLock implements InterProcessLock {

        private final Iterable<InterProcessLock> mLocks;

        private MultiInterprocessLock(final InterProcessLock... theLocks) {
            this(Iterables2.forArray(theLocks));
        }

        private MultiInterprocessLock(final Iterable<InterProcessLock> theLocks) {
            mLocks = theLocks;
        }

        @Override
        public void acquire() throws Exception {
            // Any failure from a member lock is rethrown wrapped in a RuntimeException.
            for (final InterProcessLock aLock : mLocks) {
                try {
                    aLock.acquire();
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public boolean acquire(final long time, final TimeUnit unit) throws Exception {
            // Records what this call has acquired, so that a timeout or error releases exactly
            // those locks before failing.
            final List<InterProcessLock> aAcquired = Lists.newArrayList();
            for (final InterProcessLock aLock : mLocks) {
                try {
                    if (!aLock.acquire(time, unit)) {
                        // A timeout becomes an exception, so this method never returns false: it
                        // either returns true with every lock held or throws.
                        throw new RuntimeException("Not acquired");
                    }
                    aAcquired.add(aLock);
                }
                catch (Exception e) {
                    // Example with the join and txn locks: join is acquired, txn times out, so
                    // join is released and a RuntimeException wrapping the "Not acquired" error is
                    // thrown.
                    for (final InterProcessLock aHeld : aAcquired) {
                        aHeld.release();
                    }
                    throw new RuntimeException(e);
                }
            }
            return true;
        }

        @Override
        public void release() throws Exception {
            // Releases in acquisition order; a failure is rethrown wrapped in a RuntimeException.
            for (final InterProcessLock aLock : mLocks) {
                try {
                    aLock.release();
                }
                catch (Exception e) {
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

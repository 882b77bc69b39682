package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.drasator.pack.replication.util.CancellableCountDownLatch;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

/**
 * A lock that allows a coordinator to keep track of the transaction status state across cluster nodes.
 * This lock is not designed to guarantee that all nodes will reach the target state but rather that
 * all transaction has resulted to a terminal state.
 *
 */
public final class MultiTxStateLatch {

    /**
     * CountDownLatch that will block the waiting threads until each transaction has reached a terminal state
     */
    private final CancellableCountDownLatch mLatch;

    /**
     * Set of identifiers in a terminal state
     */
    private final Set<String> mFinishedPartipants;

    /**
     * Set containing all participant identifiers
     */
    private final Set<String> mAllParticipants;

    /**
     * Lock that guarantees that there is only one transaction state event being processed at any given time
     */
    private final Object mLock = new Object();

    /**
     * Flag set once this latch has been marked as terminated
     */
    private volatile boolean mIsTerminated = false;

    /**
     * @param theParticipants set containing all participants' identifiers
     */
    public MultiTxStateLatch(final Set<String> theParticipants) {
        mAllParticipants = theParticipants;
        mFinishedPartipants = Sets.newConcurrentHashSet();
        // The count is fixed to the number of participants at construction; each finished
        // participant lowers it by one.
        mLatch = new CancellableCountDownLatch(mAllParticipants.size());
    }

    /**
     * @return set containing all nodes that reached the target state
     */
    public Set<String> getFinishedPartipants() {
        // Returns the live concurrent set, so it keeps growing as participants finish.
        return mFinishedPartipants;
    }

    /**
     * @return set containing all unfinished nodes
     */
    public Set<String> getUnfinishedParticipants() {
        // A live view: it shrinks as participants finish and is never a snapshot.
        return Sets.difference(mAllParticipants, mFinishedPartipants);
    }

    /**
     * Mark the given participant as finished
     * @param theNodeId the node identifier
     */
    public void finish(final String theNodeId) {
        Preconditions.checkNotNull(theNodeId, "Node Id can't be null!");
        // Holding the lock makes the check, the add and the count-down one step, so they cannot
        // interleave with a cancel.
        synchronized (mLock) {
            // A finish for an unknown node or a repeated finish for the same node is ignored, so
            // only participants count down, each at most once.
            if (!mAllParticipants.contains(theNodeId) || mFinishedPartipants.contains(theNodeId))
                return;
            mFinishedPartipants.add(theNodeId);
            mLatch.countDown();
        }
    }

    /**
     * Cancel the underlying latch due to a coordination error
     * @param theReason that reason that cancelled the latch
     */
    public void cancel(final String theReason) {
        synchronized (mLock) {
            // Cancels regardless of how many participants have already finished.
            mLatch.cancel(new CoordinatorCancellationException(theReason));
        }
    }

    /**
     * Cancel the underlying latch due to an error
     * @param theNodeId the identifier of the node that reached an unexpected state
     * @param theCancelReason the reason that nodeId reached the unexpected state
     */
    public void cancel(final String theNodeId, final String theCancelReason) {
        Preconditions.checkNotNull(theNodeId, "Node Id can't be null!");
        Preconditions.checkArgument(mAllParticipants.contains(theNodeId), "Node Id can't be null!");
        synchronized (mLock) {
            // A participant that has already finished can no longer cancel the latch.
            if (mFinishedPartipants.contains(theNodeId))
                return;

            // With a null or empty reason the latch is cancelled without an exception of its own.
            if (!Strings.isNullOrEmpty(theCancelReason))
                mLatch.cancel(new CancellationException(theCancelReason));
            else
                mLatch.cancel();
        }
    }

    /**
     * Wait for all transactions to reach a terminal state
     * @param theTimeout waiting timeout
     * @param theTimeUnit waiting timeout time unit
     * @return true if all participants have reached the target state, false otherwise (i.e., timeout)
     * @throws CancellationException when the underlying latch is cancelled
     */
    public boolean await(final long theTimeout, final TimeUnit theTimeUnit) {
        return mLatch.await(theTimeout, theTimeUnit);
    }

    /**
     * Set the terminated flag.
     */
    public void setTerminated() {
        // Only sets the flag; the latch is neither counted down nor cancelled.
        mIsTerminated = true;
    }

    /**
     * @return true, if this {@link MultiTxStateLatch} is in terminated state, false if not
     */
    public boolean isTerminated() {
        return mIsTerminated;
    }
}

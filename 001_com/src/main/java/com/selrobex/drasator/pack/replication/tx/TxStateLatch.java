package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.drasator.pack.replication.util.CancellableCountDownLatch;
import com.selrobex.tx.api.TxState;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

/**
 * Latch that awaits for a set of participants to reach a transaction state.
 */
public class TxStateLatch implements TxStateChangeListener {

    /**
     * Set of Participant identifiers are monitored for transaction status updates
     */
    private final Set<String> mParticipants;

    /**
     * States that count a participant as finished; the latch counts down the first time a participant reaches one
     */
    private final Set<TxState> mTargetStates;

    /**
     * Transaction latch will be cancelled when any of the participant reached a state in this set.
     */
    private final Set<TxState> mCancelStates;

    /**
     * Records the participants that reached a target state
     */
    private final Set<String> mFinishedParticipants;

    private final CancellableCountDownLatch mLatch;

    /**
     * @param theParticipants set of ids of participants/cluster nodes considered
     * @param theTargetStates set of transition states the participants must reach
     * @param theCancelStates states that would cancel the wait
     */
    public TxStateLatch(final Set<String> theParticipants,
                        final Set<TxState> theTargetStates,
                        final Set<TxState> theCancelStates) {
        mParticipants = theParticipants;
        mTargetStates = theTargetStates;
        mCancelStates = theCancelStates;
        mFinishedParticipants = Sets.newConcurrentHashSet();
        // One count per monitored participant; await completes once that many distinct participants
        // have reached a target state.
        mLatch = new CancellableCountDownLatch(mParticipants.size());
    }

    @Override
    public void stateChanged(final TxStateChangedEvent theEvent) {

        final TxState aState = theEvent.getState();

        final String aParticipant = theEvent.getClusterNodeId();

        // Events from nodes outside the monitored set are ignored.
        if (mParticipants.contains(aParticipant)) {
            // Target states are checked before cancel states, so a state in both sets counts as
            // finished.
            if (mTargetStates.contains(aState)) {
                if (mFinishedParticipants.add(aParticipant)) {
                    mLatch.countDown();
                }
            } else if (mCancelStates.contains(aState)) {
                // The message names the node, the state it reached and the expected target states.
                mLatch.cancel(new CancellationException(
                        String.format("Node %s reached state %s instead of %s", aParticipant, aState, mTargetStates)));
            }
        }
    }

    public Set<String> getFinishedParticipants() {
        return mFinishedParticipants;
    }

    public Set<String> getUnfinishedParticipants() {
        // A live view that shrinks as participants reach a target state.
        return Sets.difference(mParticipants, mFinishedParticipants);
    }

    public boolean await(final long timeout, final TimeUnit unit) throws CancellationException {
        return mLatch.await(timeout, unit);
    }

    public void cancel(final String theCancelReason) {
        mLatch.cancel(new CancellationException(theCancelReason));
    }

    public boolean isCancelled() {
        return mLatch.isCancelled();
    }
}

/*
 * For each start node from the provider, enumerates every node reachable from it in one or more
 * adjacency steps, using a breadth-first search with a FIFO frontier and a seen set. hasNext
 * drives a state machine: Init and NextStart pull the next start, NextIterator pops the frontier
 * and opens that node's adjacency iterator, NextEnd reads neighbours until it finds an unseen one,
 * Ready holds a result, and Done ends iteration. next hands out the held result, and skipTo moves
 * the provider forward and restarts the search. The seen set is cleared for each start, so a node
 * can be reported again under a different start.
 */
package com.selrobex.drasator.query.paths;

import com.carrotsearch.hppc.LongArrayDeque;
import com.carrotsearch.hppc.LongDeque;
import com.carrotsearch.hppc.LongOpenHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.primitives.LongIteratorEx;

import java.util.NoSuchElementException;

/**
 *
 * Our primary implementation for a particular
 * predicate + chain of edges traversal.
 */
public class PredicatePlusChainIteratorImpl<P extends PathStartIteratorProvider<T>, T extends Throwable> implements ReachableNodeIterator<P, T > {

    protected final P mStartNodeIterator;

    protected LongIteratorEx<T> mCurrentEndIterator;

    protected State mState;

    protected long mCurrentStart;

    protected long mNext;

    // BFS
    protected final LongDeque mFrontier;
    protected final LongSet mSeenNodes;

    protected static enum State {
        Init,
        Ready,
        NextStart,
        NextEnd,
        NextIterator,
        Done
    }

    public PredicatePlusChainIteratorImpl(final P theStartNodeIteration) {
        mStartNodeIterator = theStartNodeIteration;

        mFrontier = new LongArrayDeque();
        mSeenNodes = new LongOpenHashSet();

        mState = State.Init;
    }

    @Override
    public long getCurrentStart() {
        return mCurrentStart;
    }

    @Override
    public boolean hasNext() throws T {
        // Loops through state transitions until a result is held (Ready) or the provider is
        // exhausted (Done); calling it again while Ready does not advance anything.
        while (true) {
            switch (mState) {
                case Init:
                    nextStart();
                    break;
                case Ready:
                    return true;
                case Done:
                    return false;
                case NextIterator:
                    nextEndIterator();
                    break;
                case NextEnd:
                    nextEnd();
                    break;
                case NextStart:
                    nextStart();
                    break;
            }

        }
    }

    private void nextEnd() throws T {

        while (mCurrentEndIterator.hasNext()) {
            final long aNext = mCurrentEndIterator.next();
            // add returns false for a node already seen, so each node is reported at most once per
            // start even when several paths reach it.
            if (mSeenNodes.add(aNext)) {
                mNext = aNext;
                mState = State.Ready;
                // The start was already expanded first, so when a cycle leads back to it, it is
                // reported but not queued a second time.
                if (mNext != mCurrentStart) {
                    mFrontier.addLast(mNext);
                }
                return;
            }
        }

        // This node's neighbours are exhausted, so its iterator is released before the next
        // frontier node is expanded.
        closeEndIterator();
        mState = State.NextIterator;
    }

    private void closeEndIterator() throws T {
        if (mCurrentEndIterator != null) {
            mCurrentEndIterator.close();
            mCurrentEndIterator = null;
        }
    }

    private long consumeNext() {
        final long aTmp = mNext;
        // Long.MIN_VALUE marks the slot as empty, and NextEnd makes the next hasNext continue with
        // the same adjacency iterator.
        mNext = Long.MIN_VALUE;
        mState = State.NextEnd;
        return aTmp;
    }

    private void nextEndIterator() {

        // An empty frontier means the search from the current start is finished, and the seen set
        // is cleared so the next start begins fresh.
        if (mFrontier.isEmpty()) {
            mState = State.NextStart;
            mSeenNodes.clear();
            return;
        }

        final long aNextSeen = mFrontier.removeFirst();
        mCurrentEndIterator = getIteratorOverAdjacentNodes(aNextSeen);
        mState = State.NextEnd;
    }

    protected LongIteratorEx<T> getIteratorOverAdjacentNodes(final long theNode) {
        return mStartNodeIterator.getIteratorOverAdjacentNodes(theNode);
    }

    private void nextStart() throws T {
        if (mStartNodeIterator.hasNext()) {
            mCurrentStart = mStartNodeIterator.next();
            mFrontier.addLast(mCurrentStart);
            mState = State.NextIterator;
        } else {
            mState = State.Done;
        }
    }

    @Override
    public long next() throws T {
        if (hasNext()) {
            return consumeNext();
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public long skipTo(final long theStartTarget) throws T {

        // if current is still valid, short circuit
        if (mCurrentStart >= theStartTarget) {
            // Short circuit: with current start 5 and target 3, the running search just continues;
            // Long.MIN_VALUE signals that nothing is left.
            return hasNext() ? next() : Long.MIN_VALUE;
        }

        mCurrentStart = mStartNodeIterator.skipTo(theStartTarget);

        // Only a positive ID counts as a found start; otherwise Long.MIN_VALUE is returned and the
        // frontier and seen set are left as they were.
        if (mCurrentStart > 0) {
            closeEndIterator();
            // Drops any in-progress search from the previous start before the new start is seeded
            // as the only frontier entry.
            mFrontier.clear();
            mSeenNodes.clear();
            mFrontier.addLast(mCurrentStart);
            mState = State.NextIterator;

            final long aSkipped = hasNext() ? next() : Long.MIN_VALUE;
            return aSkipped;
        } else {
            return Long.MIN_VALUE;
        }
    }

    @Override
    public void close() throws T {
        closeEndIterator();
        // Releases the open adjacency iterator first, then the start provider.
        mStartNodeIterator.close();
    }

    @Override
    public P getPathStartIteratorProvider() {
        return mStartNodeIterator;
    }
}

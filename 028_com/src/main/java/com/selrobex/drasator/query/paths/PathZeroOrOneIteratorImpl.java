/*
 * Yields, for each node from the start iterator, the start itself followed by its distinct direct
 * neighbours other than the start. A two-state machine alternates between fetching a start and
 * draining that start's adjacency iterator, with mSeenNodes removing repeats. mNext holds one
 * looked-ahead value, so hasNext and peek can be called repeatedly without advancing. Example:
 * start 5 with neighbours 7, 5, 7, 9 yields 5, 7, 9.
 */
package com.selrobex.drasator.query.paths;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.primitives.CloseableLongIterator;

import java.util.NoSuchElementException;

public class PathZeroOrOneIteratorImpl<P extends PathStartIteratorProvider> implements ReachableNodeIterator, ContextAware {

    private final P mStartNodeIterator;
    private long mCurrentStart;
    /**
     * Null until the current start's neighbours are first requested; it is opened lazily and set
     * back to null once drained.
     */
    private CloseableLongIterator mNeighbors = null;
    private final LongSet mSeenNodes;

    /**
     * Long.MIN_VALUE means no value is pending.
     */
    private long mNext = Long.MIN_VALUE;

    private ZeroOrOneState mState;

    enum ZeroOrOneState {
        ReturnStart,
        ReturnNeighbor
    }

    public PathZeroOrOneIteratorImpl(P theStartNodeIteterator) {
        mStartNodeIterator = theStartNodeIteterator;
        mCurrentStart = Long.MIN_VALUE;
        mState = ZeroOrOneState.ReturnStart;
        mSeenNodes = new LongHashSet();
    }

    @Override
    public long getCurrentContext() {
        return mStartNodeIterator.getCurrentContext();
    }

    @Override
    public long getCurrentStart() {
        return mCurrentStart;
    }

    @Override
    public long skipTo(long theTarget) {
        // Because the start begins at Long.MIN_VALUE, the first skipTo with any larger target
        // always repositions.
        if (mCurrentStart < theTarget) {
            // Any pending value belongs to the old position, so it is dropped before moving.
            mNext = Long.MIN_VALUE;
            mCurrentStart = mStartNodeIterator.skipTo(theTarget);
            if (mNeighbors != null) {
                mNeighbors.close();
                mNeighbors = null;
            }
            if (mCurrentStart == Long.MIN_VALUE) {
                mState = ZeroOrOneState.ReturnStart;
                return Long.MIN_VALUE;
            }
            // The start returned here is marked seen and is not kept in mNext, so it is not
            // yielded again; later calls continue with its neighbours.
            mSeenNodes.clear();
            mSeenNodes.add(mCurrentStart);
            mState = ZeroOrOneState.ReturnNeighbor;
            return mCurrentStart;
        }

        return hasNext() ? next() : Long.MIN_VALUE;
    }

    @Override
    public long peek() {
        if (hasNext()) {
            // Returns the pending value without consuming it, so a following next() returns the
            // same value.
            return mNext;
        }

        throw new NoSuchElementException();
    }

    @Override
    public boolean hasNext() {
        while (true) {
            if (mNext != Long.MIN_VALUE) {
                return true;
            }

            switch (mState) {
                case ReturnStart:
                    if (mStartNodeIterator.hasNext()) {
                        mState = ZeroOrOneState.ReturnNeighbor;
                        mNext = mCurrentStart = mStartNodeIterator.next();
                        mSeenNodes.add(mCurrentStart);
                        return true;
                    } else {
                        mNext = Long.MIN_VALUE;
                        return false;
                    }
                case ReturnNeighbor:
                    // Keeps the open neighbour iterator across calls, so draining resumes after
                    // the last neighbour that was yielded.
                    final CloseableLongIterator aNeigh = mNeighbors = mNeighbors == null ? mStartNodeIterator.getIteratorOverAdjacentNodes(mCurrentStart) : mNeighbors;

                    while (aNeigh.hasNext()) {
                        long aNeighbor = aNeigh.next();

                        if (mSeenNodes.add(aNeighbor)) {
                            mNext = aNeighbor;
                            return true;
                        }
                    }

                    aNeigh.close();
                    mNeighbors = null;

                    // A fully drained start clears its seen set, so the next start's neighbours
                    // are checked afresh.
                    mState = ZeroOrOneState.ReturnStart;
                    mSeenNodes.clear();
                    break;
            }
        }
    }

    @Override
    public long next() {
        if (hasNext()) {
            return consume();
        }
        else {
            throw new NoSuchElementException();
        }
    }

    private long consume() {
        long aNext = mNext;
        mNext = Long.MIN_VALUE;
        return aNext;
    }

    @Override
    public void reset() {
        mStartNodeIterator.reset();
        // Resetting the start to Long.MIN_VALUE makes the next skipTo reposition again for any
        // larger target.
        mCurrentStart = Long.MIN_VALUE;
        mNext = Long.MIN_VALUE;
        if (mNeighbors != null) {
            mNeighbors.close();
        }
        mNeighbors = null;

        mState = ZeroOrOneState.ReturnStart;
        mSeenNodes.clear();
    }

    @Override
    public void close() {
        mStartNodeIterator.close();
        if (mNeighbors != null) {
            mNeighbors.close();
        }
    }
}

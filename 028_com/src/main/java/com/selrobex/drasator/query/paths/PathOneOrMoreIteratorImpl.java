/*
 * Walks breadth-first from each node the start iterator produces and yields every node reachable
 * over one or more edges, each at most once per start. hasNext drives a state machine: a start is
 * queued in mFrontier, each dequeued node's adjacency iterator is drained against mSeenNodes, and
 * newly seen nodes are yielded and queued. When the frontier empties, the seen set is cleared and
 * the next start is fetched. next consumes the yielded value and resumes the same adjacency
 * iterator.
 */
package com.selrobex.drasator.query.paths;

import com.carrotsearch.hppc.LongArrayDeque;
import com.carrotsearch.hppc.LongDeque;
import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.primitives.CloseableLongIterator;

import java.util.NoSuchElementException;

public class PathOneOrMoreIteratorImpl<P extends PathStartIteratorProvider> implements ReachableNodeIterator, ContextAware {
    final P mStartNodeIterator;

    private CloseableLongIterator mCurrentEndIterator = LongIterators.emptyIterator();

    protected State mState;

    /**
     * Long.MIN_VALUE means no start is active, both before the first start and after exhaustion.
     */
    long mCurrentStart = Long.MIN_VALUE;

    protected long mNext;

    /**
     * Nodes whose neighbours are still to be read for the current start, in first-in first-out
     * order.
     */
    private final LongDeque mFrontier;
    /**
     * Nodes already yielded for the current start; cleared whenever a new start begins.
     */
    private final LongSet mSeenNodes;

    protected enum State {
        Init, Ready, NextStart, NextEnd, NextIterator, Done
    }

    public PathOneOrMoreIteratorImpl(P theStartNodeIteration) {
        mStartNodeIterator = theStartNodeIteration;
        mFrontier = new LongArrayDeque();
        mSeenNodes = new LongHashSet();
        mState = State.Init;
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
    public boolean hasNext() {
        // Loops through transient states until one settles on Ready or Done; calling it again
        // while Ready does not advance anything.
        while (true) {
            switch (mState) {
                case Init:
                    nextStart();
                    break;
                case Done:
                    return false;
                case Ready:
                    return true;
                case NextStart:
                    nextStart();
                    break;
                case NextIterator:
                    nextEndIterator();
                    break;
                case NextEnd:
                    nextEnd();
                    break;
            }
        }
    }

    private void nextEnd() {
        while (mCurrentEndIterator.hasNext()) {
            long aNext = mCurrentEndIterator.next();

            if (mSeenNodes.add(aNext)) {
                mNext = aNext;
                mState = State.Ready;
                // The start was already expanded when it was dequeued, so reaching it again over a
                // cycle yields it without queuing it twice. Example: with edges 1->2, 2->3, 3->1
                // and start 1, the walk yields 2, then 3, then 1.
                if (mNext != mCurrentStart) {
                    mFrontier.addLast(mNext);
                }
                return;
            }
        }

        // The drained iterator is closed here because nextEndIterator overwrites the field with
        // the next frontier node's iterator.
        mCurrentEndIterator.close();
        mState = State.NextIterator;
    }

    private long consumeNext() {
        long aTmp = mNext;
        mNext = Long.MIN_VALUE;
        // Going back to NextEnd makes the next hasNext resume draining the same adjacency iterator
        // instead of dequeuing a new node.
        mState = State.NextEnd;
        return aTmp;
    }

    private void nextEndIterator() {
        if (mFrontier.isEmpty()) {
            mState = State.NextStart;
            mSeenNodes.clear();
        }
        else {
            long aNextSeen = mFrontier.removeFirst();
            mCurrentEndIterator = getIteratorOverAdjacentNodes(aNextSeen);
            mState = State.NextEnd;
        }
    }

    /**
     * Hook that the zero-or-more subclass overrides; this default fetches neighbours in the start
     * iterator's current context.
     */
    protected CloseableLongIterator getIteratorOverAdjacentNodes(long theNode) {
        return mStartNodeIterator.getIteratorOverAdjacentNodes(theNode);
    }

    private void nextStart() {
        // Previous start and context are captured before next(), which may move both; the assert
        // requires that the pair changes.
        long aPrevStart = mCurrentStart;
        long aPrevCxt = getCurrentContext();

        if (mStartNodeIterator.hasNext()) {
            mCurrentStart = mStartNodeIterator.next();
            assert mCurrentStart != aPrevStart || getCurrentContext() != aPrevCxt;

            mFrontier.addLast(mCurrentStart);
            mState = State.NextIterator;
        }
        else {
            mCurrentStart = Long.MIN_VALUE;
            mState = State.Done;
        }
    }

    @Override
    public long next() {
        if (hasNext()) {
            return consumeNext();
        }

        throw new NoSuchElementException();
    }


    /**
     * The start iterator only moves when the current start is below the target; otherwise this
     * just returns the next reachable node. The result is a reachable node, not a start, and can
     * come from a later start if the target's walk yields nothing; Long.MIN_VALUE signals
     * exhaustion.
     */
    @Override
    public long skipTo(long theStartTarget) {
        if (mCurrentStart < theStartTarget) {
            mCurrentEndIterator.close();

            mCurrentStart = mStartNodeIterator.skipTo(theStartTarget);
            // Only a positive result is taken as a new start; the walk state is then rebuilt from
            // scratch with just that start queued.
            if (mCurrentStart > 0) {
                mFrontier.clear();
                mSeenNodes.clear();
                mFrontier.addLast(mCurrentStart);
                mState = State.NextIterator;

                return hasNext() ? next() : Long.MIN_VALUE;
            }
            else {
                mCurrentStart = Long.MIN_VALUE;
                mState = State.Done;
                return Long.MIN_VALUE;
            }
        }
        else {
            return hasNext() ? next() : Long.MIN_VALUE;
        }
    }

    @Override
    public void close() {
        mStartNodeIterator.close();
        mCurrentEndIterator.close();
    }

    @Override
    public void reset() {
        mStartNodeIterator.reset();
        mState = State.Init;
        mFrontier.clear();
        mSeenNodes.clear();
        mNext = Long.MIN_VALUE;
        mCurrentStart = Long.MIN_VALUE;
        // The closed iterator stays in the field until nextEndIterator replaces it, which happens
        // before NextEnd reads it again.
        mCurrentEndIterator.close();
    }

    /**
     * Looks ahead on the start iterator, not on the reachable nodes that next() returns.
     */
    @Override
    public long peek() {
        return mStartNodeIterator.peek();
    }
}

/*
 * Enumerates non-cyclic paths between two nodes as arrays of edge solutions, walking backward from
 * mEnd to mStart depth-first with an explicit stack of forks. Each edge's value under mStartVar is
 * its source node, and mGetPathInfo gives the edges into a node. The current path is held in
 * mPath, most recent edge first, with its nodes in mPathNodes. At each node the first edge that
 * avoids a cycle is followed, and the untried alternatives are pushed as forks. Each computeNext
 * pops a fork, unwinds the path back to the fork's node and resumes from the fork's edge. Paths
 * reaching mLengthLimit edges without arriving at mStart are dropped.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Queues;

import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.LongFunction;

/**
 * Finds all non-cyclic path from {@link #mEnd} to {@link #mStart}
 */
class AllPathsIterator extends AbstractIterator<Solution[]> {

    private final long mStart, mEnd;
    private final int mStartVar;
    /**
     * Must give non-null info for every node reached during the walk; this is asserted only for
     * the end node.
     */
    private final LongFunction<PathInfo> mGetPathInfo;
    private final Deque<Solution> mPath;
    private final LongSet mPathNodes;
    private final int mLengthLimit;
    private final Deque<Fork> mForks;

    AllPathsIterator(final long theEnd,
                     final long theStart,
                     final int theStartVar,
                     final LongFunction<PathInfo> theGetPathInfo,
                     final Solution theLastEdge,
                     final int theLimit) {
        mPath = Queues.newArrayDeque();
        mPathNodes = new LongHashSet(64);
        mForks = Queues.newArrayDeque();

        assert theGetPathInfo.apply(theEnd) != null;

        mStart = theStart;
        mEnd = theEnd;
        mStartVar = theStartVar;
        mGetPathInfo = theGetPathInfo;
        mLengthLimit = theLimit;

        // The initial fork carries the given last edge at the end node, so the first walk begins
        // with it.
        mForks.push(new Fork(theEnd, theLastEdge));

        mPathNodes.add(mEnd);
    }

    @Override
    protected Solution[] computeNext() {
        while (true) {
            // push and poll both work at the head, so forks are tried last-in first-out, which
            // makes the search depth-first.
            final Fork aFork = mForks.poll();
            if (aFork == null) {
                return endOfData();
            }
            final Solution[] aPath = pathForFork(aFork);
            if (aPath != null) {
                // yield this one
                return aPath;
            }
            // no path for this fork, loop to get the next one
        }
    }

    private Solution[] pathForFork(final Fork theFork) {
        long aNext = removeEdgesBeforeFork(theFork);

        // Runs until mStart is reached. The second clause makes a walk with start equal to end
        // take at least one edge instead of returning an empty path.
        while (aNext != mStart || (mPath.isEmpty() && aNext == mEnd)) {
            // Example: with a limit of 2, a path holding two edges that has not reached mStart is
            // abandoned.
            if (mPath.size() >= mLengthLimit) {
                return null;
            }

            // At the fork's own node only the fork's edge is used, so an alternative is never
            // re-expanded.
            final List<Solution> aEdges = getEdgesForTarget(aNext, theFork);

            Solution edge = null;
            int i = 0;
            for (; i < aEdges.size(); i++) {
                final Solution e = aEdges.get(i);
                if (addToPath(e)) {
                    edge = e;
                    break;
                }
            }

            // The partial path is left in place; the next fork's unwinding removes it.
            if (edge == null) {
                // we discard the edges on the path-wouldn't have gotten far anyway
                return null;
            }

            final long last = edge.get(mStartVar);

            // Alternatives are pushed from last to first, so index i+1 sits on top and is tried
            // next, keeping the edge order. Edges that would close a cycle get no fork.
            if (aNext != theFork.target) {
                for (int j = aEdges.size() - 1; j > i; j--) {
                    final Solution e = aEdges.get(j);

                    if (!illegalCycle(e, last)) {
                        mForks.push(new Fork(aNext, e));
                    }
                }
            }

            aNext = last;
        }

        return mPath.toArray(new Solution[mPath.size()]);
    }

    /**
     * A source equal to the chosen edge's source, or one that is both start and end, is not
     * treated as a cycle here.
     */
    private boolean illegalCycle(Solution edge, long last) {
        final long source = edge.get(mStartVar);
        if (source != last && !(source == mStart && source == mEnd)) {
            return mPathNodes.contains(source);
        }
        return false;
    }

    /**
     * Pops edges until the most recent edge's source is the fork's node and returns that node. If
     * the path empties, the walk resumes from mEnd.
     */
    private long removeEdgesBeforeFork(final Fork theFork) {
        long aNext = mEnd;
        while (!mPath.isEmpty()) {
            final Solution aLast = mPath.peek();
            if (aLast.get(mStartVar) == theFork.target) {
                // we don't pop the fork off
                aNext = aLast.get(mStartVar);
                break;
            }
            else {
                removeLastFromPath();
            }
        }
        return aNext;
    }

    private List<Solution> getEdgesForTarget(final long theTarget, final Fork theFork) {
        final List<Solution> aEdges;
        if (theTarget == theFork.target) {
            // use the fork edge
            aEdges = Collections.singletonList(theFork.edge);
        }
        else {
            aEdges = mGetPathInfo.apply(theTarget).getEdges();
        }
        return aEdges;
    }

    private void removeLastFromPath() {
        Solution pop = mPath.pop();
        // Takes the popped edge's source node out of the set so later walks may visit it again.
        mPathNodes.removeAll(pop.get(mStartVar));
    }

    /**
     * Adds the edge to the path, if it does not produce a cycle.
     */
    private boolean addToPath(final Solution theEdge) {
        final long node = theEdge.get(mStartVar);

        // we are allowing a cycle if the start and end
        // of that cycle are identical and the cycle doesn't
        // contain any other nodes
        final boolean added = mPathNodes.add(node);
        // A node already on the path is accepted only when it is both start and end. Example: with
        // start = end = 5, an edge whose source is 5 closes the loop and is accepted.
        if (!added) {
            if (mStart != node || mEnd != node) {
                // not allowed
                return false;
            }
        }
        mPath.push(theEdge);
        return true;
    }

    private static final class Fork {
        final long target;
        final Solution edge;

        Fork(final long theTarget, final Solution theEdge) {
            target = theTarget;
            edge = theEdge;
        }
    }
}

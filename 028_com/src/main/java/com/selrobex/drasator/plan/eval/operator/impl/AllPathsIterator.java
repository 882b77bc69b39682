/*
 * Enumerates paths from a start node to an end node by depth-first search that walks backwards
 * from the end over incoming edges. The path under construction is a stack of edge solutions, with
 * a set of the nodes they start from used to reject cycles. A stack of forks records which
 * alternative edge to try next at a node; popping a fork unwinds the path to that node and extends
 * it again. A path is returned as soon as it reaches the start within the length limit.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongScatterSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.collect.Queues;

import java.util.Deque;
import java.util.Iterator;
import java.util.function.LongFunction;

class AllPathsIterator extends AbstractIterator<Solution[]> {
    private final long mStart;
    private final long mEnd;
    private final int mStartVar;
    /**
     * Supplies, for a node id, the edges ending there; the start node of an edge is read from the
     * start variable.
     */
    private final LongFunction<PathInfo> mGetPathInfo;
    /**
     * Edge stack used head-first: the most recently pushed edge is the one nearest the start, so a
     * returned array lists edges from start to end.
     */
    private final Deque<Solution> mPath = Queues.newArrayDeque();
    /**
     * Nodes already on the path; the end node is added at construction, so a walk cannot return to
     * it except in the start-equals-end case.
     */
    private final LongSet mPathNodes = new LongScatterSet(8);
    private final int mLengthLimit;
    /**
     * When set, the first step from the end uses only this edge; it is cleared once that edge is
     * on the path.
     */
    private Solution mLastEdge;
    private final Deque<Fork> mForks = Queues.newArrayDeque();

    AllPathsIterator(long theEnd,
                     long theStart,
                     int theStartVar,
                     LongFunction<PathInfo> theGetPathInfo,
                     Solution theLastEdge,
                     int theLimit) {
        // The end node must have path information, or construction fails with
        // IllegalArgumentException.
        final PathInfo aEndInfo = theGetPathInfo.apply(theEnd);
        Preconditions.checkArgument(aEndInfo != null);
        mStart = theStart;
        mEnd = theEnd;
        mStartVar = theStartVar;
        mGetPathInfo = theGetPathInfo;
        mLastEdge = theLastEdge;
        mLengthLimit = theLimit;
        // The initial fork has no edge, so the first extension takes the first acceptable incoming
        // edge of the end node.
        mForks.push(new Fork(theEnd, null));
        mPathNodes.add(mEnd);
    }

    @Override
    protected Solution[] computeNext() {
        while (true) {
            final Fork fork = mForks.poll();
            if (fork == null) {
                return endOfData();
            }
            else {
                final Solution[] result = pathForFork(fork);
                if (result != null) {
                    return result;
                }
            }
        }
    }

    /**
     * Unwinds the path until an edge starting at the fork's node is popped, then pushes it back so
     * the path ends at that node. If none is found, the walk restarts from the end node. Returns a
     * finished path or null on a dead end or length overrun, and in both null cases the path is
     * cut back to its size before extension.
     */
    private Solution[] pathForFork(Fork fork) {
        Solution last = null;
        while (!mPath.isEmpty()) {
            last = removeLastFromPath();
            if (last.get(mStartVar) == fork.target) {
                break;
            }
        }
        final long next;
        final int remPathLen = mPath.size();
        if (last == null || last.get(mStartVar) != fork.target) {
            next = mEnd;
        }
        else {
            addToPath(last);
            next = last.get(mStartVar);
        }
        Solution forkEdge = fork.edge;
        long newEnd = next;
        // The length is checked after each pushed edge, so a path of exactly the limit still gets
        // one more pass to be returned, and one edge more is abandoned.
        do {
            if (newEnd == mStart && mLastEdge == null) {
                return mPath.toArray(new Solution[mPath.size()]);
            }
            else {
                final PathInfo info = mGetPathInfo.apply(newEnd);
                Iterator<Solution> edges = eliminateCycles(
                        mLastEdge != null
                                ? Iterators.singletonIterator(mLastEdge)
                                : info.getEdges().iterator());
                // At most one sibling fork is pushed per step; when that fork is processed,
                // getForkEdge skips to its edge and the edge after it becomes the next fork, so
                // alternatives are enqueued lazily one at a time.
                Solution previous = getForkEdge(edges, forkEdge);
                if (previous == null) {
                    cleanUnfinishedPath(remPathLen);
                    return null;
                }
                final long nextStart = previous.get(mStartVar);
                if (edges.hasNext()) {
                    final Solution nextFork = edges.next();
                    mForks.push(new Fork(newEnd, nextFork));
                }
                newEnd = nextStart;
                forkEdge = null;
                addToPath(previous);
                mLastEdge = null;
            }
        } while (mPath.size() <= mLengthLimit);
        cleanUnfinishedPath(remPathLen);
        return null;
    }

    private Solution removeLastFromPath() {
        final Solution last = mPath.pop();
        mPathNodes.removeAll(last.get(mStartVar));
        return last;
    }

    private void addToPath(Solution edge) {
        mPath.push(edge);
        mPathNodes.add(edge.get(mStartVar));
    }

    /**
     * Clean the unfinished path until the given number of edges remain on the stack.
     */
    private void cleanUnfinishedPath(int remainingLength) {
        while (mPath.size() > remainingLength) {
            removeLastFromPath();
        }
    }

    /**
     * With no fork edge this takes the first remaining edge; otherwise it advances the iterator
     * past the matching edge, so the caller's next call to the iterator yields the following
     * alternative.
     */
    private Solution getForkEdge(Iterator<Solution> edges, Solution forkEdge) {
        if (forkEdge == null) {
            return edges.hasNext() ? edges.next() : null;
        }
        else {
            while (edges.hasNext()) {
                Solution edge = edges.next();
                if (forkEdge.equals(edge)) {
                    return edge;
                }
            }
            return null;
        }
    }

    private Iterator<Solution> eliminateCycles(Iterator<Solution> edges) {
        // Drops edges whose start is already on the path, except an edge from the start node when
        // start and end are the same node, which lets a cycle close.
        return Iterators.filter(edges, e -> {
            final long start = e.get(mStartVar);
            return start == mStart && start == mEnd ||
                    !mPathNodes.contains(start);
        });
    }

    /** A pending fork in a search */
    private static final class Fork {
        /**
         * Node the path must end at before the fork's edge is tried.
         */
        final long target;
        final Solution edge;

        Fork(long target, Solution edge) {
            this.target = target;
            this.edge = edge;
        }
    }
}

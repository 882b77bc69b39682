package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Queues;

import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.LongFunction;

/**
 * An iterator over the edges of all shortest paths leading to a known end vertex.
 *
 */
class ShortestPathsIterator extends AbstractIterator<Solution[]> {

    private final int mLength;

    private final long mEnd;

    private final int mStartVar;

    private final LongFunction<PathInfo> mGetPathInfo;

    private final Solution[] mPath;

    private final Solution mLastEdge;

    private final Deque<Fork> mForks;

    /**
     * Create a new iterator over the shortest paths to theEnd.
     * 
     * @param theEnd the node ID of the end vertex
     * @param theStartVar the variable holding the start vertex of an edge
     * @param theGetPathInfo a lookup function for PathInfos
     * @param theLastEdge the edge pointing to the end vertex
     */
    ShortestPathsIterator(final long theEnd, final int theStartVar, final LongFunction<PathInfo> theGetPathInfo, final Solution theLastEdge) {
        // The end vertex must already have a PathInfo.
        final PathInfo aEndInfo = theGetPathInfo.apply(theEnd);
        Preconditions.checkArgument(aEndInfo != null);
        // A depth of 0 on the end vertex is replaced by the depth of the last edge's start vertex
        // plus one. For example, a start vertex at depth 3 gives a path length of 4.
        int len = aEndInfo.getDepth();
        if (len == 0) {
            len = theGetPathInfo.apply(theLastEdge.get(theStartVar)).getDepth() + 1;
        }
        mLength = len;
        mEnd = theEnd;
        mStartVar = theStartVar;
        mGetPathInfo = theGetPathInfo;
        mPath = new Solution[mLength];

        mForks = Queues.newArrayDeque();

        mLastEdge = theLastEdge;
        // The first fork walks back from the end vertex through every position, taking the first
        // edge at each one.
        mForks.push(new Fork(mLength, 0));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Solution[] computeNext() {
        // Forks are pushed and polled at the same end, so the most recently found alternative is
        // expanded first.
        final Fork fork = mForks.poll();
        if (fork == null) {
            return endOfData();
        }
        // A fork below full length continues from the start vertex of the edge already at
        // mPath[hIndex]. Entries above hIndex are kept from the previous path.
        long next = ((fork.hIndex == mLength) ? mEnd : mPath[fork.hIndex].get(mStartVar));
        int vIndex = fork.vIndex;
        for (int i = fork.hIndex; i > 0; i--) {
            final PathInfo info = mGetPathInfo.apply(next);
            // The last position has only mLastEdge, so no fork is ever created there.
            final List<Solution> edges = (i == mLength)
                    ? Collections.singletonList(mLastEdge)
                    : info.getEdges();
            final Solution previous = edges.get(vIndex);
            if (vIndex < (edges.size() - 1)) {
                // Remember the next sibling edge at this position so a later call produces that
                // path.
                mForks.push(new Fork(i, vIndex + 1));
            }
            vIndex = 0; // only looping fork has non-zero vIndex
            mPath[i - 1] = previous;
            next = previous.get(mStartVar);
        }

        // Copied because later forks overwrite mPath in place.
        return Arrays.copyOf(mPath, mPath.length);
    }

    private static final class Fork {

        final int hIndex; // horizontal index (position on path)

        final int vIndex; // vertical index (looping)

        Fork(final int theHIndex, final int theVIndex) {
            hIndex = theHIndex;
            vIndex = theVIndex;
        }
    }
}

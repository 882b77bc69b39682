package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.AbstractIterator;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.LongFunction;

/**
 * Base class for eager path search algorithms, it makes a complete search of paths on the first call to {@link #getEndEdges()}
 *
 * <samp>mNextLimitCheck</samp> is used to check if we found enough paths and to optimize the number of graph visitors
 */
abstract class AbstractEagerPathSearch extends AbstractPathSearch implements PathSearch, AutoCloseable {

     /**
      * Counts edges added to nodes that were already visited. It is compared against
      * mNextLimitCheck to decide when to count paths.
      */
     private long mVisitedHitCounter;

     /**
      * The number of nodes to visit before we check if we found enough or not.
      *
      * <p>If we do not visit this number of nodes and found the whole closure - we do not waste time / re-check paths.
      */
     private long mNextLimitCheck = Long.MAX_VALUE;

     /**
      * Long.MAX_VALUE means no limit; path counting only happens below it.
      */
     final long mLimit;

    AbstractEagerPathSearch(final long theStart,
                            final int theStartVar,
                            final int theEndVar,
                            final int theMaxLength,
                            final long theLimit,
                            final boolean theOnlyShortest,
                            final LongFunction<CloseableIterator<Solution>> theGetNeighbors,
                            final PathInfoMap thePathInfos,
                            final LongFIFOQueue theQueue,
                            final CancelHook theCancel) {
        super(theStart, theStartVar, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfos, theQueue, theCancel);

        assert theLimit >= 0;
        mLimit = theLimit;
        // For a finite limit, the first check comes after min(1000, limit) repeat hits: limit 10
        // checks at 10, limit 5000 at 1000. Otherwise mNextLimitCheck stays Long.MAX_VALUE and the
        // check never fires.
        if (theLimit < Long.MAX_VALUE) {
            // we expect that if we reached this number of nodes, then maybe it is time to check if there are enough paths
            mNextLimitCheck = Math.min(1000, theLimit);
            LOGGER.debug("All paths counting optimization: the first check for the number of found paths will be after visiting {} nodes", mNextLimitCheck);
        }
    }

    /**
     * Execute the path search and return an iterator over the end edges of the found paths.
     *
     * @return  iterator over the solutions of the path search.
     */
    @Override
    public Iterator<Solution> getEndEdges() {
        // With a non-positive maximum length, nothing is searched and the queue is left untouched.
        if (mMaxLength <= 0) {
            return CloseableIterator.empty();
        }

        while (!mQueue.isEmpty()) {
            long source = mQueue.poll();

            //continue?
            if (!processNode(source, edge -> onReachedEnd(edge.get(mEndVar)))) {
                break;
            }

            if (mVisitedHitCounter >= mNextLimitCheck) {
                // we want to optimize the time it takes to check all the paths:
                // if we find enough in 1 node visit - next time check only after 2 visits
                // if 10 visits - then next time we check after 15 visits (1.5)
                // but the max check interval is 2 (except the last check step)
                long estimatedPaths = countPaths();
                if (estimatedPaths >= mLimit) { //enough?
                    LOGGER.debug("Path search stopped at {} visited nodes", mVisited);
                    break;
                }
                // Here estimatedPaths is below mLimit, and the growth factor is clamped to between
                // 1.5 and 2. Checking at 1000 with limit 100 and 80 found gives a ratio of 1.25,
                // raised to 1.5, so the next check is at 1500. With 0 found it is 2000.
                final long nextCheck = (long) (mNextLimitCheck * Math.max(1.5, Math.min(2, estimatedPaths > 0 ? (1.0 * mLimit) / estimatedPaths: 2)));
                LOGGER.debug("Found paths: {}, nodes processed {}, repeated node hits: {}, next check at {}",
                            estimatedPaths, mVisited, mVisitedHitCounter, nextCheck);
                mNextLimitCheck = nextCheck;
            }
        }
        LOGGER.debug("Path search terminated");


        // Lazily flattens the edges of every found end node; ends with no edges are skipped.
        return new AbstractIterator<Solution>() {
            private final CloseableLongIterator mEnds = getFoundEndNodes();
            private Iterator<Solution> mEndEdges = Collections.emptyIterator();

            @Override
            protected Solution computeNext() {
                while (!mEndEdges.hasNext()) {
                    if (!mEnds.hasNext()) {
                            mEnds.close();
                            return endOfData();
                    }
                    long end = mEnds.next();
                    mEndEdges = mPathInfos.apply(end).getEdges().iterator();
                }

                return mEndEdges.next();
            }
        };
    }

    /**
     * Counts complete paths, but stops as soon as mLimit is reached, so the result never exceeds
     * mLimit. Only called with a finite limit.
     */
    private long countPaths() {
        assert mLimit < Long.MAX_VALUE;

        long counter = 0;
        // Try-with-resources closes the end-node iterator even if cancellation throws mid-count.
        try (CloseableLongIterator ends = getFoundEndNodes()) {

            while (ends.hasNext() && counter < mLimit) {
                long end = ends.next();
                Iterator<Solution> terminalEdges = mPathInfos.apply(end).getEdges().iterator();

                while (terminalEdges.hasNext() && counter < mLimit) {
                    Solution last = terminalEdges.next();

                    Iterator<Solution[]> pathsToEnd = new AllPathsIterator(end, mStart, mStartVar, mPathInfos, last, mMaxLength);
                    while (pathsToEnd.hasNext() && counter < mLimit) {
                        // Enumerating paths can be costly, so cancellation is checked once per
                        // path.
                        mCancellable.throwIfCancelled(CANCELLATION_THROWER);
                        pathsToEnd.next();
                        counter++;
                    }
                }
            }
        }

        LOGGER.debug("The path search found at least {} paths, visited {} nodes, LIMIT in the query is {}",
                    counter, mVisited , mLimit);

        return counter;
    }

    @Override
    protected Solution addEdgeToPathInfo(final long node, final PathInfo info, final Solution edge, final boolean firstVisit) {
        Solution result = super.addEdgeToPathInfo(node, info, edge, firstVisit);
        // Only repeat visits move the counter toward the next limit check.
        if (!firstVisit) {
            mVisitedHitCounter++;
        }
        return result;
    }

    abstract void onReachedEnd(long endNode);

    abstract CloseableLongIterator getFoundEndNodes();
}

package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.drasator.stark.Value;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for path search algorithms.
 * <p>
 *     This operator stores per-node information about an ongoing search in a {@code PathInfoMap}.
 *     The search tracks depth and visit counts to be able to decide when to continue at the next
 *     depth or give up.
 * </p>
 */
abstract class AbstractPathSearch implements PathSearch, AutoCloseable {
    static final Logger LOGGER = LoggerFactory.getLogger(AbstractPathSearch.class);

    private long mStart;

    private int mDepth = 0;

    private int mVisited = 0;

    boolean mOnlyShortest;

    final LongFIFOQueue mQueue;

    final PathInfoMap mPathInfos;

    private final int mStartVar;
    final int mEndVar;
    final int mMaxLength;

    /** Queries database for path neighbors */
    private final LongFunction<CloseableIterator<Solution>> mGetNeighbors;

    private final BooleanSupplier mCancel;

    private MappingDictionary mMappings = null;

    AbstractPathSearch(long theStart,
                       int theStartVar,
                       int theEndVar,
                       int theMaxLength,
                       boolean theOnlyShortest,
                       LongFunction<CloseableIterator<Solution>> theGetNeighbors,
                       final PathInfoMap thePathInfos,
                       LongFIFOQueue theQueue,
                       BooleanSupplier theCancel) {
        mStart = theStart;
        mStartVar = theStartVar;
        mEndVar = theEndVar;
        mOnlyShortest = theOnlyShortest;
        // A negative length means unbounded, as in AbstractPathOp.
        mMaxLength = theMaxLength >= 0 ? theMaxLength : Integer.MAX_VALUE;
        mGetNeighbors = theGetNeighbors;
        mPathInfos = thePathInfos;
        mCancel = theCancel;
        mQueue = theQueue;
        // put the max value for the depth marker
        mQueue.add(Long.MAX_VALUE);

        // put the current node on the queue
        mQueue.add(theStart);
    }

    /**
     * If the mappings are set, convenient values for users can be generated
     */
    void setMappings(MappingDictionary theMappings) {
        mMappings = theMappings;
    }

    private String renderNode(long theNode) {
        String aId = String.valueOf(theNode);

        if (mMappings != null) {
            Value aValue = mMappings.getValue(theNode);
            return aValue == null ? aId : aValue.toString() + "(" + aId + ")";
        }
        else {
            return aId;
        }
    }

    @Override
    public void close() {
        mPathInfos.close();
        mQueue.close();
    }

    PathInfoMap getPathInfoMap() {
        return mPathInfos;
    }
    LongFIFOQueue getQueue() {
        return mQueue;
    }

    private Solution addEdgeToPathInfo(long theNode, PathInfo theInfo, Solution theEdge) {
        Solution aResult = mPathInfos.addEdge(theNode, theInfo, theEdge);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Added edge from {} to {}", renderNode(theEdge.get(mStartVar)), renderNode(theNode));
        }

        return aResult;
    }

    /**
     * Returns the result for this node. If the node has not been reached, returns {@code null}
     */
    @Override
    public PathInfo apply(long theNode) {
        return mPathInfos.apply(theNode);
    }

    /**
     * There can be multiple nodes on the queue with the {@code Long.MAX_VALUE} marker node. Checks whether it
     * is OK to increase the next depth.
     *
     * @return true if it is ok to increase the depth
     */
    private boolean onDepthMarker() {
        LOGGER.trace("Depth: {} Visited: {}", mDepth, mVisited);
        // Reached the end, nothing more to visit, reached the max length or canceled. Finished with this start.
        if (!continueAtNextDepth() || mDepth >= mMaxLength || mCancel.getAsBoolean()) {
            mQueue.clear();
            return false;
        } else {
            // Add the depth element, but only to a non-empty queue else
            // infinite loops will happen.
            if (!mQueue.isEmpty()) {
                ++mDepth;
                // Add the depth marker node
                mQueue.add(Long.MAX_VALUE);
            }
            return true;
        }
    }

    /**
     * Processes a node taken from the queue returning false if the search needs to terminate for this start.
     * Updates the queue for this call.
     *
     * @param theSource the source node to process
     * @param theEndEdgeConsumer receives the edges that end a path
     * @return false to terminate the search
     */
    boolean processNode(long theSource, Consumer<Solution> theEndEdgeConsumer) {
        // Depth markers are counted too.
        ++mVisited;

        if (theSource != Long.MAX_VALUE) {
            // The neighbour iterator is closed after each source node, even on exceptions.
            try (CloseableIterator<Solution> tuples = mGetNeighbors.apply(theSource)) {
                while (tuples.hasNext()) {
                    final Solution edge = tuples.next();
                    final long target = edge.get(mEndVar);
                    PathInfo info = mPathInfos.apply(target);
                    final boolean firstVisit = info == null;
                    if (firstVisit) {
                        // A node's depth is fixed at the depth of its first visit.
                        info = new PathInfo(mDepth);
                    }

                    // Just shortest paths and we are adding at a different depth
                    if (info.getDepth() != mDepth && mOnlyShortest) {
                        continue;
                    }

                    Solution copy = addEdgeToPathInfo(target, info, edge);

                    if (arePathsNeeded(target)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Path end {} found, end edge: {}", renderNode(target), copy);
                        }
                        // If addEdge returned the iterator's own instance, the consumer receives a
                        // copy instead.
                        if (copy == edge) {
                            copy = edge.copy();
                        }
                        // Report the end edge
                        theEndEdgeConsumer.accept(copy);
                        // Each node is enqueued only on its first visit, and the start node is
                        // never enqueued again.
                        if (firstVisit && target != mStart) {
                            mQueue.add(target);
                        }
                    }
                    else {
                        // Nodes that are not path ends are expanded only while below the length
                        // limit.
                        if (mDepth < mMaxLength && firstVisit && target != mStart) {
                            mQueue.add(target);
                        }
                    }
                }
            }
        }
        else {
            // A false result here means the queue was cleared and this start is finished.
            if (!onDepthMarker()) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when paths ending at this node must be reported to the consumer.
     */
    abstract boolean arePathsNeeded(long theNode);

    /**
     * Decides whether the search may go on to the next depth.
     */
    abstract boolean continueAtNextDepth();
}

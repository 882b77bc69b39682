package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.drasator.stark.Value;

import java.util.function.Consumer;
import java.util.function.LongFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base data structure and logic for traversing paths through the nodes in the graph.
 */
abstract class AbstractPathSearch implements PathSearch, AutoCloseable {
    static final Logger LOGGER = LoggerFactory.getLogger(PathSearch.class);


    /**
     * Start node of the current search.
     */
    final long mStart;
    /**
     * The current path depth.
     */
    private int mDepth = 0;
    /**
     * Number of visited nodes in the current search.
     */
    long mVisited = 0L;
    /**
     * Whether to only search for shortest paths.
     */
    boolean mOnlyShortest;
    /**
     * Queue storing node IDs which still need to be expanded.
     */
    final LongFIFOQueue mQueue;
    /**
     * Map providing information about the nodes encountered so far (current depth, incoming edges).
     */
    final PathInfoMap mPathInfos;
    /**
     * Variable ID for the start node.
     */
    final int mStartVar;
    /**
     * Variable ID for the end node.
     */
    final int mEndVar;
    /**
     * Maximum path length to consider.
     */
    final int mMaxLength;
    /**
     * Function that returns an iterator over the outgoing edges of a node.
     */
    private final LongFunction<CloseableIterator<Solution>> mGetNeighbors;

    /**
     * Optional bi-directional map node ID->RDF value to log meaningful logging statements.
     *
     * <p>
     *     This value is initialized with {@code null} which will cause
     *     node IDs to be rendered in log statements, too.
     * </p>
     *
     * @see #setMappings(MappingDictionary)
     */
    private MappingDictionary mMappings = null;

    final CancelHook mCancellable;

    /**
     * Creates a new search originating at {@code theStart} and traversing outgoing edges via
     * {@code theGetNeighbors}.
     *
     * <p>
     *     The start node will be added as the starting point of the search.
     * </p>
     *
     * @param theStart          the node to start traversing from
     * @param theStartVar       name of the variable storing the start node
     * @param theEndVar         name of the variable storing the end node
     * @param theMaxLength      maximum path length to consider, negative values indicate the absence of such a limit
     * @param theOnlyShortest   whether to only consider shortest paths
     * @param theGetNeighbors   function that returns an iterator over the outgoing edges of a node ID
     * @param thePathInfos      map providing information about the nodes encountered so far
     * @param theQueue          queue for nodes whose neighbors still need to be retrieved and processed
     * @param theCancellable    hook checked for cancellation at each new depth
     */
    AbstractPathSearch(long theStart,
                       int theStartVar,
                       int theEndVar,
                       int theMaxLength,
                       boolean theOnlyShortest,
                       LongFunction<CloseableIterator<Solution>> theGetNeighbors,
                       PathInfoMap thePathInfos,
                       LongFIFOQueue theQueue,
                       CancelHook theCancellable) {
        mStart = theStart;
        mStartVar = theStartVar;
        mEndVar = theEndVar;
        mOnlyShortest = theOnlyShortest;
        // A negative max length means no limit and maps to Integer.MAX_VALUE.
        mMaxLength = theMaxLength >= 0 ? theMaxLength : Integer.MAX_VALUE;
        mGetNeighbors = theGetNeighbors;
        mPathInfos = thePathInfos;
        mCancellable = theCancellable;
        mQueue = theQueue;
        // Long.MAX_VALUE is reserved as the depth marker and cannot be a node ID. The leading
        // marker raises the depth to 1 before the start is expanded, so the depth equals the edge
        // count. With a max length of 2, the start and depth-1 nodes are expanded, then the third
        // marker clears the queue.
        mQueue.add(Long.MAX_VALUE); // depth marker
        mQueue.add(theStart);
    }

    /**
     * Sets the mapping for higher-quality debugging messages.
     *
     * @param theMappings the term mapping dictionary to map node IDs back to their original terms
     * @see #mMappings
     */
    void setMappings(MappingDictionary theMappings) {
        mMappings = theMappings;
    }

    /**
     * Renders the provided {@code theNode} id to a string.
     *
     * <p>
     *  This methods returns:
     *     <ul>
     *         <li>{@code RDF_value_corresponding_to_node(ID_of_node)}, or</li>
     *         <li>{@code ID_of_node} iff {@link #mMappings} is {@code null}.</li>
     *     </ul>
     * </p>
     *
     * @param theNode the node ID to render
     * @return string representation of RDF value with given {@code theNode}, or the ID itself
     */
    private String renderNode(long theNode) {
        String id = String.valueOf(theNode);
        if (mMappings == null) {
            return id;
        }
        else {
            Value value = mMappings.getValue(theNode);
            // Falls back to the bare ID when the dictionary has no value for it.
            return value == null ? id : value.toString() + "(" + id + ")";
        }
    }

    @Override
    public void close() {
        mPathInfos.close();
        mQueue.close();
    }

    /**
     * Returns the data structure which stores information about traversed nodes.
     *
     * <p>
     *     The returned map is also used to rebuild paths from the leaves of the search tree
     *     back its root.
     * </p>
     *
     * @return map of nodes encountered so far
     */
    PathInfoMap getPathInfoMap() {
        return mPathInfos;
    }

    /**
     * Returns the data structure which stores the nodes whose neighbors still need to be fetched.
     *
     * @return queue of nodes to process
     */
    LongFIFOQueue getQueue() {
        return mQueue;
    }

    /**
     * Add the {@code theEdge} as incoming edge to the tracked information about node
     * {@code theEnd} modelled by {@code theEndInfo}.
     *
     * @param theEnd        end node of the path {@code theEdge} belongs to
     * @param theEndInfo    currently tracked information about {@code theEnd}
     * @param theEdge       the edge
     * @param theFirstVisit whether {@code theEnd} is encountered for the first time
     * @return information about path that ends in {@code theEnd}
     */
    protected Solution addEdgeToPathInfo(long theEnd, PathInfo theEndInfo, Solution theEdge, boolean theFirstVisit) {
        Solution result = mPathInfos.addEdge(theEnd, theEndInfo, theEdge);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Added edge from {} to {}", renderNode(theEdge.get(mStartVar)), renderNode(theEnd));
        }
        return result;
    }

    /**
     * Looks up the tracked information for a node ID.
     *
     * @param theNode the node ID to look up metadata for
     * @return information about {@code theNode}, {@code null} if none was found
     */
    @Override
    public final PathInfo apply(long theNode) {
        return mPathInfos.apply(theNode);
    }

    /**
     * Handles the processing when a special 'depth marker' node is encountered in the queue, i.e.
     * when the next nodes we encounter are at a new depth.
     *
     * @return {@code true} iff more data should be processed with the next call to {@link #processNode(long, Consumer)}.
     */
    private boolean onDepthMarker() {
        LOGGER.trace("Depth: {} Visited: {}", mDepth, mVisited);
        mCancellable.throwIfCancelled(AbstractOperator.CANCELLATION_THROWER);
        // Cancellation is checked once per depth level, not once per node.
        if (continueAtNextDepth() && mDepth < mMaxLength) {
            // No new marker is added once the queue is empty, so the queue drains and the search
            // ends.
            if (!mQueue.isEmpty()) {
                mDepth++;
                mQueue.add(Long.MAX_VALUE);
            }
            return true;
        }
        else {
            // Dropping the pending nodes ends the search at this depth.
            mQueue.clear();
        }
        return false;
    }

    /**
     * Retrieve the edges for the given node, create any necessary path info and aggregate
     * <ul>
     *     <li>paths which end on a terminal node (returned via the {@code endEdgeConsumer}),</li>
     *     <li>the current node's neighbors (re-added to the queue iff {@code mDepth < mMaxLength}).</li>
     * </ul>
     *
     * @param source          node to fetch new edges for
     * @param endEdgeConsumer handler that will be called with an edge that belongs to a path ending at a <em>terminal</em> node
     * @return {@code true} iff more data should be processed with the next call
     */
    boolean processNode(long source, Consumer<Solution> endEdgeConsumer) {
        // Depth markers are counted as visits as well.
        mVisited++;
        if (source != Long.MAX_VALUE) { // special depth marker for increasing the path length
            try (CloseableIterator<Solution> tuples = mGetNeighbors.apply(source)) {
                while (tuples.hasNext()) {
                    Solution edge = tuples.next();
                    // The start node is instantiated. Hence, the edge contains the end node.
                    long target = edge.get(mEndVar);
                    PathInfo info = mPathInfos.apply(target);
                    boolean firstVisit = info == null;
                    if (firstVisit) {
                        info = new PathInfo(mDepth);
                    }
                    // In shortest-only mode, edges into nodes first reached at an earlier depth
                    // are dropped. Only incoming edges at the node's own depth are kept, so only
                    // shortest paths are rebuilt.
                    if (info.getDepth() != mDepth && mOnlyShortest) {
                        continue; // node was encountered on a different (previous/higher!) level -> skip it
                    }

                    Solution copy = addEdgeToPathInfo(target, info, edge, firstVisit);

                    if (arePathsNeeded(target)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Path end {} found, end edge: {}", renderNode(target), copy);
                        }
                        // The consumer always receives an object distinct from the iterator's
                        // edge.
                        endEdgeConsumer.accept(copy == edge ? edge.copy() : copy);
                        // Only first visits enqueue a node, so each node is expanded at most once.
                        // The start node is never re-expanded, which stops cycles back to it.
                        if (firstVisit && target != mStart) { // start node encountered, don't re-visit outgoing edges
                            mQueue.add(target);
                        }
                    }
                    else if (mDepth < mMaxLength && firstVisit && target != mStart) {
                        mQueue.add(target);
                    }
                }
            }
        }
        else if (!onDepthMarker()) {
            return false;
        }
        return true;
    }

    /**
     * Returns whether paths still need to be computed for nodes at this depth.
     *
     * @param theTarget target node of a path whose needs to be checked
     * @return {@code true} iff paths are needed
     */
    abstract boolean arePathsNeeded(long theTarget);

    /**
     * Returns whether results are still missing at the next depth.
     *
     * @return {@code true} iff the search process has not finished (yet)
     */
    abstract boolean continueAtNextDepth();

}

/*
 * Finds a low-cost chain of plan nodes from any of several source nodes to one target node, with a
 * best-first search over a join graph in which a node's neighbours are the nodes sharing one of
 * its assured variables. Each path is an immutable linked list: a head node plus a tail path back
 * to a source, with the accumulated cost stored on every link. A priority queue expands the
 * cheapest pending path first, and a map keeps the best path found so far for each node. A
 * caller-supplied cost function prices each extension, and iterating a path yields its nodes from
 * head back to source.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;
import com.google.common.base.MoreObjects;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.primitives.Doubles;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.function.BiFunction;

class PlanNodePath implements Comparable<PlanNodePath>, Iterable<PlanNode> {

    /* Finds the cheapest path between start nodes and a target according to the provided pathCostFunction.
     */
    static PlanNodePath findPathToTarget(PlanNode theTarget,
                                              SimpleJoinGraph theTargetJoinGraph,
                                              Iterable<? extends PlanNode> theSourceNodes,
                                              CostFunction thePathCostFunction) {
        Queue<PlanNodePath> aPathQueue = new PriorityQueue<>();
        // The capacity is twice the graph size so the map holds an entry per node without
        // rehashing.
        Map<PlanNode, PlanNodePath> aOpToPathMap = Maps.newHashMapWithExpectedSize(2 * theTargetJoinGraph.size());
        for (PlanNode aOp : theSourceNodes) {
            PlanNodePath aInitializedPath = new PlanNodePath(aOp);
            aPathQueue.add(aInitializedPath);
            aOpToPathMap.put(aOp, aInitializedPath);
        }
        PlanNodePath aBestPath = null;
        while (true) {
            PlanNodePath aPath = aPathQueue.poll();
            if (aPath == null) {
                break;
            }
            boolean aPathFinished = false;
            for (int aHeadVar : aPath.mHead.getAssuredVars()) {
                // A variable with no nodes in the graph yields null, so it is replaced by an empty
                // list.
                for (PlanNode aNextInPath : MoreObjects.firstNonNull(theTargetJoinGraph.getNodesForVariable(aHeadVar),
                                                                     Collections.<PlanNode>emptyList())) {
                    double aNextPathCost = thePathCostFunction.apply(aNextInPath, aPath);
                    PlanNodePath aPreviousPath = aOpToPathMap.get(aNextInPath);
                    // A node is re-pathed only when it is new or the new route is strictly
                    // cheaper, so equal-cost routes keep the first one found.
                    if (aPreviousPath == null || (aNextPathCost < aPreviousPath.mCost)) {
                        PlanNodePath aNextPath = new PlanNodePath(aNextInPath, aPath, aNextPathCost);
                        aOpToPathMap.put(aNextInPath, aNextPath);
                        // The target is never queued, so no path runs through it; the breaks leave
                        // both for-loops but the while-loop keeps polling, and a later, cheaper
                        // route replaces aBestPath.
                        if (aNextInPath == theTarget) {
                            aBestPath = aNextPath;
                            aPathFinished = true;
                            break;
                        } else {
                            aPathQueue.add(aNextPath);
                        }
                    }
                }
                if (aPathFinished) {
                    break;
                }
            }
        }
        // Null when no source reaches the target through shared variables.
        return aBestPath;
    }

    final PlanNode mHead;

    private final double mCost;

    /**
     * The path without its head; null for a single-node path.
     */
    final PlanNodePath mTail;

    /**
     * Number of nodes, e.g. 3 for source, a, b.
     */
    private final int mLength;

    private PlanNodePath(PlanNode theHead) {
        // A one-node path costs just that node's own cost.
        this(theHead, null, theHead.getCost());
    }

    private PlanNodePath(PlanNode theHead, PlanNodePath theTail, double theCost) {
        mHead = theHead;
        mTail = theTail;
        mCost = theCost;
        mLength = (theTail == null) ? 1 : 1 + theTail.mLength;
    }

    @Override
    public int compareTo(PlanNodePath theOther) {
        // Orders by cost so the priority queue polls the cheapest path first.
        return Doubles.compare(mCost, theOther.mCost);
    }

    @Override
    public String toString() {
        return Iterables.toString(this);
    }

    @Override
    public Iterator<PlanNode> iterator() {
        // Walks tail links, so a path built as A then B then C yields C, B, A.
        return new AbstractIterator<PlanNode>() {

            private PlanNodePath mNextPath = PlanNodePath.this;

            @Override
            public PlanNode computeNext() {
                if (mNextPath == null) {
                    return endOfData();
                }
                PlanNode aResult = mNextPath.mHead;
                mNextPath = mNextPath.mTail;
                return aResult;
            }
        };
    }

    /* Returns the cost of the path specified by the node as head and the node sequence represented by the tail node.
     */
    static class AddedCost implements CostFunction {

        @Override
        public Double apply(PlanNode theNode, PlanNodePath thePath) {
            // Cost is the new node's own cost added to the path's total, e.g. 5 onto a path
            // costing 10 gives 15.
            return theNode.getCost() + thePath.mCost;
        }
    }

    interface CostFunction extends BiFunction<PlanNode, PlanNodePath, Double> {

    }
}

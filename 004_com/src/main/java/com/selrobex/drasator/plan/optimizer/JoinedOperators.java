/*
 * Walks the nodes of a scope breadth-first and yields each node that passes a predicate, paired
 * with the plan node through which the walk reached it; nodes of the starting iterator are paired
 * with null. Joins, binds and filters are not only tested but also expanded: the scopes of their
 * arguments are queued together with that node as parent and walked once the current iterator is
 * drained. The right side of an outer join is never queued, so the walk does not enter the
 * optional half. Guava's AbstractIterator drives computeNext, so nodes are produced lazily, one
 * call per hasNext/next pair.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.google.common.collect.AbstractIterator;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;
import java.util.function.Predicate;

/**
 * A helper class to walk all join/scans within a scope.
 */
class JoinedOperators extends AbstractIterator<Pair<PlanNode, PlanNode>> {

    /**
     * The iterator being drained; once empty it is replaced by the next queued scope iterator, so
     * it changes over the life of the walk.
     */
    private Iterator<PlanNode> mCandidates;

    /**
     * Pending scope iterators, each paired with the join, bind or filter node that led to it; FIFO
     * order makes the walk go level by level.
     */
    private final Queue<Pair<Iterator<PlanNode>, PlanNode>> mOtherNodeQueue;

    private final Predicate<PlanNode> mNodeToReturn;

    /**
     * Parent returned alongside every node taken from mCandidates; stays null until the first
     * queued scope is entered.
     */
    private PlanNode mSourceScope;

    private JoinedOperators(Iterator<PlanNode> theScope, Predicate<PlanNode> thePredicate) {
        mCandidates = theScope;
        mNodeToReturn = thePredicate;
        mSourceScope = null;
        mOtherNodeQueue = new ArrayDeque<>();
    }

    /**
     * Return a new joined operators iterator.
     */
    static JoinedOperators of(Iterator<PlanNode> theNodes, Predicate<PlanNode> theNodeToReturn) {
        return new JoinedOperators(theNodes, theNodeToReturn);
    }

    static JoinedOperators of(ScopeNode theScope) {
        return of(theScope.getAllNodes().iterator());
    }

    static JoinedOperators of(Iterator<PlanNode> theNodes) {
        // By default only LeafNode instances are returned, though all nodes are still walked and
        // expanded.
        return new JoinedOperators(theNodes, n->n instanceof LeafNode);
    }

    @Override
    public Pair<PlanNode, PlanNode> computeNext() {
        while (true) {
            if (mCandidates.hasNext()) {
                final PlanNode aNext = mCandidates.next();
                switch(aNext.getType()) {
                    case Join: {
                        final JoinPlanNode aJoin = (JoinPlanNode) aNext;
                        addToQueue(aJoin.getLeft(), aJoin);
                        // An outer join queues only its left side, so nodes under its right side
                        // are never reached or returned.
                        if (!aJoin.isOuter()) {
                            addToQueue(aJoin.getRight(), aJoin);
                        }
                        break;
                    }
                    case Bind:
                    case Filter: {
                        // Case Filter is the last case, so falling off its block ends the switch;
                        // node types other than Join, Bind and Filter queue nothing.
                        addToQueue(((UnaryPlanNode)aNext).getArg(), aNext);
                    }
                }
                // Tested after queueing, so a node's children are walked whether or not the node
                // itself is returned.
                if (mNodeToReturn.test(aNext)) {
                    return Pair.create(aNext, mSourceScope);
                }
            } else {
                final Pair<Iterator<PlanNode>, PlanNode> aNext = mOtherNodeQueue.poll();
                if (aNext == null) {
                    // Reached only when the current iterator and the queue are both empty.
                    return endOfData();
                }
                else {
                    mCandidates = aNext.first;
                    mSourceScope = aNext.second;
                }
            }
        }
    }

    private void addToQueue(PlanNode theNode, PlanNode theParent) {
        // The child goes through PlanNodes.scopeOrNodeWrapped so its nodes can be iterated through
        // getAllNodes like those of any scope.
        final ScopeNode aScope = PlanNodes.scopeOrNodeWrapped(theNode);
        mOtherNodeQueue.add(Pair.create(aScope.getAllNodes().iterator(), theParent));
    }
}

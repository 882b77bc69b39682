/*
 * Moves high-cardinality nodes that occur in both branches of a two-scope union up into the scope
 * that joins the union, so they are evaluated once, not once per branch. The visitor rebuilds
 * every scope, transforming each joined child first and then passing any union child through
 * optimizeUnion, which may add joins to the parent scope's builder. A shared node stays in the
 * branches when removing it would split a branch's join graph that was connected before. Unions
 * that end up equal to a union of two empty scopes are dropped.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.google.common.primitives.Doubles;

import java.util.PriorityQueue;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pop up any joins in query plan for which predecessor is a union (or chain of union)
 * and successor is the parent of this union or one of the parents of the union chain, finally discarding empty unions.
 */
@OptionalOptimizer
final class PopUpRewriter extends AlgebraicRewriter {

    /**
     * Only shared nodes with cardinality strictly above this value are extracted.
     */
    static final int SCAN_MIN_CARDINALITY_FOR_EXTRACTION = 100_000;

    private static final Logger LOGGER = LoggerFactory.getLogger(PopUpRewriter.class);

    /**
     * A reference value: a union compares equal to it only when both branches are empty scopes.
     */
    private static final UnionPlanNode EMPTY_UNION = PlanNodes.union(PlanNodes.scope().build(), PlanNodes.scope().build());

    @Override
    public String name() {
        return "patterns.up";
    }

    /**
     * Pop up any joins in query plan for which predecessor is a union (or chain of union) and successor is
     * the parent of this union or one of the parents of the union chain, discarding empty unions.
     */
    @Override
    public PlanNode optimizeNode(PlanNode theNode, OptimizationContext theOptimizationContext) throws DrasatorException {
        PopUpVisitor aVisitor = new PopUpVisitor(theOptimizationContext);
        theNode.accept(aVisitor);
        return aVisitor.getNode();
    }

    private static final class PopUpVisitor extends TransformingPlanNodeVisitor {

        private final OptimizationContext mContext;

        private PopUpVisitor(OptimizationContext theOptimizationContext) {
            mContext = theOptimizationContext;
        }


        @Override
        protected PlanNode transform(ScopeNode theNode) {
            // Joins are cleared and re-added in order so transformed children replace the
            // originals.
            ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder();
            aBuilder.clearJoins();
            for (PlanNode aJoinedOp : theNode.getJoined()) {
                // Children are transformed first, so nested unions are handled bottom-up before
                // their parent.
                PlanNode aNewJoinedOp = transform(aJoinedOp, this);
                if (aNewJoinedOp instanceof UnionPlanNode) {
                    // Popped nodes are joined straight into aBuilder, after the joins already
                    // added.
                    UnionPlanNode aOptimizedUnion = optimizeUnion((UnionPlanNode) aNewJoinedOp, aBuilder);
                    if (!isEmpty(aOptimizedUnion)) {
                        aBuilder.join(aOptimizedUnion);
                    }
                }
                else {
                    aBuilder.join(aNewJoinedOp);
                }
            }
            return aBuilder.build();
        }

        private boolean isEmpty(UnionPlanNode theUnion) {
            return PopUpRewriter.EMPTY_UNION.equals(theUnion);
        }

        private UnionPlanNode optimizeUnion(UnionPlanNode theUnion, ScopeNode.ScopeNodeBuilder theParentScopeBuilder) {
            if (theUnion.getLeft() instanceof ScopeNode && theUnion.getRight() instanceof ScopeNode) {
                ScopeNode aLeftScope = (ScopeNode) theUnion.getLeft();
                ScopeNode aRightScope = (ScopeNode) theUnion.getRight();
                // A min-heap on cardinality, so poll() returns the smallest shared node first.
                Queue<PlanNode> aSameNodesQueue = new PriorityQueue<>((n, m) -> Doubles.compare(n.getCardinality().value(), m.getCardinality().value()));
                Streams.stream(aLeftScope.getAllNodes())
                        .filter(theNode -> theNode.getCardinality().value() > SCAN_MIN_CARDINALITY_FOR_EXTRACTION)
                        .filter(aRightScope::contains)
                        .forEach(aSameNodesQueue::add);
                // No shared node passed the filters, so the union is left as is.
                if (aSameNodesQueue.isEmpty()) {
                    return theUnion;
                }
                SimpleJoinGraph aLeftJoinGraph = new SimpleJoinGraph();
                SimpleJoinGraph aRightJoinGraph = new SimpleJoinGraph();
                aLeftScope.getAllNodes().forEach(aLeftJoinGraph::addPlanNode);
                aRightScope.getAllNodes().forEach(aRightJoinGraph::addPlanNode);
                // Connectivity is recorded before removal so only a branch that was connected has
                // to stay connected.
                boolean aLeftConnected = aLeftJoinGraph.isConnected();
                boolean aRightConnected = aRightJoinGraph.isConnected();
                aSameNodesQueue.forEach(theSame -> {
                    aLeftJoinGraph.removePlanNode(theSame);
                    aRightJoinGraph.removePlanNode(theSame);
                });
                // While a branch that was connected is split, the smallest shared node is put back
                // into both graphs and leaves the queue; e.g. with cardinalities 200000 and
                // 500000, the 200000 node is kept first, so the largest nodes are the ones
                // extracted.
                while (aLeftConnected && ! aLeftJoinGraph.isConnected() || aRightConnected && ! aRightJoinGraph.isConnected()) {
                    PlanNode aNodeToRetain = aSameNodesQueue.poll();
                    if (aNodeToRetain == null) {
                        break;
                    }
                    aLeftJoinGraph.addPlanNode(aNodeToRetain);
                    aRightJoinGraph.addPlanNode(aNodeToRetain);
                }
                // Every shared node had to be kept, so nothing is extracted.
                if (aSameNodesQueue.isEmpty()) {
                    return theUnion;
                }
                LOGGER.trace("Extracting {}", aSameNodesQueue);
                UnionPlanNode.UnionPlanNodeBuilder aUnionBuilder = theUnion.toBuilder();
                ScopeNode.ScopeNodeBuilder aLeftBuilder = aLeftScope.toBuilder();
                ScopeNode.ScopeNodeBuilder aRightBuilder = aRightScope.toBuilder();
                // Each extracted node is removed from both branches and joined once in the parent
                // scope.
                aSameNodesQueue.forEach(thePopped -> {
                    aLeftBuilder.removeJoin(thePopped);
                    aRightBuilder.removeJoin(thePopped);
                    theParentScopeBuilder.join(thePopped);
                });
                // Invalidate cardinalities after change.
                UnionPlanNode aResult = aUnionBuilder.left(aLeftBuilder.cardinality(Cardinality.UNKNOWN).build())
                        .right(aRightBuilder.cardinality(Cardinality.UNKNOWN).build()).build();
                // The rebuilt union is costed again before it replaces the original.
                return mContext.getCosts().costOf(aResult);
            }
            return theUnion;
        }
    }
}

/*
 * Moves large plan nodes that appear on both sides of a union up into the enclosing scope, so they
 * are evaluated once instead of once per branch. The visitor rebuilds each scope's join list,
 * transforms each joined child recursively, and hands any resulting union to optimizeUnion
 * together with the parent scope's builder. That method picks the common nodes, keeps back any
 * whose removal would change either side's join-graph connectivity, and removes the rest from both
 * sides. It then joins them into the parent builder and re-costs the rewritten union.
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
 * <p>Implements rewriting of branched plans, such as Unions, to attempt to reduce duplicated effort.</p>
 */

final class PopUpRewriter extends AlgebraicRewriter {

	/**
	 * A node is considered for extraction only if its cardinality is strictly greater than this;
	 * smaller shared nodes stay in both branches.
	 */
	static final int SCAN_MIN_CARDINALITY_FOR_EXTRACTION = 100_000;

	private static final Logger LOGGER = LoggerFactory.getLogger(PopUpRewriter.class);

    /**
     * Reference value for a union whose two sides are freshly built empty scopes; isEmpty compares
     * a rewritten union against it with equals().
     */
    private static final UnionPlanNode EMPTY_UNION = PlanNodes.union(PlanNodes.scope().build(), PlanNodes.scope().build());


    @Override
    public String name() {
        return "patterns.up";
    }

    @Override
    public boolean essential() {
        return false;
    }

    @Override
    public PlanNode optimizeNode(final PlanNode theNode, final OptimizationContext theOptimizationContext) throws DrasatorException {
        final PopUpVisitor v = new PopUpVisitor(theOptimizationContext);
        theNode.accept(v);
        return v.getNode();
    }

    private static final class PopUpVisitor extends TransformingPlanNodeVisitor {

        private final OptimizationContext mContext;

        private PopUpVisitor(final OptimizationContext theOptimizationContext) {
            mContext = theOptimizationContext;
        }

        @Override
        protected PlanNode transform(final ScopeNode theNode) {
            ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder();
            // Joins are cleared and then re-added one by one, so each child ends up either
            // transformed or replaced, and nodes popped out of unions are added to this same
            // builder.
            aBuilder.clearJoins();

            for(PlanNode aJoinedOp : theNode.getJoined()) {
                PlanNode aNewJoinedOp = transform(aJoinedOp, this);
                if(aNewJoinedOp instanceof UnionPlanNode) {
                    // optimizeUnion may add extracted nodes to aBuilder before the returned union
                    // itself is joined.
                    UnionPlanNode aOptimizedUnion = optimizeUnion((UnionPlanNode) aNewJoinedOp, aBuilder);
                    // A union that ended up equal to EMPTY_UNION is dropped rather than joined
                    // into the scope.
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

        private boolean isEmpty(final UnionPlanNode theUnion) {
            return EMPTY_UNION.equals(theUnion);
        }

        /**
         * Returns the union unchanged unless both operands are scopes, at least one large node is
         * shared, and some shared node can be removed without changing either side's join-graph
         * connectivity.
         */
        private UnionPlanNode optimizeUnion(UnionPlanNode theUnion, final ScopeNode.ScopeNodeBuilder theParentScopeBuilder) {
            if (theUnion.getLeft() instanceof ScopeNode && theUnion.getRight() instanceof ScopeNode) {
                ScopeNode aLeftScope = (ScopeNode) theUnion.getLeft();
                ScopeNode aRightScope = (ScopeNode) theUnion.getRight();
                //Find any common, large nodes on each side of the union that we can "pop up"
                Queue<PlanNode> aSameNodesQueue = new PriorityQueue<>((n, m) -> Doubles.compare(n.getCardinality().value(), m.getCardinality().value()));

                // The queue is a min-heap on cardinality, so the least costly shared node is
                // polled first; only left-side nodes above the threshold that the right scope also
                // contains are added.
                Streams.stream(aLeftScope.getAllNodes())
                        .filter(theNode -> theNode.getCardinality().value() > SCAN_MIN_CARDINALITY_FOR_EXTRACTION)
                        .filter(aRightScope::contains)
                        .forEach(aSameNodesQueue::add);

                if (aSameNodesQueue.isEmpty()) {
                    //There are no common large nodes.
                    return theUnion;
                }

                SimpleJoinGraph aLeftJoinGraph = new SimpleJoinGraph();
                SimpleJoinGraph aRightJoinGraph = new SimpleJoinGraph();
                aLeftScope.getAllNodes().forEach(aLeftJoinGraph::addPlanNode);
                aRightScope.getAllNodes().forEach(aRightJoinGraph::addPlanNode);

                // Connectivity is recorded before removal so the loop below can restore the
                // original state, whether each graph started connected or disconnected.
                boolean aLeftConnected = aLeftJoinGraph.isConnected(), aRightConnected = aRightJoinGraph.isConnected();

                //Remove the common nodes from both join graphs.
                aSameNodesQueue.forEach(theSame -> {
                    aLeftJoinGraph.removePlanNode(theSame);
                    aRightJoinGraph.removePlanNode(theSame);
                });

                //Retain the lowest-cardinality common nodes until both join graphs regain their original connectivity.
                while (aLeftConnected != aLeftJoinGraph.isConnected() || aRightConnected != aRightJoinGraph.isConnected()) {
                    // Example: shared B (200,000) and C (500,000); if removing both disconnects
                    // the left graph, B is added back first, and if that reconnects it, only C
                    // stays queued for extraction.
                    PlanNode aNodeToRetain = aSameNodesQueue.poll();
                    if (aNodeToRetain == null) {
                        //we don't have any nodes to pop up...
                        break;
                    }
                    aLeftJoinGraph.addPlanNode(aNodeToRetain);
                    aRightJoinGraph.addPlanNode(aNodeToRetain);
                }

                //If we removed every node in the queue, we don't have any nodes to pop up.
                if (aSameNodesQueue.isEmpty()) {
                    // Every shared node had to be kept to preserve connectivity, so no change is
                    // made.
                    return theUnion;
                }
                else {
                    LOGGER.trace("Extracting {}", aSameNodesQueue);
                }

                //Remove the remaining common nodes from both sides and join them in the parent scope.
                UnionPlanNode.UnionPlanNodeBuilder aUnionBuilder = theUnion.toBuilder();
                ScopeNode.ScopeNodeBuilder aLeftBuilder = aLeftScope.toBuilder(), aRightBuilder = aRightScope.toBuilder();

                // Each remaining shared node leaves both branches and is joined once in the parent
                // scope instead.
                aSameNodesQueue.forEach(thePopped -> {
                    aLeftBuilder.removeJoin(thePopped);
                    aRightBuilder.removeJoin(thePopped);
                    theParentScopeBuilder.join(thePopped);
                });

                // Both rebuilt sides get an unknown cardinality because their old estimates no
                // longer apply once nodes were removed.
                UnionPlanNode aResult = aUnionBuilder.left(aLeftBuilder.cardinality(Cardinality.UNKNOWN).build()).right(aRightBuilder.cardinality(Cardinality.UNKNOWN).build()).build();
                // The rewritten union is re-costed through the context's cost model before being
                // returned.
                return mContext.getCosts().costOf(aResult);
            }
            return theUnion;
        }
    }
}

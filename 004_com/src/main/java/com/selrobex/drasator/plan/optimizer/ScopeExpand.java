/*
 * Rewrites a plan tree so that every ScopeNode becomes a left-deep chain of binary joins over its
 * expanded members, while every other node is rebuilt around expanded children. Each call to
 * expand(PlanNode) creates a fresh Visitor, dispatches through accept, and returns whatever the
 * matching visit method stored in mNode. Visit methods recurse back into expand for their
 * children, so nested scopes at any depth are flattened bottom-up. Leaves, service nodes and
 * update nodes without a nested plan come back as they are. Materialisation and reuse nodes make
 * the pass throw, so it has to run before they are added.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BindJoinPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DirectHashJoinPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GraceHashJoinPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.MaterializedHashJoinPlanNode;
import com.selrobex.drasator.plan.MergeJoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NestedLoopJoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ReusePlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.google.common.collect.Iterables;

/**
 * This is a pretty simple implementation of scope expansion: every scope is replaced by a join of its expanded nodes.
 */
public final class ScopeExpand {

    /**
     * Entry point for any node type. A new Visitor per call keeps mNode from leaking between
     * recursive calls, because each child expansion writes its own visitor's field and not the
     * parent's.
     */
    public static PlanNode expand(PlanNode theNode) {
        Visitor v = new Visitor();
        theNode.accept(v);
        return v.mNode;
    }

    /**
     * The returned optimizer hands the context's plan variable info and cached active graph back
     * unchanged, since expansion only restructures nodes. It also reports that it needs no
     * refreshed costs before running.
     */
    public static PlanNodeOptimizer asOptimizer() {
        return new PlanNodeOptimizer() {
            @Override
            public OptimizationResult optimize(final PlanNode theNode, final OptimizationContext theOptimizationContext) throws DrasatorException {
                return new OptimizationResult(expand(theNode), theOptimizationContext.getPlanVarInfo(), theOptimizationContext.getCachedActiveGraph(), true);
            }

            @Override
            public String name() {
                return "scopes.expand";
            }

            @Override
            public boolean needsUpToDateCosts() {
                return false;
            }
        };
    }

    /**
     * Reached from the ScopeNode visit. For members A, B and C in getAllNodes order, the result is
     * join(join(A', B'), C'), where each primed node is that member's own expansion.
     */
    private static PlanNode expand(ScopeNode theNode) {
        // A scope reporting isEmpty is replaced by the empty node at once, and its members are
        // never expanded.
        if (theNode.isEmpty()) {
            return PlanNodes.empty();
        }

        PlanNode aRoot = null;
        for (PlanNode aNode : theNode.getAllNodes()) {
            PlanNode aExpandedNode = expand(aNode);

            // The first expanded member becomes the root as is, so a scope with a single member
            // yields that member with no join around it.
            aRoot = aRoot == null ? aExpandedNode : PlanNodes.join(aRoot, aExpandedNode);
        }

        // Reached only when getAllNodes yields nothing although isEmpty was false; the singleton
        // node is used so the caller never receives null.
        if (aRoot == null) {
            // no nodes to join in this scope
            aRoot = PlanNodes.singleton();
        }

        return aRoot;
    }

    /**
     * Each visit stores its result in mNode, which expand reads right after accept returns, so
     * every visit method has to assign mNode or throw.
     */
    private static class Visitor implements PlanNodeVisitor {
        PlanNode mNode;

        @Override
        public void visit(ScanNode theNode) {
            mNode = theNode;
        }

        /**
         * Shared by the six binary join visits. Both sides are expanded and the node is rebuilt
         * through its own builder, keeping its concrete join type. The original cardinality and
         * cost are copied over, so estimates already computed survive the restructuring.
         */
        public void visitJoin(JoinPlanNode theNode) {
            mNode = theNode.toBuilder()
                .left(ScopeExpand.expand(theNode.getLeft()))
                .right(ScopeExpand.expand(theNode.getRight()))
                .cardinality(theNode.getCardinality())
                .cost(theNode.getCost())
                .build();
        }

        @Override
        public void visit(NestedLoopJoinPlanNode theNode) {
            visitJoin(theNode);
        }

        @Override
        public void visit(BindJoinPlanNode theNode) {
            visitJoin(theNode);
        }

        @Override
        public void visit(MergeJoinPlanNode theNode) {
            visitJoin(theNode);
        }

        @Override
        public void visit(MaterializedHashJoinPlanNode theNode) {
            visitJoin(theNode);
        }

        @Override
        public void visit(DirectHashJoinPlanNode theNode) {
            visitJoin(theNode);
        }

        @Override
        public void visit(GraceHashJoinPlanNode theNode) {
            visitJoin(theNode);
        }

        @Override
        public void visit(NaryJoinPlanNode theNode) {
            // The array is sized from the child count so the expanded children keep their original
            // positions; ArrayIterable then presents them to the builder.
            PlanNode[] aExpandedChildren = new PlanNode[theNode.getChildNodes().size()];
            int i = 0;
            for (PlanNode aChild : theNode.getChildNodes()) {
                aExpandedChildren[i++] = ScopeExpand.expand(aChild);
            }

            mNode = theNode.toBuilder()
                .children(new ArrayIterable<>(aExpandedChildren))
                .cardinality(theNode.getCardinality())
                .cost(theNode.getCost())
                .build();
        }

        /**
         * Single-argument nodes below follow one pattern: expand the argument, keep the node's own
         * settings through toBuilder, and copy cardinality and cost from the original.
         */
        @Override
        public void visit(DescribePlanNode theNode) {
            mNode = theNode.toBuilder()
                .arg(ScopeExpand.expand(theNode.getArg()))
                .cardinality(theNode.getCardinality())
                .cost(theNode.getCost())
                .build();
        }

        /**
         * A service node is not descended into and is kept exactly as given.
         */
        @Override
        public void visit(ServicePlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(GroupPlanNode theNode) {
            mNode = theNode.toBuilder()
                .arg(ScopeExpand.expand(theNode.getArg()))
                .cardinality(theNode.getCardinality())
                .cost(theNode.getCost())
                .build();
        }

        /**
         * Union and minus expand both branches independently, so a scope inside one branch is
         * never joined with nodes of the other.
         */
        @Override
        public void visit(UnionPlanNode theNode) {
            mNode = theNode.toBuilder()
                .left(ScopeExpand.expand(theNode.getLeft()))
                .right(ScopeExpand.expand(theNode.getRight()))
                .cardinality(theNode.getCardinality())
                .cost(theNode.getCost())
                .build();
        }

        @Override
        public void visit(MinusPlanNode theNode) {
            mNode = theNode.toBuilder()
                .left(ScopeExpand.expand(theNode.getLeft()))
                .right(ScopeExpand.expand(theNode.getRight()))
                .cardinality(theNode.getCardinality())
                .cost(theNode.getCost())
                .build();
        }

        @Override
        public void visit(FilterPlanNode theNode) {
            mNode = theNode.toBuilder()
                .arg(ScopeExpand.expand(theNode.getArg()))
                .cardinality(theNode.getCardinality())
                .cost(theNode.getCost())
                .build();
        }

        /**
         * Only the path is replaced; this builder chain sets no cardinality or cost.
         */
        @Override
        public void visit(PathPlanNode theNode) {
            mNode = theNode.toBuilder()
                .path(ScopeExpand.expand(theNode.getPath()))
                .build();
        }

        @Override
        public void visit(PropertyPathPlanNode theNode) {
            mNode = theNode.toBuilder()
                .path(ScopeExpand.expand(theNode.getPath()))
                .build();
        }

        /**
         * Nodes without plan children, such as singleton, empty and values, are returned
         * unchanged.
         */
        @Override
        public void visit(SingletonNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(EmptyNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(ValuesPlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(OrderPlanNode theNode) {
            mNode = theNode.toBuilder()
                .arg(ScopeExpand.expand(theNode.getArg()))
                .cardinality(theNode.getCardinality())
                .cost(theNode.getCost())
                .build();
        }

        @Override
        public void visit(SortPlanNode theNode) {
            mNode = theNode.toBuilder()
                .arg(ScopeExpand.expand(theNode.getArg()))
                .cardinality(theNode.getCardinality())
                .cost(theNode.getCost())
                .build();
        }

        /**
         * The scope itself disappears from the result, replaced by the join chain built from its
         * members.
         */
        @Override
        public void visit(ScopeNode theNode) {
            mNode = ScopeExpand.expand(theNode);
        }

        @Override
        public void visit(PropertyFunctionPlanNode theNode) {
            mNode = theNode.toBuilder()
                .arg(ScopeExpand.expand(theNode.getArg()))
                .cardinality(theNode.getCardinality())
                .cost(theNode.getCost())
                .build();
        }

        @Override
        public void visit(ReasoningPlanNode theNode) {
            mNode = theNode.toBuilder()
                .arg(ScopeExpand.expand(theNode.getArg()))
                .cardinality(theNode.getCardinality())
                .cost(theNode.getCost())
                .build();
        }

        @Override
        public void visit(MaterialisationPlanNode theNode) {
            // Throwing here means this pass must run before any materialisation or reuse is
            // planned; meeting such a node aborts the whole expansion with
            // IllegalArgumentException.
            throw new IllegalArgumentException("All materialisation/reuse nodes should be introduced after the last scope expansion");
        }

        @Override
        public void visit(ReusePlanNode theNode) {
            throw new IllegalArgumentException("All materialisation/reuse nodes should be introduced after the last scope expansion");
        }

        @Override
        public void visit(DistinctPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(ReducedPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(SlicePlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(ProjectionPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(BindPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(UnnestPlanNode theNode) {
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(BGPIndexPlanNode theNode) {
            // A BGP index node has no plan child to expand, so it is passed through.
            mNode = theNode;
        }

        @Override
        public void visit(AddPlanNode theNode) {
            // Add, create, copy, clear, move, load, insert data and delete data nodes carry no
            // nested plan here and are all passed through untouched.
            mNode = theNode;
        }

        @Override
        public void visit(final UpdateSequencePlanNode theNode) {
            // Iterables.transform yields a lazy view, so each update is expanded and cast back to
            // UpdatePlanNode whenever that view is iterated. An expansion that does not return an
            // UpdatePlanNode fails with ClassCastException at that point, not here.
            mNode = theNode.toBuilder()
                           .updates(Iterables.transform(theNode.getUpdates(), update -> (UpdatePlanNode) expand(update)))
                           .build();
        }

        @Override
        public void visit(CreatePlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(final CopyPlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(final ClearPlanNode theNode) {
            mNode = theNode;

        }

        @Override
        public void visit(final MovePlanNode theNode) {
            mNode = theNode;

        }

        @Override
        public void visit(final LoadPlanNode theNode) {
            mNode = theNode;

        }

        @Override
        public void visit(ModifyPlanNode theNode) {
            // Only the WHERE plan of a modify is expanded; cardinality and cost are kept from the
            // original node.
            mNode = theNode.toBuilder()
                           .where(expand(theNode.getWhere()))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        public void visit(InsertDataPlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(DeleteDataPlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(HintNode theNode) {
            // Only the argument is replaced; neither cardinality nor cost is set in this chain.
            mNode = theNode.toBuilder()
                    .arg(ScopeExpand.expand(theNode.getArg()))
                    .build();
        }

        @Override
        public void visit(ServiceJoinPlanNode theNode) {
            // The argument of a service join is expanded like any other subtree, while the service
            // node it holds is left as it was.
            mNode = theNode.toBuilder()
                           .arg(ScopeExpand.expand(theNode.getArg()))
                           .build();
        }
    }
}

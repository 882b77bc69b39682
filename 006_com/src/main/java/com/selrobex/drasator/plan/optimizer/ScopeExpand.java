/*
 * Rewrites a query or update plan so that no ScopeNode remains, replacing each with an explicit
 * left-deep chain of joins. The public expand creates a one-shot Visitor, dispatches the node to
 * it, and reads back the rebuilt node from its mNode field. Visitor methods rebuild composite
 * nodes through their builders, passing each child back through the public expand. Recursion
 * therefore descends the whole tree, with a fresh Visitor for every child. Scope nodes go to the
 * private overload, which flattens them; leaf and data-only update nodes are returned unchanged,
 * and materialisation or reuse nodes make the expansion fail.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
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
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

/**
 * Holds only static methods; all traversal state lives in the per-call Visitor, so concurrent
 * calls share nothing here.
 */
public final class ScopeExpand {

    /**
     * Expands all scope nodes which are children of the arg node.
     *
     * @param theNode the node to expand
     * @return the node with all scope nodes replaced by joins
     */
    public static PlanNode expand(final PlanNode theNode) {
        // A new Visitor per call is needed because mNode holds a single result that each visit
        // overwrites.
        final Visitor v = new Visitor();

        theNode.accept(v);

        return v.mNode;
    }

    /**
     * Folds the scope's scans first, then its joined nodes, into a left-deep join, and wraps order
     * nodes on top. For scans s1, s2, joined j1 and orders o1, o2, the result is
     * o2(o1(join(join(s1, s2), expand(j1)))), so the last order ends up outermost.
     */
    private static PlanNode expand(final ScopeNode theNode) {
        // An empty scope short-circuits to the empty node, so its scans, joined nodes and orders
        // are all dropped.
        if (theNode.isEmpty()) {
            return PlanNodes.empty();
        }

        PlanNode aRoot = null;

        // The first scan seeds the chain rather than being joined to a placeholder; each later
        // scan becomes the right side of a new join.
        for (final ScanNode aScan : theNode.getScans()) {
            aRoot = (aRoot == null)
                    ? aScan
                    : PlanNodes.join(aRoot, aScan);
        }

        // Joined nodes are expanded through the public overload because their static type is
        // PlanNode, so any scopes nested inside them are flattened too.
        for (final PlanNode aNode : theNode.getJoined()) {
            aRoot = (aRoot == null)
                    ? expand(aNode)
                    : PlanNodes.join(aRoot, expand(aNode));
        }

        // A non-empty scope with no scans and no joined nodes yields a singleton, so order nodes
        // still get a non-null arg.
        if (aRoot == null) {
            aRoot = PlanNodes.singleton();
        }

        for (final OrderPlanNode aNode : theNode.getOrders()) {
           // Each order is rebuilt with the current chain as its arg, replacing whatever arg it
           // held before.
           aRoot = aNode.toBuilder().arg(aRoot).build();
        }

        return aRoot;
    }

    /**
     * Each visit stores its rebuilt or unchanged node in mNode, which expand reads after accept
     * returns.
     */
    private static class Visitor implements PlanNodeVisitor {
        PlanNode mNode;

        @Override
        public void visit(final ScanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(final JoinPlanNode theNode) {
            // The original cost estimate is carried over onto the rebuilt join, even though its
            // children may have changed.
            this.mNode = theNode.toBuilder()
                                .left(expand(theNode.getLeft()))
                                .right(expand(theNode.getRight()))
                                .cost(theNode.getCost())
                                .build();
        }

        @Override
        public void visit(final NaryJoinPlanNode theNode) {
            // The array is sized to the child count, and the index i fills it in iteration order,
            // so the rebuilt node keeps the original child positions.
            PlanNode[] aExpandedChildren = new PlanNode[theNode.getChildNodes().length];

            int i = 0;

            for (PlanNode aChild : theNode.getChildNodes()) {
                aExpandedChildren[i++] = expand(aChild);
            }

            this.mNode = theNode.toBuilder().children(aExpandedChildren).build();
        }

        @Override
        public void visit(final DescribePlanNode theNode) {
            this.mNode = theNode.toBuilder().arg(expand(theNode.getArg())).build();
        }

        @Override
        public void visit(final GroupPlanNode theNode) {
            this.mNode = theNode.toBuilder().arg(expand(theNode.getArg())).build();
        }

        @Override
        public void visit(final UnionPlanNode theNode) {
            this.mNode = theNode.toBuilder()
                                .left(expand(theNode.getLeft()))
                                .right(expand(theNode.getRight()))
                                .build();
        }

        @Override
        public void visit(final MinusPlanNode theNode) {
            this.mNode = theNode.toBuilder().left(expand(theNode.getLeft())).right(expand(theNode.getRight())).build();
        }

        @Override
        public void visit(final FilterPlanNode theNode) {
            this.mNode = theNode.toBuilder().arg(expand(theNode.getArg())).build();
        }

        @Override
        public void visit(final PropertyPathPlanNode theNode) {
            // Only the path child is expanded; the node's other settings come unchanged from
            // toBuilder.
            this.mNode = theNode.toBuilder().path(expand(theNode.getPath())).build();
        }
        
        @Override
        public void visit(final SingletonNode theNode) {
            // Singleton, empty and values nodes are leaves for this pass and are returned as the
            // same instance.
            this.mNode = theNode;
        }
        
        @Override
        public void visit(final EmptyNode theNode) {
            this.mNode = theNode;
        }

        @Override
        public void visit(final ValuesPlanNode theNode) {
            this.mNode = theNode;
        }
        
        @Override
        public void visit(final OrderPlanNode theNode) {
            this.mNode = theNode.toBuilder().arg(expand(theNode.getArg())).build();
        }

        @Override
        public void visit(final SortPlanNode theNode) {
            this.mNode = theNode.toBuilder().arg(expand(theNode.getArg())).build();
        }

        @Override
        public void visit(final ScopeNode theNode) {
            // The static type ScopeNode selects the private overload here; resolving to the public
            // one would dispatch back to this method without end.
            this.mNode = expand(theNode);
        }

        @Override
        public void visit(final PropertyFunctionPlanNode theNode) {
            // The node is copied as a whole rather than rebuilt, so any plan nodes inside it are
            // not expanded.
            this.mNode = theNode.copy();
        }

        @Override
        public void visit(final ReasoningPlanNode theNode) {
            this.mNode = theNode.toBuilder().arg(expand(theNode.getArg())).build();
        }

        @Override
        public void visit(final MaterialisationPlanNode theNode) {
            // Any plan that already contains a materialisation or reuse node is rejected, so this
            // pass must run before those nodes are added.
            throw new IllegalArgumentException("All materialisation/reuse nodes should be introduced after the last scope expansion");
        }

        @Override
        public void visit(final ReusePlanNode theNode) {
            throw new IllegalArgumentException("All materialisation/reuse nodes should be introduced after the last scope expansion");
        }

        @Override
        public void visit(final DistinctPlanNode theNode) {
            mNode = theNode.toBuilder().arg(expand(theNode.getArg())).build();
        }

        @Override
        public void visit(final ReducedPlanNode theNode) {
            mNode = theNode.toBuilder().arg(expand(theNode.getArg())).build();
        }

        @Override
        public void visit(final SlicePlanNode theNode) {
            mNode = theNode.toBuilder().arg(expand(theNode.getArg())).build();
        }

        @Override
        public void visit(final ProjectionPlanNode theNode) {
            mNode = theNode.toBuilder().arg(expand(theNode.getArg())).build();
        }

        @Override
        public void visit(final BindPlanNode theNode) {
            mNode = theNode.toBuilder().arg(expand(theNode.getArg())).build();
        }

        @Override
        public void visit(final BGPIndexPlanNode theNode) {
            // Nodes with no plan children, including most update operations, are passed through as
            // the same instance.
            mNode = theNode;
        }

        @Override
        public void visit(final AddPlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(final UpdateSequencePlanNode theNode) {
            // Iterables.transform gives a lazy view, so expand runs on each update whenever the
            // builder or a later reader iterates it. The cast requires that every update node
            // expands to an UpdatePlanNode.
            mNode = theNode.toBuilder().updates(Iterables.transform(theNode.getUpdates(), new Function<UpdatePlanNode, UpdatePlanNode>() {
                @Override
                public UpdatePlanNode apply(final UpdatePlanNode theUpdatePlanNode) {
                    return (UpdatePlanNode) expand(theUpdatePlanNode);
                }
            })).build();
        }

        @Override
        public void visit(final CreatePlanNode theNode) {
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
        public void visit(final ModifyPlanNode theNode) {
            // Only the where clause holds a plan to expand; the rest of the modify node is copied
            // through toBuilder unchanged.
            mNode = theNode.toBuilder().where(expand(theNode.getWhere())).build();
        }

        @Override
        public void visit(final InsertDataPlanNode theNode) {
            mNode = theNode;
        }

        @Override
        public void visit(final DeleteDataPlanNode theNode) {
            mNode = theNode;
        }
    }
}

/*
 * Pushes empty subplans upward so that any operator which cannot produce rows without its input is
 * itself replaced by an empty node. Every override transforms its children first and then checks
 * the result: unary operators collapse when their argument is empty, a union drops an empty
 * branch, and a property path collapses only when its minimum length is above zero. The visitor
 * keeps one flag, mProjectionFound, which is never reset, so the first projection reached stays in
 * place, while projections reached later collapse like other unary nodes.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.UnionPlanNode;

/**
 * An optimization which is intended to propagate empty nodes upwards in an attempt to drive further optimization
 */
@OptionalOptimizer
public final class EmptyNodeOptimize extends VisitingPlanNodeOptimizer {
    @Override
    public String name() {
        return "empty.propagate";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor();
    }

    public static final class Visitor extends OptimizingVisitor {
        private boolean mProjectionFound = false;

        /**
         * Propagate emptiness up joins; an empty right side of an outer join keeps the left side
         */
        @Override
        public PlanNode transform(final JoinPlanNode theNode) {
            final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
            // The builder now holds the transformed children, and the checks below read those
            // children rather than the originals.
            super.binaryVisit(theNode, aBuilder);
            // An empty left side yields no rows, whether or not the join is outer.
            if (aBuilder.getLeft().getType() == PlanNodeType.Empty) {
                return PlanNodes.empty();
            }
            if (aBuilder.getRight().getType() == PlanNodeType.Empty) {
                return aBuilder.isOuter() ? aBuilder.getLeft() : PlanNodes.empty();
            }
            return aBuilder.build();
        }

        @Override
        public PlanNode transform(final UnionPlanNode theNode) {
            final UnionPlanNode.UnionPlanNodeBuilder aBuilder = theNode.toBuilder();
            super.binaryVisit(theNode, aBuilder);
            // Empty branches are detected even when wrapped in a scope. If both branches are
            // empty, the right one is returned, and it is itself empty.
            if (PlanNodes.nodeOrScopeUnwrapped(aBuilder.getLeft()).getType() == PlanNodeType.Empty) {
                return aBuilder.getRight();
            }
            if (PlanNodes.nodeOrScopeUnwrapped(aBuilder.getRight()).getType() == PlanNodeType.Empty) {
                return aBuilder.getLeft();
            }
            return aBuilder.build();
        }

        @Override
        protected PlanNode transform(final ReasoningPlanNode theNode) {
            return unary(theNode, theNode.toBuilder());
        }

        @Override
        protected PlanNode transform(final OrderPlanNode theNode) {
            return unary(theNode, theNode.toBuilder());
        }

        @Override
        protected PlanNode transform(final FilterPlanNode theNode) {
            return unary(theNode, theNode.toBuilder());
        }

        @Override
        protected PlanNode transform(final BindPlanNode theNode) {
            // an empty bind argument is returned in place of the bind
            if (PlanNodes.nodeOrScopeUnwrapped(theNode.getArg()) instanceof EmptyNode) {
                // The argument is returned as it stands, scope wrapper included, without visiting
                // it.
                return theNode.getArg();
            }
            return unary(theNode, theNode.toBuilder());
        }

        @Override
        protected PlanNode transform(final SortPlanNode theNode) {
            return unary(theNode, theNode.toBuilder());
        }

        @Override
        protected PlanNode transform(final ProjectionPlanNode theNode) {
            final ProjectionPlanNode.ProjectionPlanNodeBuilder aBuilder = theNode.toBuilder();
            // only nested projections are replaced by an empty node
            if (mProjectionFound) {
                return unary(theNode, aBuilder);
            }

            // The first projection keeps itself even when its argument becomes empty; only its
            // argument is transformed.
            mProjectionFound = true;
            super.unaryVisit(theNode, aBuilder);
            return aBuilder.build();
        }

        @Override
        protected PlanNode transform(final SlicePlanNode theNode) {
            return unary(theNode, theNode.toBuilder());
        }

        @Override
        protected PlanNode transform(final PropertyPathPlanNode theNode) {
            // if the path became empty and min length is greater than 0, replace node with empty
            final PlanNode aPath = TransformingPlanNodeVisitor.transform(theNode.getPath(), this);
            // A path whose minimum length is zero is kept, even when its inner path became empty.
            if (aPath.getType() == PlanNodeType.Empty && theNode.getMinLength() > 0) {
                return PlanNodes.empty();
            }
            // The original node is reused when the transformed path is the very same object, which
            // avoids building a copy.
            return aPath == theNode.getPath()
                   ? theNode
                   : theNode.toBuilder().path(aPath).build();
        }

        private PlanNode unary(final UnaryPlanNode theNode, final UnaryPlanNodeBuilder<?> theNodeBuilder) {
            // Transforms the argument into the builder, then returns an empty node in place of the
            // operator if that argument came out empty.
            super.unaryVisit(theNode, theNodeBuilder);
            if (theNodeBuilder.getArg().getType() == PlanNodeType.Empty) {
                return PlanNodes.empty();
            }
            return theNodeBuilder.build();
        }
    }
}

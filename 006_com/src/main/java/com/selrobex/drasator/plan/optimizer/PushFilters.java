/*
 * Moves each filter node down the plan as far as its variables and cardinality checks allow. The
 * visitor keeps a stack of the filters being pushed, with the innermost on top, and a set of
 * filter nodes already placed, so a placed filter is not pushed again. On meeting a new filter, it
 * pushes the filter and rewrites its argument. Unary, union, join and n-ary join nodes then offer
 * the filter to their children through tryPush, and where no child takes it, defaultTransform
 * wraps the current node in a copy of the filter. Group and property path nodes always stop a
 * filter.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.Stack;

/**
 * Filter Push Optimizer.
 * 
 * <p>
 * Will try to push Filter nodes down into the tree, trying to push them
 * past UNION as well.
 * </p>
 */
public final class PushFilters extends AbstractPlanNodeOptimizer {

    /**
     * AGGRESSIVE skips the cardinality check in tryPush; CAUTIOUS applies it.
     */
    private static enum PUSH_MODE {
        AGGRESSIVE, CAUTIOUS;
    }

    /**
     * When making decisions based on current cardinality become non-tolerant of the actual current node being this
     * amount worse than the cardinality of the Filter we're trying to push otherwise we give up pushing the Filter.
     */
    private static final double CARDINALITY_RATIO = 1.2d;

    @Override
    protected TransformingPlanNodeVisitor createOptimizingVisitor(IndexReader theReader, PlanVarInfo theVarInfo) {
        // A fresh visitor is created on each call, so the filter stack and done-set start empty
        // for every run.
        return new PushingVisitor();
    }

    private static class PushingVisitor extends TransformingPlanNodeVisitor {

        /**
         * The top of the stack is the filter currently being pushed; nested filters are stacked
         * above outer ones.
         */
        private Stack<FilterPlanNode> mActiveFilters = new Stack<>();
        /**
         * Filters already placed by this visitor. Meeting one again only rebuilds beneath it
         * instead of pushing it further.
         */
        private Set<FilterPlanNode> mDoneFilters = Sets.newHashSet();

        /**
         * Visits the node with this visitor and returns the node the visit produced.
         */
        private PlanNode optimize(PlanNode theNode) {
            theNode.accept(this);
            return getNode();
        }

        @Override
        protected PlanNode transform(FilterPlanNode theFilter) {
            // The filter is active only while its argument is being rewritten, and it is popped
            // before the result is examined.
            if (!mDoneFilters.contains(theFilter)) {
                mActiveFilters.push(theFilter);
                PlanNode aResult = optimize(theFilter.getArg());
                mActiveFilters.pop();
                // With no result, the filter stays where it is and only the subtree below it is
                // rebuilt.
                if (aResult == null) {
                    return this.pushThroughFilter(theFilter);
                } else if (mActiveFilters.isEmpty()) {
                    // The filter now sits inside aResult, either as a wrapper copy or deeper down,
                    // so the original filter node is dropped.
                    return aResult;
                } else {
                    // An outer filter is still active, so the rewritten subtree is visited again
                    // to let that filter move into it.
                    return this.optimize(aResult);
                }
            } else {
                return this.pushThroughFilter(theFilter);
            }
        }

        private PlanNode pushThroughFilter(FilterPlanNode theFilter) {
            // This calls the overridden unaryTransform, which may push an outer active filter into
            // the child. A resulting filter node is recorded as done.
            PlanNode aTransformed = unaryTransform(theFilter);
            if (aTransformed.getType() == PlanNodeType.Filter) {
                mDoneFilters.add((FilterPlanNode) aTransformed);
            }
            return aTransformed;
        }

        private PlanNode tryPush(PlanNode theNode, FilterPlanNode theFilter, PUSH_MODE mode) {
            // A filter over ?x and ?y cannot enter a child that assures only ?x.
            if (!theNode.getAssuredVars().containsAll(theFilter.vars())) {
                return null;
            }
            // The comparison is against the filter's original argument. With an argument
            // cardinality of 100, a child of 110 is accepted and one of 130 is rejected.
            if (mode == PUSH_MODE.CAUTIOUS && theNode.getCardinality() > CARDINALITY_RATIO * theFilter.getArg().getCardinality()) {
                return null;
            }

            // Accepted: the child is rewritten with the filter still on the stack, so it can move
            // deeper still.
            return this.optimize(theNode);
        }

        @Override
        protected PlanNode transform(GroupPlanNode theNode) {
            return defaultUnaryTransform(theNode);
        }

        @Override
        protected PlanNode unaryTransform(UnaryPlanNode theNode) {
            // The filter moves below the unary node if its argument accepts it; otherwise the
            // unary node itself is wrapped.
            if (!mActiveFilters.isEmpty()) {
                FilterPlanNode aFilter = mActiveFilters.peek();
                PlanNode aNew = tryPush(theNode.getArg(), aFilter, PUSH_MODE.CAUTIOUS);
                if (aNew != null) {
                    return theNode.toBuilder().arg(aNew).build();
                } else {
                    return defaultTransform(theNode);
                }
            } else {
                return super.unaryTransform(theNode);
            }
        }

        @Override
        protected PlanNode transform(UnionPlanNode theNode) {
            if (!mActiveFilters.isEmpty()) {
                FilterPlanNode aFilter = mActiveFilters.peek();
                PlanNode aNewLeft = tryPush(theNode.getLeft(), aFilter, PUSH_MODE.CAUTIOUS);
                PlanNode aNewRight = tryPush(theNode.getRight(), aFilter, PUSH_MODE.CAUTIOUS);

                // Both branches of the union must accept the filter; if either refuses, the filter
                // stays above the whole union.
                if (aNewLeft == null || aNewRight == null) {
                    return defaultTransform(theNode);
                } else {
                    return theNode.toBuilder().left(aNewLeft != null ? aNewLeft : theNode.getLeft()).right(aNewRight != null ? aNewRight : theNode.getRight()).build();
                }
            } else {
                return super.binaryTransform(theNode);
            }
        }

        @Override
        protected PlanNode transform(JoinPlanNode theNode) {
            if (!mActiveFilters.isEmpty()) {
                FilterPlanNode aFilter = mActiveFilters.peek();
                PlanNode aNewLeft = null;
                PlanNode aNewRight = null;
                // For an outer join, only the left side is offered the filter.
                if (theNode.isOuter()) {
                    // Outer join so only push into the left side
                    aNewLeft = tryPush(theNode.getLeft(), aFilter, PUSH_MODE.CAUTIOUS);
                } else {
                    // Inner join so we can push into both sides
                    final PUSH_MODE aMode = (theNode.getJoinType() == JoinType.Merge) ? PUSH_MODE.AGGRESSIVE : PUSH_MODE.CAUTIOUS;
                    // Merge joins push aggressively, ignoring cardinality. Other inner joins push
                    // only cautiously.
                    aNewLeft = tryPush(theNode.getLeft(), aFilter, aMode);
                    aNewRight = tryPush(theNode.getRight(), aFilter, aMode);
                }

                // If either side accepts, the filter is removed from above the join and appears
                // only in the accepting sides.
                if (aNewLeft == null && aNewRight == null) {
                    return defaultTransform(theNode);
                } else {
                    return theNode.toBuilder().left(aNewLeft != null ? aNewLeft : theNode.getLeft()).right(aNewRight != null ? aNewRight : theNode.getRight()).build();
                }
            } else {
                return super.binaryTransform(theNode);
            }
        }

        @Override
        protected PlanNode transform(NaryJoinPlanNode theNode) {
            if (!mActiveFilters.isEmpty()) {
                FilterPlanNode aFilter = mActiveFilters.peek();
                final PlanNode[] aNewChildren = new PlanNode[theNode.getChildNodes().length];
                boolean aPushed = false;
                int i = 0;
                for (PlanNode aChild : theNode.getChildNodes()) {
                    // Every child is tried aggressively, so the filter is copied into each child
                    // that assures its variables.
                    PlanNode aNewChild = tryPush(aChild, aFilter, PUSH_MODE.AGGRESSIVE);
                    if (aNewChild != null) {
                        aNewChildren[i] = aNewChild;
                        aPushed = true;
                    } else {
                        aNewChildren[i] = aChild;
                    }
                    i++;
                }
                if (aPushed) {
                    return theNode.toBuilder().children(aNewChildren).build();
                } else {
                    return this.defaultTransform(theNode);
                }
            } else {
                return super.naryTransform(theNode);
            }
        }
        
        @Override
        protected PlanNode transform(PropertyPathPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode defaultTransform(PlanNode theNode) {
            if (!mActiveFilters.isEmpty()) {
                // Active filter so should push through here
                FilterPlanNode aPushedFilter = mActiveFilters.peek().toBuilder().arg(theNode).build();
                // Ensure we don't infinitely loop
                mDoneFilters.add(aPushedFilter);
                return aPushedFilter;
            } else {
                return super.defaultTransform(theNode);
            }
        }

        /**
         * Used for group nodes, so an active filter is always placed directly above them.
         */
        protected PlanNode defaultUnaryTransform(UnaryPlanNode theNode) {
            if (!mActiveFilters.isEmpty()) {
                // Have an active filter, so don't push it past this unary node
                return this.defaultTransform(theNode);
            } else {
                // No active filter so transform as usual
                return super.unaryTransform(theNode);
            }
        }
    }
}

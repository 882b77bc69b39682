/*
 * Rewrites non-distinct COUNT(?v) aggregates in group nodes to COUNT(*) when the grouped input is
 * assured to bind ?v, since counting a variable that is bound in every row gives the row count.
 * The visitor transforms the group's child first, then copies the aggregate map, replacing only
 * the qualifying entries, and rebuilds the group with the new map. A nested BoundVisitor walks a
 * plan using a shared flag and target variable to answer whether that variable is bound.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * <p>Optimizes various counting aggregates.</p>
 *
 */
public final class CountOptimizer extends AbstractPlanNodeOptimizer {
    @Override
    protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarInfo) {
        return new Visitor();
    }

    private final class Visitor extends TransformingPlanNodeVisitor {
        @Override
        protected PlanNode transform(final GroupPlanNode theNode) {
            GroupPlanNode.GroupPlanNodeBuilder aBuilder = theNode.toBuilder();

            unaryVisit(theNode, aBuilder);

            // A fresh map, so the node's own aggregate map is not modified here.
            Map<Integer, Aggregate<?>> aNewAggregates = Maps.newHashMap();

            for (Map.Entry<Integer, Aggregate<?>> e : theNode.getAggregates().entrySet()) {
                int aBindVarName = e.getKey();
                Aggregate<?> aAggregate = e.getValue();

                // COUNT(DISTINCT ?v) depends on the values of ?v and not on the row count, so only
                // plain COUNT over a single variable qualifies.
                if (!aAggregate.isDistinct() && aAggregate.getName().equals("COUNT")
                    && aAggregate.getExpression() instanceof VarBindingProvider) {
                    int aVarName = ((VarBindingProvider)aAggregate.getExpression()).getBindingName();

                    // Example: for entry 5 mapped to COUNT over variable 7, if 7 is in the child's
                    // assured variables the entry becomes COUNT(*) under key 5; otherwise the
                    // aggregate is copied as is.
                    if (theNode.getArg().getAssuredVars().contains(aVarName)) {
                        aNewAggregates.put(aBindVarName, aAggregate.toBuilder().expression(ValueProviders.asterick()).build());
                    }
                    else {
                        aNewAggregates.put(aBindVarName, aAggregate);
                    }
                }
                else {
                    aNewAggregates.put(aBindVarName, aAggregate);
                }
            }

            return aBuilder.withAggregates(aNewAggregates).build();
        }
    }

    /**
     * Answers whether a variable is bound by a plan. Each visit overwrites mBound with its answer
     * for the node it handles.
     */
    private static final class BoundVisitor extends BasePlanNodeVisitor {
        private boolean mBound = false;
        private int mVarName;

        /**
         * Sets the target variable and resets the flag before walking, so the answer never carries
         * over from an earlier query.
         */
        public boolean isBound(int theVarName, PlanNode theNode) {
            mVarName = theVarName;
            mBound = false;
            theNode.accept(this);
            return mBound;
        }

        /**
         * Keeps the current target and is used to recurse into children.
         */
        public boolean isBound(PlanNode theNode) {
            theNode.accept(this);
            return mBound;
        }

        @Override
        public void visit(final ScanNode theNode) {
            mBound = theNode.getAllVars().contains(mVarName);
        }

        @Override
        public void visit(final BindPlanNode theNode) {
            // A bind node binds the variable either in its own bindings or through its input.
            mBound = theNode.getBindings().containsKey(mVarName) || isBound(theNode.getArg());
        }

        @Override
        public void visit(final PropertyFunctionPlanNode theNode) {
            mBound = theNode.getAllVars().contains(mVarName);
        }

        @Override
        public void visit(final PropertyPathPlanNode theNode) {
            mBound = theNode.getAllVars().contains(mVarName);
        }

        @Override
        public void visit(final JoinPlanNode theNode) {
            // For outer joins only one side is consulted: the right side for LeftHashedOuter, and
            // the left side otherwise.
            if (theNode.isOuter()) {
                if (theNode.getOuterType() == OuterType.LeftHashedOuter) {
                    mBound = isBound(theNode.getRight());
                }
                else {
                    mBound = isBound(theNode.getLeft());
                }
            }
            else {
                // An inner join binds the variable if either side does.
                mBound = isBound(theNode.getLeft()) || isBound(theNode.getRight());
            }
        }

        @Override
        public void visit(final UnionPlanNode theNode) {
            // A union binds the variable only if both branches do.
            mBound = isBound(theNode.getLeft()) && isBound(theNode.getRight());
        }
    }
}

package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.google.common.collect.Sets;

/**
 * A class designed to take a plan and post process it, choosing the evaluation of the
 * {@link com.selrobex.drasator.plan.MinusPlanNode} nodes based on the shared variables and sort
 * properties of their operands.
 *
 */
final class MinusPostOptimize extends VisitingPlanNodeOptimizer {
    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        // Costs are kept so the SkipLookup and HashLookup alternatives can be priced.
        return new Visitor(theContext.getCosts());
    }

    @Override
    public boolean needsUpToDateCosts() {
        return true;
    }

    @Override
    public String name() {
        return "minus.type";
    }

    @Override
    public boolean essential() {
        return false;
    }

    private static final class Visitor extends OptimizingVisitor {

        private final Costs mCosts;

        public Visitor(Costs theCosts) {
            mCosts = theCosts;
        }

        @Override
        protected PlanNode transform(final MinusPlanNode theNode) {
            final MinusPlanNode.MinusPlanNodeBuilder aBuilder = theNode.toBuilder();
            // Operands are optimised first, so the choice is made on their rewritten form and sort
            // types.
            binaryVisit(theNode, aBuilder);

            final PlanNode aLeft = aBuilder.getLeft();
            final PlanNode aRight = aBuilder.getRight();

            // Only assured variables count. For example, left {a, b} and right {c} share none, so
            // Loop is used.
            if (Sets.intersection(aLeft.getAssuredVars(), aRight.getAssuredVars()).isEmpty()) {
                // no shared variables, loop evaluation
                aBuilder.evaluation(MinusPlanNode.Evaluation.Loop);
            }
            else if (aLeft.getSortType().isCompatible(aRight.getSortType())) {
                // they have compatible sorts, so we can use a sorted evaluation

                assert aLeft.getSortType().isFixed();
                assert aRight.getSortType().isFixed();

                // Compatible sorts are expected to be fixed. The asserts check this only when
                // assertions are enabled.
                aBuilder.evaluation(MinusPlanNode.Evaluation.SortedHashLookup);
            }
            else if (aRight.getSortType().isSimpleSorted() && aLeft.getAssuredVars().contains(aRight.getSortType().getSingleSortKey())) {
                // right is sorted on a variable the left always binds, pick hash or skip lookup by cost
                aBuilder.evaluation(chooseEvaluation(aLeft, aRight));
            }
            else {
                // use hash evaluation (skip lookup requires the right to be sorted on a shared variable)
                aBuilder.evaluation(MinusPlanNode.Evaluation.HashLookup);
            }

            return aBuilder.build();
        }

        private MinusPlanNode.Evaluation chooseEvaluation(final PlanNode theLeft, final PlanNode theRight) {
            // Two candidate nodes are built only to be costed. Neither is returned.
            MinusPlanNode aHashBased = PlanNodes.minus().left(theLeft).right(theRight).evaluation(MinusPlanNode.Evaluation.HashLookup).build();
            MinusPlanNode aSkipBased = PlanNodes.minus().left(theLeft).right(theRight).evaluation(MinusPlanNode.Evaluation.SkipLookup).build();

            aHashBased = mCosts.costOf(aHashBased);
            aSkipBased = mCosts.costOf(aSkipBased);

            // Uses a strict comparison, so equal costs choose SkipLookup.
            return aHashBased.getCost() < aSkipBased.getCost() ? aHashBased.getEvaluation() : aSkipBased.getEvaluation();
        }
    }
}

package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode.Evaluation;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.google.common.collect.Sets;

/**
 * <p>This optimizer runs with up-to-date costs so that it can easily determine the appropriate options for the evaluation of the
 * minus.</p>
 */
@OptionalOptimizer
final class MinusPostOptimize extends VisitingPlanNodeOptimizer {

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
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


	private static final class Visitor extends OptimizingVisitor {
		private final Costs mCosts;

		public Visitor(final Costs theCosts) {
			mCosts = theCosts;
		}

		@Override
		protected PlanNode transform(final MinusPlanNode theNode) {
			final MinusPlanNode.MinusPlanNodeBuilder aBuilder = theNode.toBuilder();

			// Children are optimized first, so the checks below see the rewritten children's
			// assured variables and sort types, not the original ones.
			binaryVisit(theNode, aBuilder);
			
			PlanNode aLeft = aBuilder.getLeft();
			PlanNode aRight = aBuilder.getRight();

			// With no assured variable in common, every left row is kept or dropped without a key
			// to match on, so a plain loop is used.
			if (Sets.intersection(aLeft.getAssuredVars(), aRight.getAssuredVars()).isEmpty()) {
				aBuilder.evaluation(Evaluation.Loop);
			}
			else if (aLeft.getSortType().isCompatible(aRight.getSortType())) {
				// Compatible sort types are expected to be fixed on both sides.
				assert aLeft.getSortType().isFixed();
				assert aRight.getSortType().isFixed();

				aBuilder.evaluation(Evaluation.SortedHashLookup);
			}
			else if (aRight.getSortType().isSimpleSorted() && aLeft.getAssuredVars().contains(aRight.getSortType().getSingleSortKey())) {
				// we could get cute here and prefer SkipLookup over HashLookup for certain cases, but there really is no
				// way to reason about what it would cost in the general case, so..let's, ya know, just cost them and
				// let it rip.
				aBuilder.evaluation(chooseEvaluation(aLeft, aRight));
			}
			else {
				aBuilder.evaluation(Evaluation.HashLookup);
			}

			return aBuilder.build();
		}

		/**
		 * Builds two nodes that differ only in evaluation and costs each; on a tie the strict
		 * comparison picks SkipLookup.
		 */
		private Evaluation chooseEvaluation(PlanNode theLeft, PlanNode theRight) {
			MinusPlanNode aHashBased = PlanNodes.minus().left(theLeft).right(theRight).evaluation(Evaluation.HashLookup).build();
			MinusPlanNode aSkipBased = PlanNodes.minus().left(theLeft).right(theRight).evaluation(Evaluation.SkipLookup).build();

			// costOf returns the costed node, so the result must be reassigned.
			aHashBased = mCosts.costOf(aHashBased);
			aSkipBased = mCosts.costOf(aSkipBased);

			return aHashBased.getCost() < aSkipBased.getCost() ? aHashBased.getEvaluation() : aSkipBased.getEvaluation();
		}
	}
}

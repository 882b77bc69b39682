package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.SortPlanNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This optimizer checks that joins are valid for their join type and
 * replaces invalid ones with a join chosen by the join choice strategy.
 * 
 */
final class FixJoinType extends VisitingPlanNodeOptimizer {

	/**
	 * Warns when an invalid join is found and replaced.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FixJoinType.class);

    @Override
    public String name() {
        return "joins.type.check";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    /**
     * Up-to-date costs are required because the fallback join choice is cost based.
     */
    @Override
    public boolean needsUpToDateCosts() {
        return true;
    }

    private static final class Visitor extends OptimizingVisitor {

		private final OptimizationContext mContext;
		private final JoinChoiceStrategy mJoinChoiceStrategy;

		public Visitor(final OptimizationContext theContext) {
			mContext = theContext;
			// The Economic setting selects the memory-saving strategy; every other setting uses
			// the main strategy.
			switch (OptimizationContext.JOIN_CHOICE_STRATEGY_CONFIG) {
				case Economic:
					this.mJoinChoiceStrategy = new MemorySavingJoinChoiceStrategy();
					break;
				default:
					this.mJoinChoiceStrategy = new MainJoinChoiceStrategy();
					break;
			}
		}

		@Override
        protected PlanNode transform(final JoinPlanNode theNode) {
            final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
            // Children are rewritten first, so validity is checked against the transformed inputs
            // held in the builder.
            binaryVisit(theNode, aBuilder);

            final PlanNode aLeft = aBuilder.getLeft();
            final PlanNode aRight = aBuilder.getRight();
            boolean aValid = true;
            switch (aBuilder.getJoinType()) {
                case Merge:
                    aValid = OptimizerUtil.canMergeJoin(aBuilder.getJoinKey(), aLeft, aRight);
                    break;
                // A direct hash join also needs the right side sorted compatibly with the left
                // side's assured variables.
                case DirectHash:
                    aValid = verifyJoinKey(aBuilder);
                    aValid &= aRight.getSortType().isCompatible(aLeft.getAssuredVars());
                    break;
				// Hash joins only need a valid join key; join types not listed here are always
				// treated as valid.
				case Hash:
				case GraceHash:
                    aValid = verifyJoinKey(aBuilder);
                    break;
            }
            // With assertions enabled the assert fails; otherwise the join is logged and rebuilt
            // by the join choice strategy.
            if (!aValid) {
				// This is something we try to avoid by choosing valid join
				// types in the first place. So if we hit such a scenario, we
				// run some additional safeguards to recover from it.
                assert false : "Invalid join detected:\n" + PlanUtil.toString(aBuilder.build());
				if (LOGGER.isWarnEnabled()) {
					LOGGER.warn("Invalid join detected\n {}", PlanUtil.toString(aBuilder.build()));
				}

				// Ultimate fallback: let the join choice strategy select the join.
				return this.mJoinChoiceStrategy
					.selectJoin(aLeft, aRight, aBuilder.getOuterType(), aBuilder.getConstraint(), this.mContext.getCosts());
            }
            return aBuilder.build();
        }

        private boolean verifyJoinKey(final JoinPlanNode.JoinNodeBuilder theBuilder) {
            final int aJoinKey = theBuilder.getJoinKey();
            // -1 means no join key; the key must be assured on both sides for the join to be
            // valid.
            return aJoinKey != -1
                   && theBuilder.getLeft().getAssuredVars().contains(aJoinKey)
                   && theBuilder.getRight().getAssuredVars().contains(aJoinKey);
        }

        @Override
        protected PlanNode transform(final SortPlanNode theNode) {
            // Only checked when assertions are enabled; other optimizers are expected to fold
            // stacked sorts.
            assert !(theNode.getArg() instanceof SortPlanNode) : "Should not have sort nodes one on top of another";

            return super.transform(theNode);
        }
    }
}

package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The join choice of the {@code Economic} configuration: of the joins the main strategy offers, only those that
 * stream both inputs are kept (merge joins over inputs already sorted on the key, bind and service joins, nested
 * loops), so that no input is held in a hash table or sorted in memory. When no such join is possible the main
 * strategy's choices are returned unchanged.
 */
class MemorySavingJoinChoiceStrategy extends MainJoinChoiceStrategy {

	@Override
	public List<JoinChoice> getPossibleJoins(final PlanNode theLeft, final PlanNode theRight, final OuterType theOuterType, final Expression theConstraint) {
		final List<JoinChoice> aAll = super.getPossibleJoins(theLeft, theRight, theOuterType, theConstraint);

		final List<JoinChoice> aStreaming = aAll.stream()
		                                        .filter(theChoice -> isStreaming(theChoice.getJoin()))
		                                        .collect(Collectors.toList());

		return aStreaming.isEmpty() ? aAll : aStreaming;
	}

	private static boolean isStreaming(final PlanNode theJoin) {
		if (!(theJoin instanceof JoinPlanNode)) {
			// service joins evaluate the service once per binding of their argument
			return true;
		}

		final JoinPlanNode aJoin = (JoinPlanNode) theJoin;
		switch (aJoin.getJoinType()) {
			case Merge:
				// a merge join that needs a sort node first materializes that input
				return aJoin.getLeft().getType() != PlanNodeType.Sort && aJoin.getRight().getType() != PlanNodeType.Sort;
			case Bind:
			case NestedLoop:
				return true;
			default:
				// hash joins build a table of one input; sort-merge sorts them
				return false;
		}
	}

	@Override
	public String toString() {
		return "Memory saving join choice strategy";
	}
}

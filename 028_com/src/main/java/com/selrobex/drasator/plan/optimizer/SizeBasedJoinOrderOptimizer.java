/*
 * Picks a join order optimizer by input size: more than 50 operators go to a greedy optimizer
 * created here, and smaller inputs go to the injected default one.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.spi.annotations.Default;
import com.google.inject.Inject;

import java.util.List;

final class SizeBasedJoinOrderOptimizer implements JoinOrderOptimizer {

	private final JoinOrderOptimizer mBasicOptimizer = new GreedyJoinOrderOptimizer();

	private final JoinOrderOptimizer mDefaultOptimizer;

	@Inject
	SizeBasedJoinOrderOptimizer(@Default JoinOrderOptimizer theDefault) {
		mDefaultOptimizer = theDefault;
	}

	@Override
	public PlanNode optimize(final List<PlanNode> theOperators, JoinChoiceStrategy theJoinChoiceStrategy, final OptimizationContext theContext) {
		// large joins fall back to the greedy optimizer
		if (theOperators.size() > 50) {
			// Example: 50 operators still use the default optimizer, while 51 switch to the greedy
			// one.
			return mBasicOptimizer.optimize(theOperators, theJoinChoiceStrategy, theContext);
		}

		return mDefaultOptimizer.optimize(theOperators, theJoinChoiceStrategy, theContext);
	}
}

/*
 * Chains several algebraic rewriters into a single one that runs them one after another on the
 * same node.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;

final class CompoundAlgebraicRewriter extends AlgebraicRewriter {

	private final AlgebraicRewriter[] mRewriters;

	CompoundAlgebraicRewriter(final AlgebraicRewriter... theRewriters) {
		mRewriters = theRewriters;
	}

	@Override
	public String name() {
		return "combine";
	}

	@Override
	public PlanNode optimizeNode(final PlanNode theNode, final OptimizationContext theContext) throws DrasatorException {
		PlanNode aOptimized = theNode;
		// Each rewriter gets the previous one's output, so array order decides the result; with no
		// rewriters the node is returned unchanged.
		for (AlgebraicRewriter aRewriter : mRewriters) {
			aOptimized = aRewriter.optimizeNode(aOptimized, theContext);
		}
		return aOptimized;
	}

	@Override
	public String toString() {
		return "AlgebraicOptimization";
	}
}

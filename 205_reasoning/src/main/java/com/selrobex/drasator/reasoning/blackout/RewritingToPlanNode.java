package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.RewritingResult;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * <p>Implement a transformer from the rewritings produced by Blackout to Drasator plan nodes.</p>
 *
 */
final class RewritingToPlanNode {

	/**
	 * State shared during the transformation.
	 */
	private final RewritingToPlanNodeContext mState;


	RewritingToPlanNode(PlanVarInfo theVarInfo, IndexReader theReader, Set<Long> theFilteredValues) {
		// A single context is shared by every clause converted through this instance.
		mState = new RewritingToPlanNodeContext(theVarInfo, theReader, theFilteredValues);
	}

	PlanNode transform(RewritingResult theRewritingResult, final List<Variable> theDistinguishedVariables, final Pair<Variable, List<Long>> theContexts) throws DrasatorException {

		/**
		 * Creating a QueryToPlanNode object for transforming the individual clauses.
		 */
		final QueryToPlanNode aQueryClauseToPlanNode = new QueryToPlanNode(mState, theDistinguishedVariables, theContexts, theRewritingResult);

		// Similar clauses are placed next to each other, and the union tree below keeps that
		// order.
		final Iterable<Clause> aClauses = ClauseSorter.sortBySimilarity(theRewritingResult.getUCQ());

		/**
		 * Visiting each query that is part of the UCQ and transforming into a PlanNode.
		 */
		final List<PlanNode> aPlanNodes = Lists.newArrayList();
		// One QueryToPlanNode converts every clause, so state it accumulates carries over from
		// clause to clause.
		for (Clause clause : aClauses) {
			aPlanNodes.add(aQueryClauseToPlanNode.transform(clause));
		}

		/**
		 * Balancing the binary tree.
		 */
		return RewritingToPlanNodeUtils.createBalancedUnion(aPlanNodes);
	}

}

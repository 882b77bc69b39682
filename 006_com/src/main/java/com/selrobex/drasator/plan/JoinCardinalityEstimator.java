package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.filter.ValueProvider;

import java.util.Set;

final class JoinCardinalityEstimator {

	public double estimateJoinCardinality(IndexReader theReader, JoinPlanNode theJoin, PlanVarInfo theVarInfo) throws IndexException {
		// A key of -1 falls back to the product of both sides.
		if (theJoin.getJoinKey() != -1) {

			// TODO cache
			double aCardinality = algebraicEstimation(theJoin, theReader);

			// Left rows of an outer join always survive. Example: left 100 and estimate 300 leave
			// 200 extra; a condition at 0.5 keeps 100 for 200. Without a condition the estimate
			// stays 300, and an estimate of 80 is raised to 100.
			if (theJoin.isOuter()) {
				// we at least guaranteed to return the # of left rows.
				double aExtraCardinality = aCardinality - theJoin.getLeft().getCardinality();
				if (aExtraCardinality > 0) {

					// If the join is a merge join and the condition is a var binding provider
					// that var will be assured on the right and could be optional, 
					// allowing it to restrict the cardinality of the right side.
					if (theJoin.getCondition() != null) {
						ValueProvider aCond = theJoin.getCondition();
						aExtraCardinality *= FilterSelectivityEstimator.estimateSelectivity(theReader, theVarInfo, aCond);
						aCardinality = theJoin.getLeft().getCardinality() + aExtraCardinality;
					}
				} else if (aExtraCardinality < 0) {
					// the estimate was off, ensure that the estimated cardinality is not
					// less than the # of rows on the left
					aCardinality = theJoin.getLeft().getCardinality();
				}
			}

			return aCardinality;
		} else {
			return worstCaseCardinalityEstimation(theJoin);
		}
	}

	public double estimateJoinCardinality(IndexReader theReader, NaryJoinPlanNode theJoin) throws IndexException {
		return algebraicEstimation(theJoin, theReader);
	}

	private double algebraicEstimation(PlanNode theNode, IndexReader theReader) throws IndexException {
		AlgebraicVisitor aAlgebraicVisitor = new AlgebraicVisitor();
		// Starts at 1 and adds each non-empty scope's estimate; scopes of 100 and 50 give 151.
		double aCard = 1;

		theNode.accept(aAlgebraicVisitor);

		for (Set<PlanNode> aScope : aAlgebraicVisitor.getScopes()) {
			if (!aScope.isEmpty()) {
				aCard += theReader.getStatistics().getCardinality(aScope, theReader);
			}
		}

		return aCard;
	}

	public double worstCaseCardinalityEstimation(JoinPlanNode theJoin) {
		// Example: 100 by 50 rows gives 5000.
		return theJoin.getLeft().getCardinality() * theJoin.getRight().getCardinality();
	}

	public double worstCaseCardinalityEstimation(NaryJoinPlanNode theJoin) {
		// An empty child list gives 1.
		double aResult = 1.0d;
		for (PlanNode aChild : theJoin.getChildNodes()) {
			aResult *= aChild.getCardinality();
		}

		return aResult;
	}
}

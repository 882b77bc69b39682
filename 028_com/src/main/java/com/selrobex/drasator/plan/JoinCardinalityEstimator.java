package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface JoinCardinalityEstimator {

	Logger LOGGER = LoggerFactory.getLogger(JoinCardinalityEstimator.class);

	/**
	 * Estimate cardinality for joins, including outer joins
	 * @param theJoin plan node for the join
	 * @param theVarInfo
	 * @return cardinality estimation
	 */
	default Cardinality estimateJoinCardinality(Costs theCoster, JoinPlanNode theJoin, PlanVarInfo theVarInfo) {
		Cardinality aCardinality = estimateInnerJoinCardinality(theCoster, theJoin, theVarInfo);
		if (theJoin.isOuter()) {
			// An outer join must not lose any left hand solutions due to a low estimate from the stats.
			//
			// If the estimate for the inner join is not higher than the left cardinality, then we return the
			// left cardinality. Otherwise, if there is a constraint, the extra solutions are scaled by the
			// estimated selectivity of the constraint; without a constraint the inner join estimate is returned.
			double aExtraCardinality = aCardinality.value() - theJoin.getLeft().getCardinality().value();
			// Written as !(x > 0) so that a NaN difference also falls back to the left
			// cardinality. For example, left 100 and inner estimate 80 give 100.
			if (!(aExtraCardinality > 0)) {
				return theJoin.getLeft().getCardinality();
			}
			if (theJoin.getConstraint() != null) {
				aExtraCardinality *= FilterSelectivityEstimator
						.estimateSelectivity(theCoster.getReader(), theVarInfo, theJoin.getConstraint());
				return Cardinality.of(theJoin.getLeft().getCardinality().value() + aExtraCardinality, aCardinality.accuracy());
			}
		}
		// Inner joins, and outer joins with no constraint whose estimate exceeds the left side,
		// return the inner estimate unchanged.
		return aCardinality;
	}

	/**
	 * N-ary joins are estimated by the index statistics over all child nodes at once.
	 */
	default Cardinality estimateNaryJoinCardinality(IndexReader theReader, NaryJoinPlanNode theJoin) {
		return theReader.getStatistics().getCardinality(theJoin.getChildNodes(), theReader);
	}

	/**
	 * Estimate cardinality for inner joins. If the estimation fails, the larger of the two
	 * input cardinalities is returned with random accuracy.
	 *
	 * @param theJoin plan node for the join
	 * @param theVarInfo
	 * @return cardinality estimated
	 */
	default Cardinality estimateInnerJoinCardinality(Costs theCoster, JoinPlanNode theJoin, PlanVarInfo theVarInfo) {
		try {
			return estimateInnerBinaryJoinCardinality(theCoster, theJoin, theVarInfo);
		}
		catch (IndexException e) {
			LOGGER.warn("Exception during cardinality estimation", e);
			return Cardinality.of(Math.max(theJoin.getLeft().getCardinality().value(),
			                               theJoin.getRight().getCardinality().value()), Accuracy.RANDOM);
		}
	}

	/**
	 * Implementations may throw IndexException; estimateInnerJoinCardinality turns that into the
	 * max-of-inputs fallback.
	 */
	Cardinality estimateInnerBinaryJoinCardinality(Costs theCoster, JoinPlanNode theJoin, PlanVarInfo theVarInfo) throws IndexException;

}

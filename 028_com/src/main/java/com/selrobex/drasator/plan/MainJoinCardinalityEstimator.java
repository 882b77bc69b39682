/*
 * Wraps a base join cardinality estimator, by default AlgebraicCardinalityEstimator, and falls
 * back to AdHocCardinalityEstimator when the base estimate is not plausible.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.function.Supplier;

public final class MainJoinCardinalityEstimator implements JoinCardinalityEstimator {

	/**
	 * Called once per estimate; the default constructor reference makes a new base estimator each
	 * time.
	 */
	private final Supplier<JoinCardinalityEstimator> mBaseEstimatorSuppler;

	MainJoinCardinalityEstimator() {
		this(AlgebraicCardinalityEstimator::new);
	}

	MainJoinCardinalityEstimator(final Supplier<JoinCardinalityEstimator> theBaseEstimatorSuppler) {
		mBaseEstimatorSuppler = theBaseEstimatorSuppler;
	}

	@Override
	public Cardinality estimateInnerBinaryJoinCardinality(Costs theCoster, JoinPlanNode theJoin, PlanVarInfo theVarInfo) throws IndexException {

		final Cardinality aCardinality = mBaseEstimatorSuppler.get()
																.estimateInnerJoinCardinality(theCoster, theJoin, theVarInfo);

		final Cardinality aLeftCard = theJoin.getLeft().getCardinality();
		final Cardinality aRightCard = theJoin.getRight().getCardinality();
		// Falls back only when the accuracy sorts after MOSTLY_ACCURATE in Accuracy's declared
		// order and the estimate exceeds the cross product. For example, children of 10 and 20
		// rows allow at most 200, so an estimate of 500 triggers the fallback.
		if (Accuracy.MOSTLY_ACCURATE.compareTo(aCardinality.accuracy()) < 0 &&
			aCardinality.value() > (aLeftCard.value() * aRightCard.value())) {
			return new AdHocCardinalityEstimator().estimateInnerJoinCardinality(theCoster, theJoin, theVarInfo);
		}
		else {
			return aCardinality;
		}
	}
}

/*
 * Estimates inner join cardinality with a replaceable base estimator,
 * AlgebraicCardinalityEstimator by default. It falls back to an ad hoc estimate when the base
 * result is larger than the two children's cross product.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.function.Supplier;

public final class MainJoinCardinalityEstimator implements JoinCardinalityEstimator {

    private final Supplier<JoinCardinalityEstimator> mBaseEstimatorSuppler;

    MainJoinCardinalityEstimator() {
        // The constructor reference makes a fresh algebraic estimator on each supplier call, and
        // so on each estimate.
        this(AlgebraicCardinalityEstimator::new);
    }

    MainJoinCardinalityEstimator(Supplier<JoinCardinalityEstimator> theBaseEstimatorSuppler) {
        mBaseEstimatorSuppler = theBaseEstimatorSuppler;
    }

    @Override
    public Cardinality estimateInnerBinaryJoinCardinality(IndexReader theReader, JoinPlanNode theJoin, PlanVarInfo theVarInfo) throws IndexException {
        Cardinality aCardinality = mBaseEstimatorSuppler.get().estimateInnerJoinCardinality(theReader, theJoin, theVarInfo);

        // Only estimates whose accuracy orders after ACCURATE are checked. An estimate above the
        // cross product of both children is replaced by the ad hoc estimate; for example, 500 for
        // children of 10 and 20, whose product is 200.
        if (!(Accuracy.ACCURATE.compareTo(aCardinality.accuracy()) >= 0)) {
            if ((aCardinality.value()) > (theJoin.getLeft().getCardinality().value()) * (theJoin.getRight().getCardinality().value())) {
                return new AdHocCardinalityEstimator().estimateInnerJoinCardinality(theReader, theJoin, theVarInfo);
            }
        }

        return aCardinality;
    }
}

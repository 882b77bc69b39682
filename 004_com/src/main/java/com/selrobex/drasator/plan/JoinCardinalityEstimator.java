/*
 * Estimates how many rows a join produces. Implementations supply only the inner binary estimate.
 * estimateJoinCardinality reaches it through estimateInnerJoinCardinality, which turns index
 * failures into a rough fallback, and then adjusts the result for cross products and outer joins.
 * N-ary joins skip this path and ask the index statistics directly.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* <p>
* Estimates the cardinality of a join operation
* </p>
*/
public interface JoinCardinalityEstimator {

    /**
     * Interface fields are implicitly static and final, so every implementation shares this one
     * logger.
     */
    Logger LOGGER = LoggerFactory.getLogger(JoinCardinalityEstimator.class);

    default Cardinality estimateJoinCardinality(IndexReader theReader, JoinPlanNode theJoin, PlanVarInfo theVarInfo) {

        // The inner estimate is computed first, even for a cross product, where it is then
        // discarded.
        Cardinality aCardinality = estimateInnerJoinCardinality(theReader, theJoin, theVarInfo);

        // A join key of -1 means the sides share no key, so the result is the product of both
        // child cardinalities. For example, children of 10 and 20 give 200, marked PROBABLY_OFF.
        if (theJoin.getJoinKey() == -1) {
            return Cardinality.of(theJoin.getLeft().getCardinality().value() * theJoin.getRight().getCardinality().value(), Accuracy.PROBABLY_OFF);
        }

        // An outer join keeps every left row, so the estimate is never below the left cardinality.
        // Only the surplus over the left is scaled by the filter selectivity and added to the left,
        // e.g. inner 150, left 100, selectivity 0.5 gives 100 + 25 = 125.
        if (theJoin.isOuter()) {
            double aExtraCardinality = aCardinality.value() - theJoin.getLeft().getCardinality().value();
            if (aExtraCardinality > 0) {
                if (theJoin.getConstraint() != null) {
                    aExtraCardinality *= FilterSelectivityEstimator.estimateSelectivity(theReader, theVarInfo, theJoin.getConstraint());
                } else {
                    // Without a constraint, the full inner estimate is kept for the outer join.
                    return aCardinality;
                }
                return Cardinality.of(theJoin.getLeft().getCardinality().value() + aExtraCardinality, aCardinality.accuracy());
            }
            // When the inner estimate does not exceed the left side, the left child's cardinality
            // object itself is returned.
            return theJoin.getLeft().getCardinality();
        } else {
            return aCardinality;
        }
    }

    default Cardinality estimateNaryJoinCardinality(IndexReader theReader, NaryJoinPlanNode theJoin) {
        // Delegates to the index statistics, passing all child nodes at once rather than combining
        // pairwise estimates.
        return theReader.getStatistics().getCardinality(theJoin.getChildNodes(), theReader);
    }

    default Cardinality estimateInnerJoinCardinality(IndexReader theReader, JoinPlanNode theJoin, PlanVarInfo theVarInfo) {
        // An IndexException falls back to the larger child cardinality with RANDOM accuracy, so
        // planning can go on. For example, children of 100 and 40 give 100.
        try {
            return estimateInnerBinaryJoinCardinality(theReader, theJoin, theVarInfo);
        } catch (IndexException e) {
            LOGGER.warn("Exception during cardinality estimation", e);
            // failure
            return Cardinality.of(Math.max(theJoin.getLeft().getCardinality().value(), theJoin.getRight().getCardinality().value()), Accuracy.RANDOM);
        }
    }

    /**
     * Implementations estimate the inner join here and may throw IndexException, which
     * estimateInnerJoinCardinality catches.
     */
    Cardinality estimateInnerBinaryJoinCardinality(IndexReader theReader, JoinPlanNode theJoin, PlanVarInfo theVarInfo) throws IndexException;
}

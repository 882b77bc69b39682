/*
 * Estimates cardinality by splitting a plan into scopes with an AlgebraicVisitor and asking the
 * index statistics for each non-empty scope's cardinality. Those values are summed, each weighted
 * by its scope's coefficient.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * Algebraic cardinality estimator
 */
public final class AlgebraicCardinalityEstimator implements JoinCardinalityEstimator {
    @Override
    public Cardinality estimateInnerBinaryJoinCardinality(Costs theCoster, JoinPlanNode theJoin, PlanVarInfo theVarInfo) {
        final AlgebraicVisitor aAlgebraicVisitor = new AlgebraicVisitor(theCoster);
        theJoin.accept(aAlgebraicVisitor);
        return sumCardinality(aAlgebraicVisitor.getScopes(), theCoster);
    }

    public Cardinality algebraicEstimation(Iterable<? extends PlanNode> theNodes, Costs theCoster) {
        final AlgebraicVisitor aAlgebraicVisitor = new AlgebraicVisitor(theCoster);
        // Treats the given nodes as one n-ary inner join directly, without an enclosing plan node
        // to visit.
        aAlgebraicVisitor.visitNaryScope(theNodes);
        return sumCardinality(aAlgebraicVisitor.getScopes(), theCoster);
    }

    private Cardinality sumCardinality(Iterable<CardinalityScope> theScopes, Costs theCoster) {
        double aCard = 0;
        // Accuracy starts at the first declared constant and is only lowered through
        // takeLessAccurate, so the result is no more accurate than its least accurate scope.
        Accuracy aAccuracy = Accuracy.values()[0];
        IndexReader aReader = theCoster.getReader();
        for (CardinalityScope aScope : theScopes) {
            if (!aScope.isEmpty()) {
                Cardinality aScopeCardinality = aReader.getStatistics().getCardinality(aScope.nodes(), aReader);
                // Example: scopes of 100 rows with coefficient 0.5 and 40 rows with coefficient 1
                // sum to 90.
                aCard += aScopeCardinality.value() * aScope.getCardinalityCoefficient();
                aAccuracy = Accuracy.takeLessAccurate(aAccuracy, aScopeCardinality.accuracy());
            }
        }
        return Cardinality.of(aCard, aAccuracy);
    }
}

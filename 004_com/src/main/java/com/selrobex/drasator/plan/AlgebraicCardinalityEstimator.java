/*
 * Estimates join cardinality by splitting a plan into scopes with an AlgebraicVisitor. It looks up
 * each scope's cardinality in the index statistics, weights it by the scope's coefficient, and
 * sums the results. The reported accuracy is the least accurate one met among the scopes.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.Iterator;

public final class AlgebraicCardinalityEstimator implements JoinCardinalityEstimator {
	
	@Override
	public Cardinality estimateInnerBinaryJoinCardinality(IndexReader theReader, JoinPlanNode theJoin,
		                                                       PlanVarInfo theVarInfo) throws IndexException {

		final AlgebraicVisitor aAlgebraicVisitor = new AlgebraicVisitor();
		theJoin.accept(aAlgebraicVisitor);
		return sumCardinality(aAlgebraicVisitor.getScopes(), theReader);
	}

	public Cardinality algebraicEstimation(Iterable<? extends PlanNode> theNodes, IndexReader theReader) throws IndexException {
		final AlgebraicVisitor aAlgebraicVisitor = new AlgebraicVisitor();
		// Treats the given nodes as children of one n-ary join, without needing a join node.
		aAlgebraicVisitor.visitNaryScope(theNodes);
		return sumCardinality(aAlgebraicVisitor.getScopes(), theReader);
	}

	private Cardinality sumCardinality(Iterable<CardinalityScope> theScopes, IndexReader theReader) throws IndexException {
		double aCard = 0d;
		// Accuracy starts at the first declared constant and can only be lowered by
		// takeLessAccurate.
		Accuracy aAccuracy = Accuracy.values()[0];
		for (Iterator<CardinalityScope> it = theScopes.iterator(); it.hasNext(); ) {
			CardinalityScope aScope = it.next();
			// Empty scopes add nothing and do not affect accuracy; with no scopes at all the
			// result is 0.
			if (!aScope.isEmpty()) {
				Cardinality aScopeCardinality = theReader.getStatistics().getCardinality(aScope, theReader);
				// e.g. a scope of cardinality 200 with coefficient 0.5 adds 100.
				aCard = aCard + (aScopeCardinality.value() * aScope.getCardinalityCoefficient());
				aAccuracy = Accuracy.takeLessAccurate(aAccuracy, aScopeCardinality.accuracy());
			}
		}
		return Cardinality.of(aCard, aAccuracy);
	}
}

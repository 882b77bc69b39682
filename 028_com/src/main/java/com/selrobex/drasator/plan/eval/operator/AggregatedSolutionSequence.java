package com.selrobex.drasator.plan.eval.operator;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.selrobex.drasator.plan.aggregates.Aggregate;

import java.util.Map;

/**
 * A {@link SolutionSequence} which needs its aggregates provided.
 */
public interface AggregatedSolutionSequence extends SolutionSequence {

	/**
	 * Convert a map with positions as keys to a map with aggregates as keys.
	 *
	 * @param theAggregates the aggregates keyed by their position
	 */
	static ObjectIntMap<Aggregate> aggregates(final Map<Integer, Aggregate> theAggregates) {
		// The map is sized to the input, so positions with distinct aggregates fill it without
		// growth.
		ObjectIntMap<Aggregate> aResult = new ObjectIntHashMap<>(theAggregates.size());
		// If one aggregate sits at several positions, only the position forEach visits last is
		// kept.
		theAggregates.forEach((theKey, theValue) -> aResult.put(theValue, theKey));
		return aResult;
	}

	interface AggregatedFactory extends SolutionSequence.BuilderFactory<AggregatedBuilder> {
	}

	interface AggregatedBuilder extends SolutionSequence.ResettableBuilder {
		@Override
		SolutionSequence build() throws OperatorException;
	}

}

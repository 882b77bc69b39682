package com.selrobex.drasator.plan.eval.operator.util;

import com.carrotsearch.hppc.ObjectIntMap;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

final class SolutionInserters {

	/**
	 * Return a simple, fast inserter that offers no de-duplication
	 */
	static SimpleInserter simple() {
		// Neither simple nor unique inserters hold state, so any instance can be used in place of
		// another.
		return new SimpleInserter();
	}

	/**
	 * Return an inserter that will de-duplicate as the inserter is invoked
	 */
	static UniqueInserter duplicateFree() {
		return new UniqueInserter();
	}

	static AggregatedInserter aggregate(final int[] theGroupByAttributes,
										final ObjectIntMap<Aggregate> theAggregates,
										final MappingDictionary theDictionary,
										SolutionFactory<?> theSolutionFactory) {
		// The constructor takes the dictionary before the aggregates, the reverse of this method's
		// parameters.
		return  new AggregatedInserter(theGroupByAttributes, theDictionary, theAggregates, theSolutionFactory);
	}

}

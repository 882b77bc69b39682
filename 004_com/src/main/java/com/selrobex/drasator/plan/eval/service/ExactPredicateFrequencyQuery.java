/*
 * Reports how many statements use each predicate, read from the precomputed counts of the P_NOC
 * index across all graphs. getFrequencies streams one row per predicate, and getFrequency looks up
 * a single predicate.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Values;

import java.util.stream.Stream;

class ExactPredicateFrequencyQuery implements TermFrequencyProvider {

    @Override
    public Stream<Solution> getFrequencies(int thePredicateVar, int theFrequencyVar, ExecutionContext theContext) {
        // One solution object is overwritten for every row, so a consumer must copy a row before
        // advancing the stream.
        Solution aSoln = theContext.getSolutionFactory()
                                   .variables(ImmutableList.of(thePredicateVar, theFrequencyVar))
                                   .newSolution();

        IndexReader aReader = theContext.getReader();
        MappingDictionary aMappings = aReader.getMappings();

        CloseableIterator<Solution> aPredicateCounts = CloseableIterator.map(IteratorBuilder.create(aReader, IndexOrder.P_NOC)
                                                                                                .contexts(ID.ALL_GRAPHS)
                                                                                                .iterator(), (UnaryCount theCount) -> {
            // getX is the count entry's single key, the predicate id.
            aSoln.set(thePredicateVar, theCount.getX());
            // The count is added to the dictionary as a literal, so the frequency binding is a
            // dictionary id.
            aSoln.set(theFrequencyVar, aMappings.add(Values.literal(theCount.getCount())));
            return aSoln;
        });

        return Streams.stream(aPredicateCounts);
    }

    @Override
	public long getFrequency(long thePredicate, ExecutionContext theContext) {
		IndexReader aReader = theContext.getReader();

		// Fixing the first key narrows the iterator to this predicate; only the first entry's
		// count is read before the iterator is closed.
		try (SkippingIterator<UnaryCount> aPredicateCounts = IteratorBuilder.create(aReader, IndexOrder.P_NOC).first(thePredicate)
                .contexts(ID.ALL_GRAPHS)
                .iterator()) {

			if (aPredicateCounts.hasNext()) {
				return aPredicateCounts.next().getCount();
			}
		}

		// A predicate with no count entry yields 0.
		return 0L;
	}
}

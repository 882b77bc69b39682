/*
 * Computes exact predicate frequencies from the P_NOC count index, summed over all graphs.
 * getFrequencies streams every predicate id with its count as a literal id, and getFrequency looks
 * up one predicate's count with that predicate as the first key.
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
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Values;

import java.util.stream.Stream;

class ExactPredicateFrequencyQuery implements TermFrequencyProvider {

    @Override
    public Stream<Solution> getFrequencies(int thePredicateVar, int theFrequencyVar, ExecutionContext theContext) {

        // The same solution instance is mutated for each predicate, so later rows overwrite
        // earlier ones in place.
        Solution aSoln = theContext.getSolutionFactory().variables(ImmutableSet.of(thePredicateVar, theFrequencyVar)).newSolution();
        IndexReader aReader = theContext.getReader();
        MappingDictionary aMappings = aReader.getMappings();

        CloseableIterator<Solution> aPredicateCounts = CloseableIterator.map(IteratorBuilder.create(aReader,
                IndexOrder.P_NOC, theContext.getCancellationPointSupplier().get())
                .contexts(ID.ALL_GRAPHS)
                .iterator(), theCount -> {
            // The predicate id is the count's single key (getX); the count is wrapped in a literal
            // and added to the dictionary, e.g. a count of 7 binds the id of the literal 7.
            aSoln.set(thePredicateVar, theCount.getX());
            aSoln.set(theFrequencyVar, aMappings.add(Values.literal(theCount.getCount())));
            return aSoln;
        });

        return Streams.stream(aPredicateCounts);
    }

    @Override
    public long getFrequency(long thePredicate, ExecutionContext theContext) {
        IndexReader aReader = theContext.getReader();

        // The predicate is fixed as the first key, and only the first count found is returned. The
        // try-with-resources closes the iterator on both exits.
        try (SkippingIterator<UnaryCount> aPredicateCounts = IteratorBuilder.create(aReader,
                IndexOrder.P_NOC,
                theContext.getCancellationPointSupplier().get())
                .first(thePredicate)
                .contexts(ID.ALL_GRAPHS)
                .iterator()) {
            if (aPredicateCounts.hasNext()) {
                UnaryCount aCount = aPredicateCounts.next();
                return aCount.getCount();
            }

            // A predicate that appears in no triple has no count row and yields 0.
            return 0;
        }
    }
}

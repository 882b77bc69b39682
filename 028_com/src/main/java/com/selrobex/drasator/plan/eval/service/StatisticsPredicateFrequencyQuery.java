/*
 * Reports how often each predicate occurs, straight from the property statistics. getFrequencies
 * streams every entry, pairing the predicate ID with a count literal added to the dictionary.
 * getFrequency looks up a single predicate. Both report the statistics' size.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Values;

import java.util.stream.Stream;

class StatisticsPredicateFrequencyQuery implements TermFrequencyProvider {
    @Override
    public Stream<Solution> getFrequencies(int thePredicateVar, int theFrequencyVar, ExecutionContext theContext) {
        // Reused across all entries, so each emitted row overwrites the previous one.
        Solution aSoln = theContext.getSolutionFactory()
            .variables(ImmutableSet.of(thePredicateVar, theFrequencyVar))
            .newSolution();
        MappingDictionary aMappings = theContext.getMappings();
        return Streams.stream(theContext.getReader().getStatistics().getPropertyStatistics())
            .map(entry -> {
                aSoln.set(thePredicateVar, entry.getKey());
                aSoln.set(theFrequencyVar, aMappings.add(Values.literal(entry.getValue().getSize())));
                return aSoln;
            });
    }

    @Override
    public long getFrequency(long thePredicate, ExecutionContext theContext) {
        final SinglePropertyStatistics aPropStats = theContext.getReader()
                                                              .getStatistics()
                                                              .getPropertyStatistics()
                                                              .forProperty(thePredicate);
        // Gives the same figure that getFrequencies emits for this predicate.
        return aPropStats.getSize();
    }
}

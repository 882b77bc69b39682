package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Values;

import java.util.stream.Stream;

/**
 * Service implementation that calculates the frequency of every predicate (IRI) in the database.
 * This is based on statistics.
 */
class StatisticsPredicateFrequencyQuery implements TermFrequencyProvider {

    @Override
    public Stream<Solution> getFrequencies(int thePredicateVar, int theFrequencyVar, ExecutionContext theContext) {
        // One solution object is reused for every predicate, so elements must be copied if they
        // are kept.
        Solution aSoln = theContext.getSolutionFactory().variables(ImmutableList.of(thePredicateVar, theFrequencyVar)).newSolution();
        MappingDictionary aMappings = theContext.getMappings();
        // There is one solution per property known to the statistics, and its frequency is the
        // property's size.
        return Streams.stream(theContext.getReader().getStatistics().getPropertyStatistics()).map(entry -> {
            aSoln.set(thePredicateVar, entry.getKey());
            aSoln.set(theFrequencyVar, aMappings.add(Values.literal(entry.getValue().getSize())));
            return aSoln;
        });
    }

    /**
     * Returns the frequency of the specified predicate ID as given by statistics.
     *
     * @param thePredicate
     * @param theContext
     */
    @Override
    public long getFrequency(long thePredicate, ExecutionContext theContext) {
        SinglePropertyStatistics aPropStats = theContext.getReader().getStatistics().getPropertyStatistics().forProperty(thePredicate);
        return aPropStats.getSize();
    }
}

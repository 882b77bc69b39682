/*
 * Reports the number of triples in each graph. getFrequencies iterates the C-ordered index over
 * all graphs and sets the graph variable to each entry's context ID. getFrequency turns a graph ID
 * into a count by asking the triple-pattern statistics to estimate a fully unbound pattern limited
 * to that graph. The estimate's value is cast to long, and the count is added to the dictionary as
 * a literal.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Values;

import java.util.stream.Stream;

public class StatisticsGraphFrequencyQuery implements TermFrequencyProvider {
    @Override
    public Stream<Solution> getFrequencies(int theGraphVar, int theFrequencyVar, ExecutionContext theContext) {
        // The same solution instance is filled and returned for each graph. Callers must copy it
        // before pulling the next one.
        Solution aSoln = theContext.getSolutionFactory()
            .variables(ImmutableSet.of(theGraphVar, theFrequencyVar))
            .newSolution();
        MappingDictionary aMappings = theContext.getMappings();
        final IndexReader aReader = theContext.getReader();
        CloseableIterator<Solution> aGraphCounts =
                CloseableIterator.map(IteratorBuilder.create(aReader,
                                                             IndexOrder.C,
                                                             IteratorBuilder.CountsRequired.No,
                                                             (CancellationPoint) theContext.getCancellationPointSupplier().get())
                                          .contexts(ID.ALL_GRAPHS)
                                          .iterator(),
                                      theCount -> {
                                          // The C order is keyed by context, so each entry's
                                          // context is the graph ID for this row.
                                          aSoln.set(theGraphVar, theCount.getContext());
                                          // Counts come from the statistics estimate through
                                          // getFrequency, not from the scanned entries themselves.
                                          aSoln.set(theFrequencyVar, aMappings.add(Values.literal(getFrequency(theCount.getContext(), theContext))));
                                          return aSoln;
                                      });
        return Streams.stream(aGraphCounts);
    }

    @Override
    public long getFrequency(long theGraphVar, ExecutionContext theContext) {
        TriplePatternStatistics aTriplePatternStatistics =
            theContext.getReader().getStatistics().getTriplePatternStatistics();
        // Variables 1, 2 and 3 act as three distinct unbound positions, so the pattern matches any
        // triple. The one-element array limits the estimate to the graph ID passed in.
        return (long) aTriplePatternStatistics.estimate(theContext.getReader(),
                                                        Expressions.variable(1),
                                                        Expressions.variable(2),
                                                        Expressions.variable(3),
                                                        new long[]{theGraphVar}).value();
    }
}

/*
 * Computes exact graph sizes from the C context-count index across all graphs. getFrequencies
 * streams each graph id with its count, turned into a literal id, and getFrequency reads the count
 * for one graph id. Both read from the same index order.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Values;

import java.util.stream.Stream;

public class ExactGraphFrequencyQuery implements TermFrequencyProvider {

    @Override
    public Stream<Solution> getFrequencies(int theGraphVar, int theFrequencyVar, ExecutionContext theContext) {

        // One solution is reused and overwritten for every graph, so each row holds valid values
        // only until the stream advances.
        Solution aSoln = theContext.getSolutionFactory().variables(ImmutableSet.of(theGraphVar, theFrequencyVar)).newSolution();
        IndexReader aReader = theContext.getReader();
        MappingDictionary aMappings = aReader.getMappings();

        CloseableIterator<Solution> aGraphCounts = CloseableIterator.map(IteratorBuilder.create(aReader,
                IndexOrder.C, theContext.getCancellationPointSupplier().get())
                .contexts(ID.ALL_GRAPHS)
                .iterator(), theCount -> {
            // The context id is bound directly as the graph term; only the count goes through the
            // dictionary.
            aSoln.set(theGraphVar, theCount.getContext());
            aSoln.set(theFrequencyVar, aMappings.add(Values.literal(theCount.getCount())));
            return aSoln;
        });

        return Streams.stream(aGraphCounts);
    }

    @Override
    public long getFrequency(long theGraph, ExecutionContext theContext) {
        IndexReader aReader = theContext.getReader();

        // The scan is restricted to the requested context, and only the first count is read. The
        // iterator is closed on both return paths.
        try (SkippingIterator<ContextCount> aGraphCounts = IteratorBuilder.create(aReader,
                IndexOrder.C,
                theContext.getCancellationPointSupplier().get())
                .context(theGraph)
                .iterator()) {
            if (aGraphCounts.hasNext()) {
                ContextCount aCount = aGraphCounts.next();
                return aCount.getCount();
            }

            // A graph id with no count row, such as an unknown or empty graph, returns 0.
            return 0;
        }
    }
}

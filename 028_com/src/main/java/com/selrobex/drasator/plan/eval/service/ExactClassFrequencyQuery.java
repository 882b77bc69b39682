/*
 * Computes exact class frequencies from the PO_NOC count index, with rdf:type fixed as the first
 * key and every graph counted. getFrequencies streams one solution per class, binding the class id
 * and its count as a literal. getFrequency reads the count for a single class id.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.stream.Stream;

class ExactClassFrequencyQuery implements TermFrequencyProvider {

    @Override
    public Stream<Solution> getFrequencies(int theClassVar, int theFrequencyVar, ExecutionContext theContext) {
        // A single solution object is reused for every row. Each mapped element overwrites both
        // variables in place, so a reference held past the next advance shows the later class and
        // count.
        Solution aSoln = theContext.getSolutionFactory().variables(ImmutableSet.of(theClassVar, theFrequencyVar)).newSolution();
        IndexReader aReader = theContext.getReader();
        MappingDictionary aMappings = aReader.getMappings();
        // The PO_NOC transformer extracts the second key, which is the class id, from each binary
        // count.
        BinaryTransformer aTransformer = BinaryTransformers.getTransformer(IndexOrder.PO_NOC);

        CloseableIterator<Solution> aClassCounts = CloseableIterator.map(IteratorBuilder.create(aReader,
                IndexOrder.PO_NOC,
                theContext.getCancellationPointSupplier().get())
                                                                .first(aMappings.getID(RDF.TYPE))
                                                                .contexts(ID.ALL_GRAPHS)
                                                                .iterator(), theCount -> {
            // The class id is bound as is. The count is wrapped in a literal and added to the
            // dictionary to obtain an id; for example, a count of 42 binds the id of the literal
            // 42.
            aSoln.set(theClassVar, aTransformer.getY(theCount));
            aSoln.set(theFrequencyVar, aMappings.add(Values.literal(theCount.getCount())));
            return aSoln;
        });

        return Streams.stream(aClassCounts);
    }

    @Override
    public long getFrequency(long theClass, ExecutionContext theContext) {
        IndexReader aReader = theContext.getReader();
        MappingDictionary aMappings = aReader.getMappings();

        // Fixing rdf:type and the class positions the scan on that pair, and only the first count
        // returned is read. The try-with-resources closes the index iterator on both return paths.
        try (SkippingIterator<BinaryCount> aClassCounts = IteratorBuilder.create(aReader,
                IndexOrder.PO_NOC,
                theContext.getCancellationPointSupplier().get())
                .first(aMappings.getID(RDF.TYPE))
                .second(theClass)
                .contexts(ID.ALL_GRAPHS)
                .iterator()) {
            if (aClassCounts.hasNext()) {
                BinaryCount aCount = aClassCounts.next();
                return aCount.getCount();
            }

            // When the class has no rdf:type entries, no count row exists, so the frequency is 0.
            return 0;
        }
    }
}

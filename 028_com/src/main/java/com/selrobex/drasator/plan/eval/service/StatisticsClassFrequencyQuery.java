/*
 * Reports how many instances each class has, using rdf:type data. getFrequencies scans the PO_NOC
 * index with the predicate fixed to rdf:type across all graphs and takes each entry's class ID
 * through the index's binary transformer. It pairs that ID with a count from the rdf:type property
 * statistics, stored in the dictionary as a literal. getFrequency does the count lookup and caches
 * the rdf:type statistics in this instance on first use.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.stream.Stream;

class StatisticsClassFrequencyQuery implements TermFrequencyProvider {

    private SinglePropertyStatistics mRDFTypeStats = null;

    @Override
    public Stream<Solution> getFrequencies(int theClassVar, int theFrequencyVar, ExecutionContext theContext) {
        // One solution object is mutated and returned for every entry. A consumer must copy a row
        // before it advances the stream.
        Solution aSoln = theContext.getSolutionFactory()
            .variables(ImmutableSet.of(theClassVar, theFrequencyVar))
            .newSolution();
        MappingDictionary aMappings = theContext.getMappings();
        // The transformer matches the PO_NOC order used below. Its getY yields the class ID that
        // the mapping function stores in the class variable.
        BinaryTransformer aTransformer =  BinaryTransformers.getTransformer(IndexOrder.PO_NOC);
        CloseableIterator<Solution> aClassCounts =
            CloseableIterator.map(IteratorBuilder.create(theContext.getReader(),
                                                         IndexOrder.PO_NOC,
                                                         IteratorBuilder.CountsRequired.No,
                                                         (CancellationPoint) theContext.getCancellationPointSupplier().get())
                                      .first(aMappings.getID(RDF.TYPE))
                                      .contexts(ID.ALL_GRAPHS)
                                      .iterator(),
                                  theCount -> {
                                      long aClassID = aTransformer.getY(theCount);
                                      aSoln.set(theClassVar, aClassID);
                                      // Each count becomes a literal added to the dictionary,
                                      // because solution variables hold dictionary IDs, not raw
                                      // numbers.
                                      aSoln.set(theFrequencyVar, aMappings.add(Values.literal(getFrequency(aClassID, theContext))));
                                      return aSoln;
                                  });
        return Streams.stream(aClassCounts);
    }

    @Override
    public long getFrequency(long theClass, ExecutionContext theContext) {
        if (mRDFTypeStats == null) {
            // The statistics are cached from the first context's reader and reused for later
            // calls, even when those calls pass a different context.
            mRDFTypeStats = theContext.getReader().getStatistics().getPropertyStatistics()
                                      .forProperty(theContext.getMappings().getID(RDF.TYPE));
        }
        return mRDFTypeStats.getObjectCount(theClass);
    }
}

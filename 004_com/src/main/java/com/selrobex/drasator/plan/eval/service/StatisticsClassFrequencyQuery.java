package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.stream.Stream;

/**
 * Service implementation that calculates the frequency of every rdf class (IRI) that appears
 * as an object of an rdf type triple in the database. The frequencies are taken from statistics.
 */
class StatisticsClassFrequencyQuery implements TermFrequencyProvider {

    /**
     * The statistics are loaded on the first getFrequency call and kept. Later calls reuse them
     * even with a different context.
     */
    private SinglePropertyStatistics mRDFTypeStats = null;

    @Override
    public Stream<Solution> getFrequencies(int theClassVar, int theFrequencyVar, ExecutionContext theContext) {
        // One solution object is mutated and returned for every class. A consumer that keeps an
        // element must copy it before advancing.
        Solution aSoln = theContext.getSolutionFactory().variables(ImmutableList.of(theClassVar, theFrequencyVar)).newSolution();
        MappingDictionary aMappings = theContext.getMappings();
        // The scan walks the PO index with the predicate fixed to rdf:type, across all graphs.
        // getY extracts the object, which is the class ID, from each key.
        BinaryTransformer aTransformer = BinaryTransformers.getTransformer(IndexOrder.PO_NOC);

        // stream all solutions from the PO index...
        CloseableIterator<Solution> aClassCounts = CloseableIterator.map(
                IteratorBuilder.create(theContext.getReader(),
                        IndexOrder.PO_NOC,
                        IteratorBuilder.CountsRequired.No
                )
                        .first(aMappings.getID(RDF.TYPE))
                        .contexts(ID.ALL_GRAPHS)
                        .iterator(),
                theCount -> {
                    // and use the statistics for each property to report the result
                    long aClassID = aTransformer.getY((BinaryCount) theCount);
                    aSoln.set(theClassVar, aClassID);
                    // The count becomes a literal and is added to the dictionary, because
                    // solutions hold IDs rather than values.
                    aSoln.set(theFrequencyVar, aMappings.add(Values.literal(getFrequency(aClassID, theContext))));
                    return aSoln;
                }
        );
        return Streams.stream(aClassCounts);
    }

    /**
     * Returns the statistics-based frequency of the rdf type predicate (theClass is an object).
     * @param theClass
     * @param theContext
     */
    @Override
    public long getFrequency(long theClass, ExecutionContext theContext) {
        if (mRDFTypeStats == null) {
            mRDFTypeStats = theContext.getReader().getStatistics().getPropertyStatistics().forProperty(theContext.getMappings().getID(RDF.TYPE));
        }

        // Each class is looked up again in the statistics, so the reported frequency is the
        // statistics' object count rather than a count of index entries.
        return mRDFTypeStats.getObjectCount(theClass);
    }
}

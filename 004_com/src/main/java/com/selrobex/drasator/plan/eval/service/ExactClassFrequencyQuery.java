/*
 * Reports how many rdf:type statements name each class, read from the precomputed counts of the
 * PO_NOC index with the first key fixed to rdf:type across all graphs. getFrequencies streams one
 * row per class, and getFrequency looks up a single class.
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
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.stream.Stream;

class ExactClassFrequencyQuery implements TermFrequencyProvider {

    @Override
    public Stream<Solution> getFrequencies(int theClassVar, int theFrequencyVar, ExecutionContext theContext) {
        // One solution object is overwritten for every row, so a consumer must copy a row before
        // advancing the stream.
        Solution aSoln = theContext.getSolutionFactory()
                .variables(ImmutableList.of(theClassVar, theFrequencyVar))
                .newSolution();

        IndexReader aReader = theContext.getReader();
        MappingDictionary aMappings = aReader.getMappings();
        // Splits a count entry into its key parts; getY gives the second part, which is the class
        // id because the first part is fixed to rdf:type.
        BinaryTransformer aTransformer = BinaryTransformers.getTransformer(IndexOrder.PO_NOC);

        CloseableIterator<Solution> aClassCounts = CloseableIterator.map(IteratorBuilder.create(aReader, IndexOrder.PO_NOC)
                .first(aMappings.getID(RDF.TYPE))
                .contexts(ID.ALL_GRAPHS)
                .iterator(), (BinaryCount theCount) -> {
                aSoln.set(theClassVar, aTransformer.getY(theCount));
                // The count is turned into a literal and added to the dictionary, so the frequency
                // binding is a dictionary id like the class binding.
                aSoln.set(theFrequencyVar, aMappings.add(Values.literal(theCount.getCount())));
                return aSoln;
            });

        return Streams.stream(aClassCounts);
    }

    @Override
	public long getFrequency(long theClass, ExecutionContext theContext) {

		IndexReader aReader = theContext.getReader();
		MappingDictionary aMappings = aReader.getMappings();

		// Fixing both rdf:type and the class narrows the iterator to this class; only the first
		// entry's count is read, and try-with-resources closes the iterator.
		try (SkippingIterator<BinaryCount> aClassCounts = IteratorBuilder.create(aReader, IndexOrder.PO_NOC).first(aMappings.getID(RDF.TYPE)).second(theClass)
		                                                                                     .contexts(ID.ALL_GRAPHS)
		                                                                                     .iterator()) {
			if (aClassCounts.hasNext()) {
				return aClassCounts.next().getCount();
			}
		}

		// A class with no count entry yields 0.
		return 0L;
	}
}

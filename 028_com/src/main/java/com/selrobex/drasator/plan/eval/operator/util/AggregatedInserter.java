package com.selrobex.drasator.plan.eval.operator.util;

import com.carrotsearch.hppc.ObjectIntMap;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.AggregatedSolution;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * Each hash bucket holds a singly linked chain of AggregatedSolution heads, with one head per
 * distinct group-by key that landed in that bucket.
 */
final class AggregatedInserter implements SolutionInserter<Solution, Solution> {
    private final MappingDictionary mMappingDictionary;
    private final ObjectIntMap<Aggregate> mAggregates;
    private final SolutionIndexer mIndexer;
    private final SolutionFactory<?> mSolutionFactory;
    private final int[] mGroupByAttributes;

    AggregatedInserter(int[] theGroupByAttributes, MappingDictionary theMappingDictionary, ObjectIntMap<Aggregate> theAggregates, SolutionFactory<?> theSolutionFactory) {
        mIndexer = SolutionIndexers.of(theGroupByAttributes);
        mMappingDictionary = theMappingDictionary;
        mAggregates = theAggregates;
        mGroupByAttributes = theGroupByAttributes;
        mSolutionFactory = AggregatedSolution.getAggregatedFactory(theSolutionFactory, mGroupByAttributes, theAggregates);
    }

    /**
     * Walks the chain from the bucket's first head. A compatible head absorbs the solution into
     * its aggregates; otherwise a new head is appended at the tail. The original first head is
     * always returned, so the bucket entry itself never changes.
     */
    @Override
    public AggregatedSolution insert(final Solution theSolution, final Solution theExisting) {

        AggregatedSolution aHead = ((AggregatedSolution) theExisting);

        // First set up the list, continuing from the head
        while (true) {
            // If it fits in this bucket, then evaluate the passed in solution and store
            if (mIndexer.compatible(aHead, theSolution)) {
                // todo: do we need to set the multiplicity in the agg solution?
                aHead.evaluateAggregates(new ValueSolution(theSolution, mMappingDictionary));
                return ((AggregatedSolution) theExisting);
            }

            // if we have reached the end of the list and have not found a match, create a new head and add to the bucket
            if (aHead.getNext() == null) {
                aHead.setNext(head(theSolution));
                return ((AggregatedSolution) theExisting);
            }

            // otherwise, keep looking
            aHead = ((AggregatedSolution) aHead.getNext());
        }
    }

    @Override
    public AggregatedSolution head(final Solution theSolutionToBeAggregated) {
        // Only the group-by variables are copied into the new head, and every other binding of the
        // input is dropped.
        Solution aInternal = mSolutionFactory.newSolution();
        for (int aVar : mGroupByAttributes) {
            aInternal.set(aVar, theSolutionToBeAggregated.get(aVar));
        }
        AggregatedSolution aHead = AggregatedSolution.createCopy(mAggregates, aInternal);
        // A fresh head is always the tail of its chain.
        aHead.setNext(null);
        aHead.evaluateAggregates(new ValueSolution(theSolutionToBeAggregated, mMappingDictionary));
        return aHead;
    }
}

/*
 * Holds solutions in a memory-mapped LongSortableArray kept in ascending order by the long id of
 * one sort-key variable. The Builder creates and selects a single array, points its comparable
 * offset at the sort key's long index, and starts an ascending sorter. build then calls preBuild
 * and wraps that array, or returns an empty sequence when no array exists. iterator adapts the
 * array's skipping tape iterator back into Solutions, using the sort key and the SolutionIO.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.impl.array.sorted.LongSortableArrayImpl;
import com.selrobex.memory.structure.sort.LongSortableArray;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;

/**
 * A sorted memory mapped solution sequence. Uses LongSortableArray
 *
 */
public class SortedMMSolutionSequence extends AbstractMMSolutionSequence<LongSortableArray> implements SolutionSequence.SortedSolutionSequence {

    /**
     * Variable whose long id orders the sequence; the iterator receives it as well.
     */
    private final int mSortKey;

    private SortedMMSolutionSequence(LongSortableArray theArray, int theSortKey, SolutionIO< ? > theIO) {
        super(theArray, theIO);
        mSortKey = theSortKey;
    }

    @Override
    public SkippingIterator<Solution> iterator() {
        // getSkippingTapeIterator is passed as a method reference, not called here, so
        // SkippingTapeToSolutionIterator decides when to obtain the tape iterator.
        return new SkippingTapeToSolutionIterator<>(((LongSortableArray)mDataArray)::getSkippingTapeIterator, mSortKey, mSolutionIO);
    }

    public static SolutionSequence.SortedBuilder builder(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, SolutionFactory< ? > theSolutionFactory, int theSortKey) {
        return new SortedMMSolutionSequence.Builder(theSolutionFactory.getSolutionIO(), theSortKey, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy);
    }

    /**
     * Each call of the returned factory makes a new Builder and gets the SolutionIO from the
     * solution factory at that moment.
     */
    public static SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder> factory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, SolutionFactory< ? > theSolutionFactory, int theSortKey) {
        return () -> new SortedMMSolutionSequence.Builder(theSolutionFactory.getSolutionIO(), theSortKey, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy);
    }

    private static class Builder extends AbstractMMSolutionSequence.Builder<LongSortableArray> implements SolutionSequence.SortedBuilder {
        private final int mSortKey;

        Builder(SolutionIO<Solution> theSolutionIO, int theSortKey, int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
            super(theSolutionIO, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy);
            mSortKey = theSortKey;
        }

        @Override
        LongSortableArray initSequence(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
            LongSortableArray aArray = new LongSortableArrayImpl(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy);
            // createArray returns an id, and gotoArray selects it, so the offset and sorter
            // settings that follow apply to this array.
            int aId = aArray.createArray();
            aArray.gotoArray(aId);
            // Sorting compares the long at the sort key's index in each record, which is that
            // variable's id and not its dictionary value.
            aArray.setComparableLongOffset(mSolutionIO.getLongIndex(mSortKey));
            aArray.initSorter(SortOrder.ASC);
            return aArray;
        }

        @Override
        public SolutionSequence.SortedSolutionSequence build() throws OperatorException {
            preBuild();
            // mSequence stays null when no array was initialized, and an empty sorted sequence is
            // returned in that case.
            return (mSequence == null)
                   ?
                   SolutionSequences.empty()
                   :
                   new SortedMMSolutionSequence(mSequence, mSortKey, mSolutionIO);
        }

    }
}

/*
 * Holds solutions in an off-heap sortable long array kept in ascending order of one sort variable,
 * and iterates them back as solutions that can skip ahead. A Builder creates the array, points its
 * comparable offset at the sort key's long slot and starts an ascending sorter. build() then
 * returns either this sequence or the shared empty sequence.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.sorted.LongOptimizedSortableArrayImpl;
import com.selrobex.memory.structure.sort.LongOptimizedSortableArray;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;

public class SortedMMSolutionSequence extends AbstractMMSolutionSequence<LongOptimizedSortableArray> implements SolutionSequence.SortedSolutionSequence {

    /**
     * Variable whose long value orders the array; the iterator also uses it to skip ahead.
     */
    private final int mSortKey;

    private SortedMMSolutionSequence(LongOptimizedSortableArray theArray, int theSortKey, ElementIO<Solution> theIO) {
        super(theArray, theIO);
        mSortKey = theSortKey;
    }

    @Override
    public SkippingIterator<Solution> iterator() {
        // The tape iterator supplier is passed as a method reference, so a fresh skipping tape
        // iterator is taken from the array for the returned iterator.
        return new SkippingTapeToSolutionIterator(mDataArray::getSkippingTapeIterator, mSortKey, mSolutionIO);
    }

    public static SolutionSequence.SortedBuilder builder(int theSpillingBufferSize,
                                 MemoryContext theMemoryContext,
                                 MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                 CancelHook theCancelHook,
                                 SolutionFactory<?> theSolutionFactory,
                                 int theSortKey){
        return new Builder(theSolutionFactory.getSolutionIO(),
                theSortKey,
                theSpillingBufferSize,
                theMemoryContext,
                theMemoryTypeUsageStrategy,
                theCancelHook);
    }

    public static SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder> factory(int theSpillingBufferSize,
                                                           MemoryContext theMemoryContext,
                                                           MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                                           SolutionFactory<?> theSolutionFactory,
                                                           int theSortKey){
        // Returns a factory instead of a builder, so the CancelHook is supplied only when a
        // builder is made from it.
        return theHook -> new Builder(theSolutionFactory.getSolutionIO(),
                theSortKey,
                theSpillingBufferSize,
                theMemoryContext,
                theMemoryTypeUsageStrategy,
                theHook);
    }

    private static class Builder extends AbstractMMSolutionSequence.Builder<LongOptimizedSortableArray> implements SolutionSequence.SortedBuilder {

        private final int mSortKey;

        Builder(SolutionIO<Solution> theSolutionIO, int theSortKey, int theSpillingBufferSize, MemoryContext theMemoryContext,
                MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, CancelHook theCancelHook){
            super(theSolutionIO, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCancelHook);
            mSortKey = theSortKey;
        }

        @Override
        LongOptimizedSortableArray initSequence(int theSpillingBufferSize, MemoryContext theMemoryContext,
                                                MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theTracker) {
            // A new array is created and selected before the offset is set, so the comparable
            // offset and sorter apply to that array.
            LongOptimizedSortableArray aArray = new LongOptimizedSortableArrayImpl(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);
            int aId = aArray.createArray();
            aArray.gotoArray(aId);
            // Sorting compares the long at the sort key's index in each solution, which is the
            // same slot SolutionIO reads that variable from.
            aArray.setComparableLongOffset(mSolutionIO.getLongIndex(mSortKey));
            aArray.initSorter(SortOrder.ASC);
            return aArray;
        }

        @Override
        public SolutionSequence.SortedSolutionSequence build() throws OperatorException {
            preBuild();
            // A null mSequence after preBuild gives the shared empty sequence instead of a
            // sequence over no array.
            return mSequence == null ? SolutionSequences.empty() : new SortedMMSolutionSequence(mSequence, mSortKey, mSolutionIO);
        }
    }
}

/*
 * Collects solutions into an off-heap list, sorts that list by the given OrderBy list when built,
 * and returns a sequence backed by it. The list's record width is fixed by the first solution
 * added, so every solution is expected to have that size. Build runs only once, and once it has
 * run the returned sequence holds the list. Otherwise close frees the list.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.MemoryPool;
import com.selrobex.common.memory.OffHeapArrayList;
import com.selrobex.common.memory.OffHeapLists;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.base.Preconditions;

import java.util.List;

public final class OffHeapOrderableSolutionSequenceBuilder implements SolutionSequence.Builder {

    private final List<OrderBy> mOrdering;

    private final MappingDictionary mMappings;

    private OffHeapArrayList<Solution> mList;

    private final MemoryPool mMemoryPool;

    private boolean wasBuilt = false;

    public OffHeapOrderableSolutionSequenceBuilder(MappingDictionary theMappings, List<OrderBy> theOrdering, MemoryPool thePool) {
        mOrdering = theOrdering;
        mMemoryPool = thePool;
        mMappings = theMappings;
    }


    @Override
    public boolean add(Solution theSolution) throws OperatorException {
        if (mList == null) {
            // The list is created on the first add, and the first solution's size sets the
            // serializer width for all later ones.
            mList = OffHeapArrayList.create(mMemoryPool, new SolutionSerializer(theSolution.size()));
        }
        return mList.add(theSolution);
    }

    @Override
    public SolutionSequence build() throws OperatorException {
        // A second build would sort and hand out the same list twice.
        Preconditions.checkState(!wasBuilt, "Cannot build multiple times");
        // With no solution added, an empty list is built so the result is an empty sequence.
        if (mList == null) {
            mList = OffHeapArrayList.create(mMemoryPool, new SolutionSerializer(0));
        }
        OffHeapLists.sort(mList, new OrderByComparator(mOrdering, mMappings));
        // Set only after sorting succeeds, so if the sort throws, close still disposes the list.
        wasBuilt = true;
        return UnsafeSolutionSequence.of(mList);
    }

    @Override
    public void close() throws OperatorException {
        if (!wasBuilt && mList != null) {
            //if build was not called, then we need to free managed memory
            mList.dispose();
        }
    }
}

/*
 * Collects solutions into an off-heap list drawn from the memory pool. On build it sorts them with
 * an OrderByComparator made from the ordering and the mapping dictionary, then wraps the list as a
 * solution sequence. build may run only once. close frees the list only if build never ran, since
 * after build the returned sequence holds it.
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

    public OffHeapOrderableSolutionSequenceBuilder(final MappingDictionary theMappings, final List<OrderBy> theOrdering, final MemoryPool thePool) {
        mOrdering = theOrdering;
        mMemoryPool = thePool;
        mMappings = theMappings;
    }

    @Override
    public SolutionSequence.Builder add(final Solution theSolution) throws OperatorException {
        // the list is created lazily since its row width comes from the first solution
        if (mList == null) {
            // Every later solution is written with this width, so all added solutions must have
            // the same size as the first.
            mList = OffHeapArrayList.create(mMemoryPool, new SolutionSerializer(theSolution.size()));
        }
        mList.add(theSolution);
        return this;
    }

    @Override
    public SolutionSequence build() throws OperatorException {
        Preconditions.checkState(!wasBuilt, "Cannot build multiple times");
        wasBuilt = true;
        if (mList == null) {
            // With nothing added, a zero-width list is created so that build still returns a
            // valid, empty sequence.
            mList = OffHeapArrayList.create(mMemoryPool, new SolutionSerializer(0));
        }
        OffHeapLists.sort(mList, new OrderByComparator(mOrdering, mMappings));
        wasBuilt = true;
        return UnsafeSolutionSequence.of(mList);
    }

    @Override
    public void close() throws OperatorException {
        if (!wasBuilt && mList != null) {
            mList.dispose();
        }
    }
}

/*
 * Collects solutions into an off-heap array list, which is created on the first add or at build
 * time. On build the list is sorted once by the order-by comparator and handed over as a solution
 * sequence. After a build, the sequence owns the list, so close releases it only if no build
 * happened.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.MemoryPool;
import com.selrobex.common.memory.OffHeapArrayList;
import com.selrobex.common.memory.OffHeapLists;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.CopyingSolutionSequenceBuilders;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.List;

public final class OffHeapOrderableSolutionSequenceBuilder implements CopyingSolutionSequenceBuilders.IterableSequenceBuilder {

	private final List<OrderBy> mOrdering;
	private final MappingDictionary mMappings;
	private OffHeapArrayList<Solution> mList;
	private boolean wasBuilt = false;
	private final MemoryPool mMemoryPool;
	private final FixedSizeSolutionSerializer mSerializer;

	public OffHeapOrderableSolutionSequenceBuilder(MappingDictionary theMappings, List<OrderBy> theOrdering,
			MemoryPool thePool, FixedSizeSolutionSerializer theSerializer) {
		mOrdering = theOrdering;
		mMemoryPool = thePool;
		mSerializer = theSerializer;
		mMappings = theMappings;
	}


	@Override
	public Iterator<Solution> iterator() {
		return mList.iterator();
	}

	@Override
	public long size() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public boolean add(Solution theSolution) throws OperatorException {
		if (mList == null) {
			mList = OffHeapArrayList.create(mMemoryPool, mSerializer);
		}
		return mList.add(theSolution);
	}

	@Override
	public SolutionSequence build() throws OperatorException {
		// A second build is rejected because the list has already been sorted and given to the
		// sequence.
		Preconditions.checkState(!wasBuilt, "Cannot build multiple times");
		// With no adds, build still creates an empty list, so the result is an empty sequence
		// rather than null.
		if (mList == null) {
			mList = OffHeapArrayList.create(mMemoryPool, mSerializer);
		}
		OffHeapLists.sort(mList, new OrderByComparator(mOrdering, mMappings));
		
		wasBuilt = true;
		return UnsafeSolutionSequence.of(mList);
	}

	@Override
	public void close() throws OperatorException {
		// the list is only created on the first add
		if (!wasBuilt && mList != null) {
			mList.dispose();
		}
	}
}

/*
 * Gathers index changes into external sorters, one per ternary order group, so they can be applied
 * to an IndexData in sorted order. The inherited mMap maps each ternary order to a list of
 * SortingData. Each createUpdaterInternal call appends one entry per group and returns a
 * ConcurrentIndexUpdater that feeds that batch's sorters. applyChanges waits for pending updates,
 * hands this writer to IndexData.update, then resets and keeps the commit's new data.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.base.Options;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.selrobex.drasator.index.impl.ConcurrentIndexUpdater;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * An {@link IndexWriter} implementation which writes to an {@link IndexData}.
 * 
 *
 */
public class SortingWriterDataMap extends BaseIndexWriterDataMap {

	private IndexData mData;

	public SortingWriterDataMap(IndexData theData, ValueMapper theDictionary) {
		super(theDictionary);
		this.mData = theData;

		// Only ternary orders get a list; createUpdaterInternal later looks up each group's
		// ternary order here, and a missing one would be a null list.
		for (IndexOrder aOrder : this.mData.getOrders()) {
			if (aOrder.isTernary()) {
				mMap.put(aOrder, Lists.newArrayList());
			}
		}
	}

	@Override
	protected IndexUpdater<Quad> createUpdaterInternal(boolean theAddition, boolean hasContext, Integer estimatedSize) {
		try {
			List<ExternalSorter<Quad>> aBuilders = Lists.newArrayList();
			// The estimated size is passed on so that each sorter can be sized for the batch.
			Options aOptions = Options.of(IndexUpdateOptions.ESTIMATED_SIZE, estimatedSize);

			for (IndexOrderDependency aGroup : mData.getIndexStrategy().getGroups()) {
				ExternalSorter<Quad> aSorter = mData.getIndexManager().createSorter(IndexOrderSpecs.BASE.getTernarySpec(aGroup.ternary()), aOptions);

				aBuilders.add(aSorter);
				mMap.get(aGroup.ternary()).add(new SortingData(aSorter, theAddition, hasContext));
			}

			// the disk loader that sorts here is cancelled as a whole, not between values
			return new ConcurrentIndexUpdater<>(aBuilders, new DummyCancellationPoint());
		} catch (IndexException e) {
			// IndexException is checked, so it is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void setContext() {
		for (List<IndexWriterData> aList : mMap.values()) {
			// Only the most recent batch in each list is marked; this needs at least one updater
			// created, otherwise get(-1) fails.
			SortingData aData = (SortingData) aList.get(aList.size() - 1);
			aData.setHasContext(true);
		}
	}

	@Override
	public IndexDataCommit applyChanges(IndexData theData, Metadata theMetadata) throws IndexException {
		waitForUpdates();
		mData = theData;

		// The writer passes itself so that the data can read the collected sorters; mData then
		// moves to the commit's result.
		IndexDataCommit aCommit = mData.update(this);
		mData = aCommit.getNewData();

		// Reset follows the update, once the collected entries have been read; the commit's base
		// stays the data passed in.
		reset();
		aCommit.setBaseData(theData);
		aCommit.setMetadataChanges(theMetadata);

		return aCommit;
	}

	@Override
	public IndexData getIndexData() {
		return mData;
	}

	@Override
	protected Metadata getOptions() {
		return mData.getOptions();
	}

	private static class SortingData implements IndexWriterData {

		private final ExternalSorter<Quad> mSorter;
		private final boolean isAddition;
		private boolean hasContext;

		SortingData(ExternalSorter<Quad> theSorter, boolean isAddition, boolean hasContext) {
			this.mSorter = theSorter;
			this.isAddition = isAddition;
			this.hasContext = hasContext;
		}

		@Override
		public Iterator<Quad> iterator() {
			try {
				// The sorter's IndexException is rethrown unchecked because iterator() cannot
				// declare it.
				return mSorter.sort();
			} catch (IndexException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public SkippingIterator<Quad> skippingIterator() {
			try {
                return mSorter.skippableSort();
            } catch (IndexException ie) {
			    throw new RuntimeException(ie);
            }
		}

        public void setHasContext(boolean theHasContext) {
			this.hasContext = theHasContext;
		}

		@Override
		public boolean hasContext() {
			return hasContext;
		}

		@Override
		public boolean isAddition() {
			return isAddition;
		}

		@Override
		public long size() {
			return mSorter.size();
		}

        @Override
        public void close() throws IndexException {
            mSorter.close();
        }
	}

}

package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.base.Options;
import com.selrobex.common.cache.SupportsCache;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamProcessor;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.selrobex.drasator.index.impl.ConcurrentIndexUpdater;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers a writer's pending changes as a list of sorted batches per ternary order. A change
 * between add and remove starts a new batch in each list.
 */
public class IndexWriterDataMapImpl implements IndexWriterDataMap {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexWriterDataMapImpl.class);

	private final IndexListenerList<Quad> mListeners = new IndexListenerList<Quad>();

	private final Map<IndexOrder, List<IndexWriterData>> mMap = Maps.newEnumMap(IndexOrder.class);

	private IndexData mData;

	private ValueMapper mDictionary;

	private IndexUpdater<Quad> mCurrent;

	private Boolean mAddition;

	private boolean mCleared = false;

	private long mTotalEstimatedSize = 0;

	private boolean mHasContext = false;

	private boolean mHugeUpdate = false;

	private RDFStreamProcessor mProcessor;

	public IndexWriterDataMapImpl(final IndexData theData, final ValueMapper theDictionary) {
		mData = theData;
		mDictionary = theDictionary;

		// Find the order names for our base indexes (the ternary orders)
		// and create an initial list for each
		for (IndexOrder aOrder : mData.getOrders()) {
			if (aOrder.isTernary()) {
				// Only ternary orders get a list, so getData returns null for any other order.
				mMap.put(aOrder, Lists.newArrayList());
			}
		}
	}

	@Override
	public IndexListenerList<Quad> getListeners() {
		return mListeners;
	}

	public void add(final StatementSource theSource) throws IndexException, IOException {
		update(theSource, true);
	}

	public void remove(final StatementSource theSource) throws IndexException, IOException {
		update(theSource, false);
	}

	public void update(final StatementSource theSource, final boolean theAddition) throws IndexException, IOException {
		List<RDFStream> streams = theSource.streams();

		// Clamps the estimate to the int range; for example, an estimate of 3,000,000,000 becomes
		// Integer.MAX_VALUE.
		int estimatedSize = Ints.saturatedCast(RDFStreams.estimatedCount(streams));
		final IndexUpdater<Quad> aAdder = createUpdater(theAddition, RDFStreams.hasContext(streams), estimatedSize);

		// The handler is bound to the updater from this call. A direction change in createUpdater
		// flushes and drops the processor, so the next call builds a new one here.
		if (mProcessor == null) {
			mProcessor = RDFStreamProcessor.create()
			                               .executor(DrasatorExecutor.get())
			                               .handler(new IndexUpdaterHandler.Factory(aAdder, mDictionary, estimatedSize))
			                               .monitorOutput(mData.getOptions().get(IndexOptions.PROGRESS_OUTPUT));
			mHugeUpdate = false;
			mTotalEstimatedSize = 0;
		}

		// The running estimate spans every update that shares one processor. Once it passes
		// 5,000,000 the cache is filled a single time.
		if (!mHugeUpdate) {
			mTotalEstimatedSize += estimatedSize;
			// if this is going to be a large update (5M is a good threshold)
			// then cache pressure will be high.  So increase our cache right now
			// before amy work gets done
			if (mTotalEstimatedSize > 5000000) {
				mHugeUpdate = true;
				if (mDictionary instanceof SupportsCache) {
					// Ingestion is paused while the dictionary cache fills and is resumed even if
					// filling fails.
					mProcessor.pause();
					try {
						((SupportsCache) mDictionary).fillUpCache();
					}
					finally {
						mProcessor.resume();
					}
				}
			}
		}

		mProcessor.add(streams);

		// The first stream in list order with a recorded error has that error rethrown as an
		// IndexException.
		for (RDFStream aStream : streams) {
			Throwable e = mProcessor.getException(aStream);
			if (e != null){
				throw new IndexException(e);
			}
		}
	}

	/**
	 * The processor is dropped only after process() succeeds. On failure it stays set and the
	 * error is wrapped in a RuntimeException.
	 */
	public void waitForUpdates() {
		if (mProcessor != null) {
			try {
				mProcessor.process();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			mProcessor = null;
		}
	}

	@Override
	public boolean isCleared() {
		return mCleared;
	}

	@Override
	public List<IndexWriterData> getData(final IndexOrder theOrder) {
		return mMap.get(theOrder);
	}

	public IndexUpdater<Quad> createUpdater(final boolean theAddition, final boolean hasContext, final Integer estimatedSize) {
		mHasContext |= hasContext;

		// For the same direction the current updater is reused. If the new source has context, the
		// newest batch in every list is marked as having it.
		if (mAddition != null && mAddition.booleanValue() == theAddition) {
			if (hasContext) {
				for (List<IndexWriterData> aList : mMap.values()) {
					// The cast holds because createUpdater is the only place that adds batches,
					// and it adds only SortingData.
					SortingData aData = (SortingData) aList.get(aList.size() - 1);
					aData.setHasContext(true);
				}
			}
			return mCurrent;
		}
		// If we already have an updater, there is probably going to be two
		// different updaters used, typically for create/merge.  So allow this updater
		// to flush before creating a new one.
		else if (mProcessor != null) {
			waitForUpdates();
			mProcessor = null;
		}

		try {
			mAddition = theAddition;
			List<ExternalSorter<Quad>> aBuilders = Lists.newArrayList();
			Options aOptions = Options.of(IndexUpdateOptions.ESTIMATED_SIZE, estimatedSize);

			// We only write to the base ternary indexes, so here we create the
			// correct ones.  The individual write sessions are backed by external sorters
			// in order to be able to contain all of the changes the indexes consume
			for (IndexOrderDependency aGroup : mData.getIndexStrategy().getGroups()) {
				// Each group's ternary order must be one of the orders given to the constructor;
				// otherwise mMap.get returns null.
				ExternalSorter<Quad> aSorter = mData.getIndexManager().createSorter(IndexOrderSpecs.BASE.getTernarySpec(aGroup.ternary()), aOptions);
				aBuilders.add(aSorter);
				mMap.get(aGroup.ternary()).add(new SortingData(aSorter, theAddition, hasContext));
			}

			mCurrent = new ConcurrentIndexUpdater<Quad>(aBuilders);
			return mCurrent;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Batches are closed on the shared executor after their lists are emptied, so reset does not
	 * wait for sorter cleanup. Close errors surface only inside that task.
	 */
	public void reset() {
		final CloseableCloser aCloser = CloseableCloser.create();
		for (List<IndexWriterData> aList : mMap.values()) {
			for (IndexWriterData aData : aList) {
				aCloser.register(aData);
			}
			aList.clear();
		}
		DrasatorExecutor.get().submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				aCloser.close();
				return null;
			}
		});
		mAddition = null;
		mCurrent = null;
		mCleared = false;
		mHasContext = false;
	}

	/**
	 * Clear the data and reset the writer for reuse
	 * <p/>
	 * As a result of the clear call, all data will be removed
	 * even when it has been added after calling clear
	 */
	public void clear() {
		waitForUpdates();
		reset();
		// Set after reset, because reset clears this flag.
		mCleared = true;
	}

	public IndexDataCommit applyChanges(IndexData theData) throws IndexException {
		waitForUpdates();

		// Both values are read before reset() empties the batch lists.
		long aUpdateSize = getTotalChanges();
		boolean isSingleUpdateType = !isCleared() && isSingleUpdateType();

		IndexData aNewData = theData;

		// Just take the base as normal.  All the updates
		// are applied as overlays/doubles to the current data.
		aNewData = aNewData.update(this);

		// Finally reset the data we are referencing
		mData = aNewData;

		// Finally reset the writer to its original state for future use
		reset();

		// Find the change in the size of the index, which is a lot more
		// efficient in certain cases.
		if (isSingleUpdateType) {
			// With a single batch of one kind, the size difference is the change count. For
			// example, 1,000 rows growing to 1,200 gives 200.
			aUpdateSize = Math.abs(aNewData.size() - theData.size());
		}

		return new IndexDataCommit(theData, aNewData, aUpdateSize);
	}

	private boolean isSingleUpdateType() {
		// Exactly one batch means every change went in one direction through one updater.
		return Iterables.get(mMap.values(), 0).size() == 1;
	}

	@Override
	public boolean hasContext() {
		return mHasContext;
	}

	@Override
	public long getNetChanges() {
		// A clear counts as removing every current row; for example, clearing 100 rows and adding
		// 30 gives -70. The SPO list must exist, or the loop fails on null.
		long aNetChanges = isCleared() ? -mData.size() : 0;
		for (IndexWriterData aData : getData(IndexOrder.SPO)) {
			if (aData.isAddition()) {
				aNetChanges += aData.size();
			}
			else {
				aNetChanges -= aData.size();
			}
		}
		return aNetChanges;
	}

	@Override
	public long getTotalChanges() {
		// For example, clearing 100 rows, adding 30 and removing 10 gives 140.
		long aTotalChanges = isCleared() ? mData.size() : 0;
		for (IndexWriterData aData : getData(IndexOrder.SPO)) {
			aTotalChanges += aData.size();
		}
		return aTotalChanges;
	}

	/**
	 * Iterator methods wrap IndexException in RuntimeException because the Iterator signatures
	 * cannot declare it.
	 */
	private static class SortingData implements IndexWriterData {
		private final ExternalSorter<Quad> mSorter;
		private final boolean isAddition;
		private boolean hasContext;

		SortingData(final ExternalSorter<Quad> theSorter, final boolean isAddition, final boolean hasContext) {
			mSorter = theSorter;
			this.isAddition = isAddition;
			this.hasContext = hasContext;
		}

		@Override
		public Iterator<Quad> iterator() {
			try {
				return mSorter.sort();
			} catch (IndexException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public SkippingIterator<Quad> skippingIterator() {
			try {
				return mSorter.skippableSort();
			} catch (IndexException e) {
				throw new RuntimeException(e);
			}
		}

		public void setHasContext(boolean hasContext) {
			this.hasContext = hasContext;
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

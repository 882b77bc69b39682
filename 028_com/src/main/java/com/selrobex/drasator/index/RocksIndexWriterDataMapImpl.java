package com.selrobex.drasator.index;

import com.selrobex.common.base.Options;
import com.selrobex.common.cache.SupportsCache;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamProcessor;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.selrobex.drasator.index.impl.ConcurrentIndexUpdater;
import com.selrobex.drasator.index.mvcc.MvccIndexData;
import com.selrobex.drasator.index.mvcc.MvccWriterDataMap;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects added or removed quads into external sorters, one per ternary order group. Consecutive
 * updates of the same kind share one updater. Switching between addition and removal drains
 * pending work and starts new sorters.
 */
public class RocksIndexWriterDataMapImpl extends MvccWriterDataMap implements IndexWriterDataMap {

	/**
	 * A logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(RocksIndexWriterDataMapImpl.class);

    /**
     * The data for this update
     */
	private IndexData mData;

    /**
     * Whether this update is in an addition or removal
     */
	private Boolean mAddition;

    /**
     * The dictionary for these indexes
     */
	private ValueMapper mDictionary;

    /**
     * A status on whether the updates have been cancelled
     */
	private final CancellationPoint mCancellationPoint;

    /**
     * A flag on whether this has been cleared
     */
	private boolean mCleared = false;

    /**
     * The current updater
     */
	private IndexUpdater<Quad> mCurrent;

    /**
     * The current estimated size of the updates relative
     * to the peak update size
     */
    private long mTotalEstimatedSize = 0;

    /**
     * Whether any of the updates have a context
     */
    private boolean mHasContext = false;

    /**
     * True if any updates have exceeded a large threshold
     */
    private boolean mHugeUpdate = false;

    /**
     * A multiplexed stream processor for update streams
     */
    private RDFStreamProcessor mProcessor;

    /**
     * This map's listeners
     */
    private final IndexListenerList<Quad> mListeners = new IndexListenerList<>();

	/**
	 * Keeps track of all of the data which has been written to
	 */
	private final Map<IndexOrder, List<IndexWriterData>> mMap = Maps.newEnumMap(IndexOrder.class);

    /**
     * Creates a new {@link RocksIndexWriterDataMapImpl}.
     *
     * @param theData the data for the update
     * @param theDictionary the dictionary for the indexes
     * @param theCancellationPoint cancellation status reporting
     */
	public RocksIndexWriterDataMapImpl(final MvccIndexData theData,
                                   final ValueMapper theDictionary,
								   final CancellationPoint theCancellationPoint) {
        super(theDictionary, theData, false);

		mData = theData;
		mDictionary = theDictionary;
    	mCancellationPoint = theCancellationPoint;

		// only ternary orders are tracked
		mData.getOrders()
             .stream()
             .filter(IndexOrder::isTernary)
             .forEach(aOrder -> {
                 // Every ternary order starts with an empty list and each updater creation appends
                 // to it, so getData returns null for non-ternary orders.
                 List<IndexWriterData> aList = mMap.put(aOrder, Lists.newArrayList());
             });
	}

    @Override
    public IndexListenerList<Quad> getListeners() {
        return mListeners;
    }

    @Override
	public void add(final StatementSource theSource) throws IndexException, IOException {
		update(theSource, true);
	}

	@Override
	public void remove(final StatementSource theSource) throws IndexException, IOException {
		update(theSource, false);
	}

    @Override
    public IndexDataCommit applyChanges(final IndexData theData, final Metadata theMetadata) throws IndexException {

        // Just in case any of the futures didn't get waited for
        waitForUpdates();

        mData = theData;

        IndexDataCommit aCommit = mData.update(this);

        mData = aCommit.getNewData();

        // Runs only after mData.update has read the sorters, because reset closes them.
        reset();

        // The base is the data passed in, not the commit's new data.
        aCommit.setBaseData(theData);

        aCommit.setMetadataChanges(theMetadata);

        return aCommit;
	}

	@Override
	public boolean isCancelled() {
		return mCancellationPoint.isCancelled();
	}

    @Override
    public void update(final StatementSource theSource, final boolean theAddition) throws IndexException, IOException {

        List<RDFStream> streams = theSource.streams();

        // Counts above Integer.MAX_VALUE saturate to Integer.MAX_VALUE rather than wrapping
        // negative.
        int estimatedSize = Ints.saturatedCast(RDFStreams.estimatedCount(streams));

        // This must come before the processor check. If the update kind changed, createUpdater
        // drains and drops the processor, so a new one is built below around the new updater.
        IndexUpdater<Quad> aAdder = createUpdater(theAddition,
                                                  RDFStreams.hasContext(streams),
                                                  estimatedSize);

        if (mProcessor == null) {
            mProcessor = RDFStreamProcessor.create()
                                           .executor(DrasatorExecutor.get())
                                           .handler(new IndexUpdaterHandler.Factory(aAdder, mDictionary, estimatedSize, mCancellationPoint))
                                           .monitorOutput(mData.getOptions().get(IndexOptions.PROGRESS_OUTPUT));
            // A new processor starts a fresh size tally.
            mHugeUpdate = false;
            mTotalEstimatedSize = 0;
        }

        // Once we cross a certain threshold, pre-populate the cache once.
        //
        // This is done before adding the data since we don't want these streams
        // to be estimated in the following check.
        if (!mHugeUpdate) {
            mTotalEstimatedSize += estimatedSize;

            // The cache is filled at most once per processor. With three 2,000,000-quad streams
            // the tally reaches 6,000,000 on the third and triggers. After that mHugeUpdate stops
            // further tallying.
            if (mTotalEstimatedSize > 5_000_000) {
                mHugeUpdate = true;

                if (mDictionary instanceof SupportsCache) {
                    // Processing is paused while the cache fills. It resumes in finally so a
                    // failed fill never leaves the processor paused.
                    mProcessor.pause();

                    try {
                        ((SupportsCache) mDictionary).fillUpCache();
                    } finally {
                        mProcessor.resume();
                    }
                }
            }
        }

        mProcessor.add(streams);

        // Only this call's streams are checked. The first recorded failure is wrapped in
        // IndexException.
        for (RDFStream aStream : streams) {
            Throwable e = mProcessor.getException(aStream);
            if (e != null) {
                throw new IndexException(e);
            }
        }
    }

    @Override
    public void waitForUpdates() {
        // Blocks until queued streams finish and rethrows any failure unchecked. The processor is
        // dropped so the next update builds a new one.
        if (mProcessor != null) {
            try {
                mProcessor.process();
            } catch (final Exception e) {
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

    @Override
    protected IndexUpdater<Quad> createUpdaterInternal(final boolean addition, final boolean hasContext, final Integer estSize) {
        return createUpdater(addition, hasContext, estSize);
    }

    @Override
    public IndexUpdater<Quad> createUpdater(final boolean theAddition, final boolean hasContext, final Integer estimatedSize) {
        // Sticky: once any update carries context this stays true until reset.
        mHasContext |= hasContext;

		// Same kind as the current batch, so the updater is reused. New context is flagged on the
		// latest SortingData of every order so readers of that batch see it.
		if (mAddition != null && mAddition == theAddition) {
            if (hasContext) {
                for (List<IndexWriterData> aList : mMap.values()) {
                    SortingData aData = (SortingData) aList.get(aList.size() - 1);
                    aData.setHasContext(true);
                }
            }

			return mCurrent;
		}

        //
        // We've received an update with a different expectation of addition or removal
        // so we need to flush our updates.
        //
        if (mProcessor != null) {
            waitForUpdates();
            mProcessor = null;
        }

		try {
			List<ExternalSorter<Quad>> aBuilders = Lists.newArrayList();

            // Make sure all the builders have the right estimated size
            Options aOptions = Options.of(IndexUpdateOptions.ESTIMATED_SIZE, estimatedSize);

            // Appending a SortingData per group keeps each order's list as the sequence of
            // addition and removal batches in the order they occurred.
            for (final IndexOrderDependency aGroup : mData.getIndexStrategy().getGroups()) {
                ExternalSorter<Quad> aSorter = mData.getIndexManager().createSorter(IndexOrderSpecs.BASE.getTernarySpec(aGroup.ternary()), aOptions);

                aBuilders.add(aSorter);

                mMap.get(aGroup.ternary()).add(new SortingData(aSorter, theAddition, hasContext));
            }

			mAddition = theAddition;
			mCurrent = new ConcurrentIndexUpdater<>(aBuilders, mCancellationPoint);

			return mCurrent;
		}
		catch (Exception e) {
			// Sorter creation failures are rethrown unchecked. mAddition and mCurrent still hold the
			// previous kind and updater.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reset the current state of the map
	 */
	@Override
	public void reset() {
		// Sorters are released before state is cleared. mCleared is cleared too, so clear() must
		// set it again afterwards.
		close();

		mAddition = null;

		mCurrent = null;

		mCleared = false;
		mHasContext = false;
	}

	/**
	 * Closes all of the instances held by this map, but does not reset the state of the map
	 */
	@Override
	public void close() {
		// Lists are emptied synchronously so getData sees no stale batches. The sorters themselves
		// close on the executor, so close returns before they are released. Errors there are only
		// logged: the first error, with the rest attached as suppressed.
		final List<IndexWriterData> aToClose = Lists.newArrayList();

        mMap.values().forEach(aList -> {
            aToClose.addAll(aList);
            aList.clear();
        });

		if (mProcessor != null) {
            // The processor is cancelled here but mProcessor is not set to null.
            mProcessor.cancel("Closing writer data map");
		}

        DrasatorExecutor.get().execute(() -> {
            IndexException aEx = null;

            for (IndexWriterData aData : aToClose) {
                try {
                    aData.close();
                }
                catch (IndexException e) {
                    if (aEx == null) {
                        aEx = e;
                    }
                    else {
                        aEx.addSuppressed(e);
                    }
                }
            }

            if (aEx != null) {
                LOGGER.error("There was an error closing one or more index data objects", aEx);
            }
        });
	}

    @Override
    public IndexData getIndexData() {
        return mData;
    }

    /**
	 * Signal that the underlying data has been cleared.
	 */
	@Override
	public void clear() {
        // Pending updates finish before reset. The flag is set last because reset clears it.
        waitForUpdates();
		reset();
		mCleared = true;
	}

	/**
	 * Returns true if the data being added has at least one named graph
	 *
	 * @return true if any of the updates have a context
	 */
	@Override
	public boolean hasContext() {
		return mHasContext;
	}

	/**
	 * One batch of quads of a single kind. Each iterator call sorts the batch, and IndexException
	 * is rethrown as RuntimeException.
	 */
	private static class SortingData implements IndexWriterData {

		private final ExternalSorter<Quad> mSorter;

		private final boolean isAddition;

		private boolean hasContext;

		SortingData(final ExternalSorter<Quad> theSorter,
					final boolean isAddition,
					final boolean hasContext) {
			mSorter = theSorter;
			this.isAddition = isAddition;
			this.hasContext = hasContext;
		}

		@Override
		public Iterator<Quad> iterator() {
			try {
				return mSorter.sort();
			}
			catch (IndexException e) {
				throw new RuntimeException(e);
			}
		}

        @Override
        public SkippingIterator<Quad> skippingIterator() {
            try {
                return mSorter.skippableSort();
            }
            catch (IndexException e) {
                throw new RuntimeException(e);
            }
        }

		public void setHasContext(final boolean hasContext) {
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

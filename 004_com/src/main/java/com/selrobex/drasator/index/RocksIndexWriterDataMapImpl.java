/*
 * Gathers statement additions and removals into externally sorted batches, one list per ternary
 * index order, and hands them to the index data in applyChanges. update feeds statements through
 * one shared RDFStreamProcessor into the current updater. createUpdater keeps that updater while
 * calls keep the same direction (add or remove). When the direction changes, it drains pending
 * work and opens new sorters, one per strategy group, appending a SortingData to that group's
 * ternary list. applyChanges waits for processing, calls IndexData.update with this map, then
 * resets. Closing hands the batches to the shared executor, so sorters are closed asynchronously.
 */
package com.selrobex.drasator.index;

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
import com.selrobex.drasator.index.mvcc.MvccIndexData;
import com.selrobex.drasator.index.mvcc.MvccWriterDataMap;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocksIndexWriterDataMapImpl extends MvccWriterDataMap implements IndexWriterDataMap {


    private static final Logger LOGGER = LoggerFactory.getLogger(RocksIndexWriterDataMapImpl.class);

    /**
     * One sorted batch for one ternary order. Its iterators run the sort on demand and wrap
     * IndexException in RuntimeException.
     */
    private static class SortingData implements IndexWriterData {

        private final ExternalSorter<Quad> mSorter;
        private final boolean isAddition;
        /**
         * Not final, because a later update in the same direction that carries context upgrades
         * the batch in place.
         */
        private boolean hasContext;

        SortingData(ExternalSorter<Quad> theSorter, boolean isAddition, boolean hasContext) {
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

    private IndexData mData;

    /**
     * Null means no updater is open; otherwise it is the direction of the current batch.
     */
    private Boolean mAddition;

    private ValueMapper mDictionary;

	private boolean mCleared = false;
     
    private IndexUpdater<Quad> mCurrent;

    private long mTotalEstimatedSize = 0;

    private boolean mHasContext = false;
    private boolean mHugeUpdate = false;
    
    private RDFStreamProcessor mProcessor;

	private final IndexListenerList<Quad> mListeners = new IndexListenerList<>();
	/**
	 * Holds only the ternary orders of the data given at construction. Within each list, batches
	 * are kept in creation order, and the last one is the batch being filled.
	 */
	private final Map<IndexOrder, List<IndexWriterData>> mMap = Maps.newEnumMap(IndexOrder.class);
	
    /**
     * By default no commit is cancelled; applyChanges with a supplier swaps it in temporarily.
     */
    private BooleanSupplier mCancelCommit = () -> false;

    public RocksIndexWriterDataMapImpl(final MvccIndexData theData, final ValueMapper theDictionary) {
        super(theDictionary, theData, false);

        mData = theData;

        mDictionary = theDictionary;
        // Only ternary orders get a list, so getData returns null for any other order.
        mData.getOrders().stream()
            .filter(IndexOrder::isTernary)
            .forEach(aOrder -> mMap.put(aOrder, Lists.newArrayList()));
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	public IndexListenerList<Quad> getListeners() {
		return mListeners;
	}



    @Override
    public void add(StatementSource theSource) throws IndexException, IOException {
        update(theSource, true);
    }

    @Override
    public void remove(final StatementSource theSource) throws IndexException, IOException {
        update(theSource, false);
    }



    @Override
    public IndexDataCommit applyChanges(IndexData theData, Metadata theMetadata) throws IndexException {

        waitForUpdates();

        // Set before update so the data being changed is the data just given.
        mData = theData;

        final IndexDataCommit aCommit = mData.update(this);

        // From here on the map refers to the post-commit data, so later sorters are created from
        // it.
        mData = aCommit.getNewData();

        // Batches are closed and the updater forgotten once update has returned.
        reset();

        // Set to the data passed in, so LockIndex.commit can detect whether the index changed
        // since this commit was built.
        aCommit.setBaseData(theData);

        aCommit.setMetadataChanges(theMetadata);

        return aCommit;
    }

    public IndexDataCommit applyChanges(IndexData theData, Metadata theMetadata, BooleanSupplier theCancel) throws IndexException {
        // The supplier is restored to never-cancel in finally, even if applying fails.
        mCancelCommit = theCancel;

        try {
            return applyChanges(theData, theMetadata);
        }
        finally {
            mCancelCommit = () -> false;
        }
    }

    @Override
    public boolean isCancelled() {
        return mCancelCommit.getAsBoolean();
    }

    @Override
    public void update(final StatementSource theSource, final boolean theAddition) throws IndexException, IOException {
        List<RDFStream> stream = theSource.streams();
        // The estimate is clamped to Integer.MAX_VALUE rather than overflowing.
        int estimatedSize = Ints.saturatedCast(RDFStreams.estimatedCount(stream));
        // On a direction change this call drains and discards the existing processor, so the check
        // below builds a fresh one bound to the new updater.
        IndexUpdater<Quad> aAdder = createUpdater(theAddition, RDFStreams.hasContext(stream), estimatedSize);

        // The handler is fixed to aAdder when the processor is created. Later calls in the same
        // direction still reach it because createUpdater returns the same mCurrent.
        if (mProcessor == null) {
            mProcessor = RDFStreamProcessor.create()
                                           .executor(DrasatorExecutor.get())
                                           .handler(new IndexUpdaterHandler.Factory(aAdder, mDictionary, estimatedSize))
                                           .monitorOutput((OutputStream) mData.getOptions().get(IndexOptions.PROGRESS_OUTPUT));
            mHugeUpdate = false;
            mTotalEstimatedSize = 0;
        }
        if (!mHugeUpdate) {
            mTotalEstimatedSize += estimatedSize;
            // The threshold is cumulative per processor. For example, three 2,000,000-statement
            // updates reach 6,000,000 on the third call, which sets the flag and fills the
            // dictionary cache once.
            if (mTotalEstimatedSize > 5_000_000 ) {
                mHugeUpdate = true;
                if (mDictionary instanceof SupportsCache) {
                    // Processing is paused while the cache fills and resumed in finally, even if
                    // filling fails.
                    mProcessor.pause();
                    try {
                        ((SupportsCache)mDictionary).fillUpCache();
                    } 
                    finally {
                        mProcessor.resume();
                    }
                }
            }
        }
        mProcessor.add(stream);

         // Each stream is checked after it is queued, and the first error found is thrown.
         for (final RDFStream aStream : stream) {
            final Throwable aError = mProcessor.getException(aStream);

            if (aError != null) {
                throw new IndexException(aError);
            }
        }
	}

    @Override
    public void waitForUpdates() {
        if (mProcessor != null) {
            try {
                // The processor is discarded only after process completes; an exception is
                // rethrown as RuntimeException and the processor is kept.
                mProcessor.process();
            }
            catch (Exception e) {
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
        // The context flag only accumulates until reset clears it.
        mHasContext |= hasContext;

        // Same direction as the open batch: reuse it, marking each order's latest batch as having
        // context when this input does.
        if (mAddition != null && mAddition.booleanValue() == theAddition) {
            if (hasContext) {
                for (List<IndexWriterData> aList : mMap.values()) {
                    SortingData aData = (SortingData) aList.get(aList.size() - 1);
                    aData.setHasContext(true);
                }
            }

            return mCurrent;
        }

        // Pending statements are finished into the previous batch before batches for the other
        // direction are opened, so adds and removes keep their order.
        if (mProcessor != null) {
            waitForUpdates();
            mProcessor = null;
        }
        try {
            List<ExternalSorter<Quad>> aBuilders = Lists.newArrayList();

            final Options aOptions = Options.of(IndexUpdateOptions.ESTIMATED_SIZE, estimatedSize);

            // Each group's ternary order must be one of the data's ternary orders, since otherwise
            // mMap.get returns null.
            for (final IndexOrderDependency aGroup : mData.getIndexStrategy().getGroups()) {
                final ExternalSorter<Quad> aSorter = mData.getIndexManager().createSorter(IndexOrderSpecs.BASE.getTernarySpec(aGroup.ternary()), aOptions);

                aBuilders.add(aSorter);
                mMap.get(aGroup.ternary()).add(new SortingData(aSorter, theAddition, hasContext));
            }

            mAddition = theAddition;
            // One updater fans every statement out to all the sorters just created.
            mCurrent = new ConcurrentIndexUpdater<>(aBuilders);
            return mCurrent;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void reset() {
        // Closing empties every batch list, and clearing the updater forces the next createUpdater
        // to open fresh sorters.
        close();

        mAddition = null;
        mCurrent = null;
        mCleared = false;
        mHasContext = false;
    }

    @Override
    public void close() {

        // Lists are emptied synchronously, but the batches are closed on the executor. Failures
        // are merged into the first exception as suppressed ones and logged, not thrown.
        final List<IndexWriterData> aToClose = Lists.newArrayList();

        mMap.values().forEach(aList -> {
            aToClose.addAll(aList);
            aList.clear();
        });

        if (mProcessor != null) {
            // Pending stream work is cancelled rather than processed.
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

	@Override
	public void clear() {
		waitForUpdates();
        reset();
		// Set after reset, because reset sets this flag back to false.
		mCleared = true;
	}

    @Override
    public boolean hasContext() {
        return mHasContext;
    }
}

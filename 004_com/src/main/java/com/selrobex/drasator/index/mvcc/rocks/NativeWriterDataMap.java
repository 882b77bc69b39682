/*
 * Builds updaters for writing quads into a native RocksDB database within the MVCC index layer.
 * Each createUpdaterInternal call registers a NativeData entry for the ternary order of every
 * index group and marks the index data cache dirty. It then returns a NativeSingleThreadedUpdater
 * configured with the expected size, the WAL setting and this map, which the updater uses for
 * listeners and to report removed or updated counts. close closes the shared writer options after
 * the superclass.
 */
package com.selrobex.drasator.index.mvcc.rocks;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrderDependency;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.selrobex.drasator.index.mvcc.MvccIndexWriterData;
import com.selrobex.drasator.index.mvcc.MvccWriterDataMap;
import com.selrobex.drasator.index.mvcc.NativeIndexData;
import com.selrobex.drasator.index.mvcc.NativeOrders;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeIndex;
import com.drasator.starrocks.index.NativeWriterOptions;

import java.io.IOException;
import java.util.Iterator;

/**
 * A {@link NativeWriterDataMap} is a specialized map of {@link com.selrobex.drasator.index.mvcc.MvccIndexWriterData} for writing into
 * native rocksdb instances. It maps from an index order to the appropriate updater, writer, or storage location.
 */
public class NativeWriterDataMap extends MvccWriterDataMap {

    private static final int MAX_MULTIPLEXED_WRITERS = 3;

    private final long mUpdateLimit;

    private final NativeWriterOptions baseOptions;

    public NativeWriterDataMap(ValueMapper theDictionary, NativeIndexData theData, long theUpdateLimit, NativeWriterOptions writerOptions) {
        // The base class receives the negation of isTrackUpdateCountInternally; when the writers
        // track counts themselves, the updater's finish reports them through setRemovedCount or
        // setUpdatedCount.
        super(theDictionary, theData, !writerOptions.isTrackUpdateCountInternally());
        // A value of zero or below leaves the estimated size uncapped.
        mUpdateLimit = theUpdateLimit;
        baseOptions = writerOptions;
    }

    @Override
    protected IndexUpdater<Quad> createUpdaterInternal(boolean addition, boolean hasContext, Integer estSize) {
        // Null or zero means unknown and becomes -1.
        long estimatedSize = estSize == null || estSize == 0 ? -1 : estSize;

        //respect limits
        if (mUpdateLimit > 0 && estimatedSize > mUpdateLimit) {
            estimatedSize = mUpdateLimit;
        }

        // The cast requires the index data given to the constructor to be a NativeIndexData.
        final NativeIndexData nativeData = (NativeIndexData) mIndexData;

        final NativeDatabase theDb = nativeData.getNativeDatabase();
        final Txn writingTxn = nativeData.getTxn();

        Iterator<IndexOrderDependency> iterator = mIndexData.getIndexStrategy().getGroups().iterator();
        while (iterator.hasNext()) {
            final IndexOrderDependency iod = iterator.next();
            final IndexOrder ternary = iod.ternary();

            // Each group's ternary order is mapped to its native order to pick the matching native
            // ternary index.
            final NativeData nd = new NativeData(theDb.ternaryIndex(NativeOrders.nativeTernaryOrder(ternary)),
                                                 writingTxn,
                                                 addition);

            // mMap must already hold a list for every ternary order of the strategy.
            mMap.get(ternary).add(nd);
        }


        // Marks the index data cache dirty before any write goes through the new updater.
        nativeData.dirtyCache();

        // The WAL option must be set, since a missing value would fail when unboxed.
        boolean aWalEnabled = (Boolean) mIndexData.getOptions()
                                                  .get(IndexOptions.WAL_ENABLED);

        NativeWriterOptions opts = baseOptions.expectedSize(estimatedSize)
                                              .setUseWal(aWalEnabled);

        // An addition gives an inserting updater; otherwise the updater deletes.
        final IndexUpdater<Quad> updater = new NativeSingleThreadedUpdater(writingTxn, theDb, opts, this, !addition);
        return updater;
    }

    @Override
    public void close() {
        super.close();
        try {
            // An IOException from closing the options is rethrown unchecked, because close
            // declares none.
            baseOptions.close();
        }
        catch (IOException theE) {
            throw new RuntimeException(theE);
        }
    }

    //TODO required, implement sorting, updating in a multi-threaded fashion, grouping by context, etc.
    private static class NativeData implements MvccIndexWriterData {

        /**
         * Native ternary index whose estimated size is reported by size().
         */
        private final NativeIndex<?> baseIndex;
        private final Txn writingTxn;
        private final boolean mAddition;
        private boolean mHasCtx;

        public NativeData(final NativeIndex<?> theBaseIndex, final Txn theWritingTxn, final boolean theAddition) {
            this.baseIndex = theBaseIndex;
            this.mAddition = theAddition;
            this.writingTxn = theWritingTxn;
        }

        @Override
        public void setHasContext(final boolean hasCtx) {
            mHasCtx = hasCtx;
        }

        @Override
        public void finish() throws IndexException {

        }

        @Override
        public boolean isAddition() {
            return mAddition;
        }

        @Override
        public boolean hasContext() {
            return mHasCtx;
        }

        @Override
        public Iterator<Quad> iterator() throws IndexException {
            return skippingIterator();
        }

        @Override
        public SkippingIterator<Quad> skippingIterator() {
            throw new UnsupportedOperationException("IMPLEMENT");
        }

        @Override
        public long size() {
            try {
                // An IOException from the estimate is wrapped in DrasatorException, because size
                // declares no checked exception.
                return baseIndex.estimatedSize();
            }
            catch (IOException theE) {
                throw new DrasatorException(theE);
            }
        }

        @Override
        public void close() throws IndexException {

        }
    }
}

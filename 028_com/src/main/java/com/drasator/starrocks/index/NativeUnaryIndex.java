package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.mvcc.api.Txn;

import java.io.IOException;

/**
 * A {@link NativeAggregateIndex} implementation where the elements are unary counts.
 */
public class NativeUnaryIndex extends NativeAggregateIndex implements NativeCountIndex<UnaryCount> {

    /**
     * This sort order is handed to each reader and decides how elements compare.
     */
    private final UnaryOrder mSortOrder;
    private final long mRocksDbAddress;
    private final NativeDatabase mNativeDatabase;

    NativeUnaryIndex(final long theNativeAddress, final UnaryOrder theSortOrder, final long theRocksDbAddress, final NativeDatabase theNativeDatabase) {
        super(theNativeAddress);
        mSortOrder = theSortOrder;
        mRocksDbAddress = theRocksDbAddress;
        mNativeDatabase = theNativeDatabase;
    }

    @Override
    public long count(final UnaryCount theUnaryCount, final Txn theTxn) {
        // Counts and lookups read as of the transaction's begin timestamp and are keyed on x and
        // context.
        return count(nativeAddress, theTxn.beginTimestamp(), theUnaryCount.getX(), theUnaryCount.getContext());
    }

    @Override
    public boolean contains(final UnaryCount theUnaryCount, final Txn theTxn) {
        return contains(nativeAddress, theTxn.beginTimestamp(), theUnaryCount.getX(), theUnaryCount.getContext());
    }

    @Override
    public NativeReader<UnaryCount> newReader(final UnaryCount start, final UnaryCount end, final Txn theTxn, final NativeReaderOptions nro,
                                              final CancelCheck check, final Runnable onClose) throws IOException {
        final long readerHandle;
        // Which bounds are null picks the native reader: neither gives the whole index, only an
        // end bound a head reader, only a start bound a tail reader, both a range reader.
        if (start == null) {
            readerHandle = end == null
                           ? newReaderInternal(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress())
                           : newHeadReader(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(), end.getX(), end.getContext());
        }
        else {
            readerHandle = end == null
                           ? newTailReader(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(), start.getX(), start.getContext())
                           : newReaderInternal(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(),
                                               start.getX(), start.getContext(), end.getX(), end.getContext());
        }
        return new DirectUnaryReader(readerHandle, mSortOrder, start, nro, check, onClose);
    }

    @Override
    public NativeSstUnaryIndexWriter newSstIndexWriter(final Txn theTxn, final String sstLocation, final long theSstChunkSize) throws IOException {
        return new NativeSstUnaryIndexWriter(sstLocation, nativeAddress, theTxn, mRocksDbAddress, mNativeDatabase, theSstChunkSize);
    }

    public UnaryOrder order() {
        return mSortOrder;
    }

    @Override
    public long size(final Txn theTxn) throws IOException {
        return size(nativeAddress, theTxn.beginTimestamp());
    }

    /**
     * The native index belongs to its database, which releases it.
     */
    @Override
    protected void disposeInternal() {
        // released with the database
    }

    private native boolean contains(long theNativeAddress, long theTimestamp, long theX, long theContext);

    private native long count(long theNativeAddress, long theTimestamp, long theX, long theContext);

    private native long newReaderInternal(long theNativeAddress, long theTimestamp, long theOptionsAddress) throws IOException;

    private native long newHeadReader(long theNativeAddress, long theTimestamp, long theOptionsAddress, long theEndX, long theEndContext) throws IOException;

    private native long newTailReader(long theNativeAddress, long theTimestamp, long theOptionsAddress, long theStartX, long theStartContext) throws IOException;

    private native long newReaderInternal(long theNativeAddress, long theTimestamp, long theOptionsAddress, long theStartX, long theStartContext, long theEndX, long theEndContext) throws IOException;

    private native long size(long theNativeAddress, long theTimestamp) throws IOException;
}

/*
 * Exposes a native binary-count index for lookups, range readers, size queries and SST writers,
 * each evaluated at a transaction's begin timestamp. newReader chooses one of four native reader
 * constructors according to which bounds are given. It then wraps the returned handle in a
 * DirectBinaryReader that shares this index's sort order and start bound. SST writers receive the
 * index address together with the database address and the NativeDatabase held here.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryCount;

import java.io.IOException;

/**
 * A {@link NativeAggregateIndex} implementation where the elements are binary counts.
 */
public class NativeBinaryIndex extends NativeAggregateIndex implements NativeCountIndex<BinaryCount> {

    /**
     * Order handed to every reader created here and returned by order().
     */
    private final BinaryOrder mSortOrder;
    private final long mRocksDbAddress;
    private final NativeDatabase mNativeDatabase;

    NativeBinaryIndex(final long theNativeAddress, BinaryOrder theSortOrder, final long theRocksDbAddress, final NativeDatabase theNativeDatabase) {
        super(theNativeAddress);
        mSortOrder = theSortOrder;
        mRocksDbAddress = theRocksDbAddress;
        mNativeDatabase = theNativeDatabase;
    }

    @Override
    public long count(BinaryCount theBinaryCount, final Txn theTxn) {
        return count(nativeAddress, theTxn.beginTimestamp(),
                theBinaryCount.getX(),
                theBinaryCount.getY(),
                theBinaryCount.getContext());
    }

    @Override
    public boolean contains(BinaryCount theBinaryCount, final Txn txn) {
        return contains(nativeAddress, txn.beginTimestamp(),
                theBinaryCount.getX(),
                theBinaryCount.getY(),
                theBinaryCount.getContext());
    }

    @Override
    public NativeReader<BinaryCount> newReader(BinaryCount start, BinaryCount end, Txn theTxn, final NativeReaderOptions nro,
                                               CancelCheck check, Runnable onClose) throws IOException {
        // Example: start null and end (5, 7, 1) gives a head reader bounded by end; start (2, 3,
        // 0) and end null gives a tail reader; with both null the reader covers the whole index at
        // the timestamp.
        long readerHandle;
        if (start == null) {
            if (end == null) {
                readerHandle = newReaderInternal(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress());
            } else {
                readerHandle = newHeadReader(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(), end.getX(),
                        end.getY(),
                        end.getContext());
            }
        } else {
            if (end == null) {
                readerHandle = newTailReader(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(), start.getX(), start.getY(), start.getContext());
            } else {
                // When both bounds are present, the overload taking six coordinates is used, with
                // start before end.
                readerHandle = newReaderInternal(nativeAddress, theTxn.beginTimestamp(),
                        nro.nativeAddress(),
                        start.getX(),
                        start.getY(),
                        start.getContext(),
                        end.getX(),
                        end.getY(),
                        end.getContext());
            }
        }

        // start is passed on so the reader's resetInternal can return to it; end is not given to
        // the Java reader.
        return new DirectBinaryReader(readerHandle, mSortOrder, start, nro, check, onClose);
    }

    @Override
    public NativeSstBinaryIndexWriter newSstIndexWriter(final Txn theTxn, final String sstLocation, final long theSstChunkSize) throws IOException {
        // The SST location and chunk size are passed through unchanged, alongside the index and
        // database addresses.
        return new NativeSstBinaryIndexWriter(sstLocation, nativeAddress, theTxn, mRocksDbAddress, mNativeDatabase, theSstChunkSize);
    }

    public BinaryOrder order() {
        return mSortOrder;
    }

    @Override
    public long size(Txn theTxn) throws IOException {
        // Size as seen at the transaction's begin timestamp; the native call may throw
        // IOException.
        return size(nativeAddress, theTxn.beginTimestamp());
    }

    /**
     * Empty: nothing is released at this level.
     */
    @Override
    protected void disposeInternal() {
    }

    private native boolean contains(long theNativeAddress, long theTimestamp, long theX, long theY, long theContext);

    private native long count(long theNativeAddress, long theTimestamp, long theX, long theY, long theContext);

    private native long newReaderInternal(long theNativeAddress, long theTimestamp, long theOptionsAddress) throws IOException;

    private native long newHeadReader(long theNativeAddress, long theTimestamp, long theOptionsAddress, long theEndX, long theEndY, long theEndContext) throws IOException;

    private native long newTailReader(long theNativeAddress, long theTimestamp, long theOptionsAddress, long theStartX, long theStartY, long theStartContext) throws IOException;

    private native long newReaderInternal(long theNativeAddress, long theTimestamp, long theOptionsAddress, long theStartX, long theStartY, long theStartContext, long theEndX, long theEndY, long theEndContext) throws IOException;

    private native long size(long theNativeAddress, long theTimestamp) throws IOException;

}

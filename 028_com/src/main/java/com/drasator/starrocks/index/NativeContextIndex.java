/*
 * Exposes a native context-count index for counts, membership tests, range readers, size queries
 * and SST writers. It is keyed by context alone and evaluated at a transaction's begin timestamp.
 * newReader picks a native reader constructor according to which bounds are non-null and wraps the
 * handle in a DirectContextReader. Unlike the binary index, it holds no sort order; the readers
 * order elements themselves.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.ContextCount;

import java.io.IOException;

/**
 * A {@link NativeAggregateIndex} implementation where the elements are context counts.
 */
public class NativeContextIndex extends NativeAggregateIndex implements NativeCountIndex<ContextCount> {

    /**
     * Database address, passed only to SST writers created by this index.
     */
    private final long mRocksDbAddress;
    private final NativeDatabase mNativeDatabase;

    NativeContextIndex(final long theNativeAddress, final long theRocksDbAddress, final NativeDatabase theNativeDatabase) {
        super(theNativeAddress);
        mRocksDbAddress = theRocksDbAddress;
        mNativeDatabase = theNativeDatabase;
    }

    @Override
    public long count(ContextCount theContextCount, final Txn theTxn) {
        // Only the context is sent; the count carried by the argument plays no part.
        return count(nativeAddress, theTxn.beginTimestamp(), theContextCount.getContext());
    }

    @Override
    public boolean contains(ContextCount theContextCount, final Txn txn) {
        return contains(nativeAddress, txn.beginTimestamp(), theContextCount.getContext());
    }

    @Override
    public NativeReader<ContextCount> newReader(ContextCount start, ContextCount end, Txn theTxn, final NativeReaderOptions nro, CancelCheck check, Runnable onClose) throws IOException {
        // Example: start null and end context 9 gives a head reader up to 9; start context 4 and
        // end null gives a tail reader from 4; with neither bound the reader covers the whole
        // index.
        long readerHandle;
        if (start == null) {
            if (end == null) {
                readerHandle = newReaderInternal(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress());
            } else {
                readerHandle = newHeadReader(nativeAddress, theTxn.beginTimestamp(),
                        nro.nativeAddress(),
                        end.getContext());
            }
        } else {
            if (end == null) {
                readerHandle = newTailReader(nativeAddress, theTxn.beginTimestamp(),
                        nro.nativeAddress(),
                        start.getContext());
            } else {
                // With both bounds, the two-context overload is used, with the start context
                // before the end context.
                readerHandle = newReaderInternal(nativeAddress, theTxn.beginTimestamp(),
                        nro.nativeAddress(),
                        start.getContext(),
                        end.getContext());
            }
        }

        // start goes to the reader so its resetInternal can reset to start's context; end is not
        // passed on.
        return new DirectContextReader(readerHandle,
                start,
                nro,
                check, onClose);
    }

    @Override
    public long size(Txn theTxn) throws IOException {
        // Size at the transaction's begin timestamp; the native call may throw IOException.
        return size(nativeAddress, theTxn.beginTimestamp());
    }

    @Override
    public NativeSstContextIndexWriter newSstIndexWriter(final Txn theTxn, final String sstLocation, final long theSstChunkSize) throws IOException {
        // The location and chunk size pass through unchanged, with the index and database
        // addresses.
        return new NativeSstContextIndexWriter(sstLocation, nativeAddress, theTxn, mRocksDbAddress, mNativeDatabase, theSstChunkSize);
    }

    @Override
    protected void disposeInternal() {
        // NOOP
    }

    private native boolean contains(long theNativeAddress, long theTimestamp, long theContext);

    private native long count(long theNativeAddress, long theTimestamp, long theContext);

    private native long newReaderInternal(long theNativeAddress, long theTimestamp, long theOptionsAddress) throws IOException;

    private native long newHeadReader(long theNativeAddress, long theTimestamp, long theOptionsAddress, long theEndContext) throws IOException;

    private native long newTailReader(long theNativeAddress, long theTimestamp, long theOptionsAddress, long theStartContext) throws IOException;

    private native long newReaderInternal(long theNativeAddress, long theTimestamp, long theOptionsAddress, long theStartContext, long theEndContext) throws IOException;

    private native long size(long theNativeAddress, long theTimestamp) throws IOException;
}

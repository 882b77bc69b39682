/*
 * Java handle for a native ternary index of quads. Each call passes the native address and, where
 * a transaction is given, its begin timestamp to a native method. newReader chooses one of four
 * native reader constructors by checking which range bounds are null, then wraps the returned
 * handle in a DirectTernaryReader. The SST location, RocksDB address and database are kept only to
 * build SST writers for bulk loading.
 */
package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.Quad;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;

public class NativeTernaryIndex extends ThreadSafeNativeObject implements NativeIndex<Quad> {

    private final TernaryOrder mOrder;
    private final String mSstLocation;
    private final long mRocksDbAddress;
    private final NativeDatabase mNativeDatabase;

    NativeTernaryIndex(TernaryOrder theOrder, long theNativeAddress, final String theSstLocation, long theRocksDbAddress, NativeDatabase theNativeDatabase) {
        super(theNativeAddress);
        mOrder = theOrder;
        this.mSstLocation = theSstLocation;
        this.mRocksDbAddress = theRocksDbAddress;
        this.mNativeDatabase = theNativeDatabase;
    }

    @Override
    public boolean contains(Quad q, Txn theTxn) {
        // The quad is split into its four components, checked as of the transaction's begin
        // timestamp.
        return contains(nativeAddress, theTxn.beginTimestamp(), q.getX(), q.getY(), q.getZ(), q.getContext());
    }


    private native boolean contains(long address, long theTxn, long x, long y, long z, long ctx);

    @Override
    public NativeReader<Quad> newReader(final Quad start, final Quad end, Txn theTxn, NativeReaderOptions nro) throws IOException {
        final long readerHandle;
        // A null start and a null end give a full scan.
        if (start == null) {
            if (end == null) {
                readerHandle = newReaderInternal(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress());
            }
            else {
                // Only an end bound gives a head reader limited by the end quad.
                readerHandle = newHeadReader(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(), end.getX(), end.getY(), end.getZ(), end.getContext());
            }
        }
        else if (end == null) {
            // Only a start bound gives a tail reader starting at the start quad.
            readerHandle = newTailReader(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(), start.getX(), start.getY(), start.getZ(), start.getContext());
        }
        else {
            // Both bounds give a range reader between start and end.
            readerHandle = newReaderInternal(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(), start.getX(), start.getY(), start.getZ(), start.getContext(), end.getX(), end.getY(), end.getZ(), end.getContext());
        }
        // The reader also gets the start quad and the index order along with the native handle.
        return new DirectTernaryReader(start, readerHandle, nro, mOrder);
    }

    public TernaryOrder order() {
        return mOrder;
    }

    private native long newReaderInternal(long address, long theTxn, long readerOptionsAddress) throws IOException;
    private native long newHeadReader(long address, long theTxn, long readerOptionsAddress, long endX, long endY, long endZ, long endContext) throws IOException;
    private native long newTailReader(long address, long theTxn, long readerOptionsAddress, long startX, long startY, long startZ, long startContext) throws IOException;
    private native long newReaderInternal(long address, long theTxn, long readerOptionsAddress, long startX, long startY, long startZ, long startContext, long endX, long endY, long endZ, long endContext) throws IOException;

    private native long estimateSize(long address) throws IOException;
    private native long size(long address, long theTxn) throws IOException;
    private native void compactInternal(long address, boolean wait);
    private native void flushInternal(long address);

    @Override
    public long estimatedSize() throws IOException {
        // Unlike size, this estimate takes no transaction, so no begin timestamp is passed.
        return estimateSize(nativeAddress);
    }

    @Override
    public long size(Txn theTxn) throws IOException {
        return size(nativeAddress,  theTxn.beginTimestamp());
    }

    @Override
    public void compact(boolean wait) {
        // The wait flag is passed to native code unchanged.
        compactInternal(nativeAddress, wait);
    }

    @Override
    public void flush() {
        flushInternal(nativeAddress);
    }

    @Override
    public NativeSstTernaryIndexWriter newSstIndexWriter(Txn theTxn, long theSstChunkSize) throws IOException {
        // Each writer shares this index's SST directory, RocksDB address and database;
        // theSstChunkSize sets how many elements go into one SST file before it is imported.
        return new NativeSstTernaryIndexWriter(mSstLocation, nativeAddress, theTxn, mRocksDbAddress, mNativeDatabase, theSstChunkSize);
    }

    @Override
    protected void disposeInternal() {

    }
}

/*
 * Exposes one ternary index held in native code as a NativeIndex of quads. Read-side calls pass
 * the transaction's begin timestamp to native code along with the quad components. Reader creation
 * picks one of four native constructors depending on which bounds are given, and each handle is
 * wrapped in a DirectTernaryReader that carries this index's order. The class also builds SST
 * writers, dump readers, sample readers and lineage diagnostics, and runs flush, compaction and
 * direct vacuum in native code.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.SampleMode;
import com.drasator.starrocks.NativeProgressListener;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;

public class NativeTernaryIndex extends ThreadSafeNativeObject implements NativeIndex<Quad> {

    private final TernaryOrder mOrder;

    /**
     * The native database handle, used here only to build SST writers.
     */
    private final long mRocksDbAddress;

    private final NativeDatabase mNativeDatabase;

    NativeTernaryIndex(TernaryOrder theOrder, long theNativeAddress, long theRocksDbAddress, NativeDatabase theNativeDatabase) {
        super(theNativeAddress);
        mOrder = theOrder;
        mRocksDbAddress = theRocksDbAddress;
        mNativeDatabase = theNativeDatabase;
    }

    @Override
    public boolean contains(Quad q, Txn txn) {
        return contains(nativeAddress, txn.beginTimestamp(), q.getX(), q.getY(), q.getZ(), q.getContext());
    }

    @Override
    public NativeReader<Quad> newReader(Quad start, Quad end, Txn theTxn, NativeReaderOptions nro, CancelCheck check, Runnable onClose) throws IOException {
        long readerHandle;

        // Null bounds mean open ends: neither bound gives a full scan, only end a head reader,
        // only start a tail reader, and both a range reader.
        if (start == null) {
            if (end == null) {
                readerHandle = newReaderInternal(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress());
            } else {
                readerHandle = newHeadReader(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(),
                        end.getX(), end.getY(), end.getZ(), end.getContext());
            }
        } else {
            if (end == null) {
                readerHandle = newTailReader(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(),
                        start.getX(), start.getY(), start.getZ(), start.getContext());
            } else {
                readerHandle = newRangeReader(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(),
                        start.getX(), start.getY(), start.getZ(), start.getContext(),
                        end.getX(), end.getY(), end.getZ(), end.getContext());
            }
        }
        // start goes to the reader too, and is null for full and head readers.
        return new DirectTernaryReader(start, readerHandle, nro, mOrder, check, onClose);
    }

    public NativeReader<Quad> newSampleReader(Quad start, Quad end, Txn theTxn, SampleMode mode, long maxSamples, long totalEstimate, double pIncludeSSTFile, NativeReaderOptions nro, CancelCheck check) throws IOException {
        // Unlike newReader, open bounds are replaced by explicit quads before the native call, so
        // the sampler always gets a closed range, and the substituted start is also what
        // DirectTernaryReader receives.
        if (start == null) {
            start = Quads.create(0L, 0L, 0L, -2L);
        }
        if (end == null) {
            // Long.MAX_VALUE in every component is the upper end when none is given.
            end = Quads.create(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
        }
        // The mode is sent as its enum ordinal, so native code depends on the declaration order of
        // SampleMode.
        int modeVal = mode.ordinal();
        long handle = newSampleReader(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(),
                start.getX(), start.getY(), start.getZ(), start.getContext(),
                end.getX(), end.getY(), end.getZ(), end.getContext(),
                modeVal, maxSamples, totalEstimate, pIncludeSSTFile);
        // Sample readers get no close hook.
        return new DirectTernaryReader(start, handle, nro, mOrder, check, CancelCheck.DO_NOT_CLOSE);
    }

    public TernaryOrder order() {
        return mOrder;
    }

    @Override
    public long estimatedSize() throws IOException {
        return estimateSize(nativeAddress);
    }

    @Override
    public long size(Txn theTxn) throws IOException {
        return size(nativeAddress, theTxn.beginTimestamp());
    }

    @Override
    public void compact(NativeProgressListener listener) {
        compactInternal(nativeAddress, listener);
    }

    @Override
    public void flush() {
        flushInternal(nativeAddress);
    }

    @Override
    public NativeSstTernaryIndexWriter newSstIndexWriter(Txn theTxn, String tmpSSTDir, long theSstChunkSize) throws IOException {
        // This forwards to the five-argument form, the reverse of the interface default; both are
        // overridden, so the two do not call each other in a loop.
        return newSstIndexWriter(theTxn, tmpSSTDir, theSstChunkSize, false, false);
    }

    @Override
    public NativeSstTernaryIndexWriter newSstIndexWriter(Txn theTxn, String tmpSSTDir, long theSstChunkSize, boolean isTransactional, boolean isDelete) throws IOException {
        // Unlike the interface default, transactional writing is accepted and both flags reach the
        // writer.
        return new NativeSstTernaryIndexWriter(tmpSSTDir, nativeAddress, theTxn, mRocksDbAddress, mNativeDatabase, theSstChunkSize, isTransactional, isDelete);
    }

    @Override
    protected void disposeInternal() {
    }

    public NativeTernaryIndexDumpReader databaseDump(NativeReaderOptions nro) throws IOException {
        long dumpAddr = newDumpInternal(nativeAddress, nro.nativeAddress());
        // Dump readers are created without bounds.
        return new NativeTernaryIndexDumpReader(null, null, dumpAddr, nro, mOrder);
    }

    public TernaryLineageDiagnostics diagnostics(Txn theMat, int sampleSize) throws IOException {
        return TernaryLineageDiagnostics.compute(theMat, this, sampleSize);
    }

    /**
     * Both option objects are disposed in the finally, even when the native call throws, so this
     * method takes ownership of them and callers must not reuse them.
     */
    public void directVacuum(NativeReaderOptions nro, NativeWriterOptions nwo) throws IOException {
        try {
            directVacuumInternal(this.nativeAddress, nro.nativeAddress(), nwo.nativeAddress());
        } finally {
            nro.dispose();
            nwo.dispose();
        }
    }

    private native boolean contains(long address, long timestamp, long x, long y, long z, long context);

    private native long newReaderInternal(long address, long timestamp, long readerOptions) throws IOException;

    private native long newHeadReader(long address, long timestamp, long readerOptions, long endX, long endY, long endZ, long endContext) throws IOException;

    private native long newTailReader(long address, long timestamp, long readerOptions, long startX, long startY, long startZ, long startContext) throws IOException;

    private native long newRangeReader(long address, long timestamp, long readerOptions, long startX, long startY, long startZ, long startContext, long endX, long endY, long endZ, long endContext) throws IOException;

    private native long newSampleReader(long address, long timestamp, long readerOptions, long startX, long startY, long startZ, long startContext, long endX, long endY, long endZ, long endContext, int mode, long maxSamples, long totalEstimate, double pIncludeSSTFile) throws IOException;

    private native long estimateSize(long address) throws IOException;

    private native long size(long address, long timestamp) throws IOException;

    private native void compactInternal(long address, NativeProgressListener listener);

    private native void flushInternal(long address);

    private native void directVacuumInternal(long address, long readerOptions, long writerOptions);

    private native long newDumpInternal(long address, long readerOptions) throws IOException;
}

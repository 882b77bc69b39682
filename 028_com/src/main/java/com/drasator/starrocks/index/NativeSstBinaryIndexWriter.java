package com.drasator.starrocks.index;

import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.mvcc.api.Txn;

import java.io.IOException;

/**
 * Writes binary counts into SST files for a binary index, 32 bytes per element: its x, y, context and count.
 */
public class NativeSstBinaryIndexWriter extends BaseSstIndexWriter<BinaryCount> {

    public NativeSstBinaryIndexWriter(String theSstDirectory, long theIndexNativeAddress, Txn theTxn, long theRocksDbAddress, NativeDatabase theNativeDatabase, long theSstChunkSize) throws IOException {
        super(theSstDirectory, theIndexNativeAddress, 32, theTxn, theRocksDbAddress, theNativeDatabase, theSstChunkSize);
    }

    @Override
    protected String prefix() {
        return "b_";
    }

    @Override
    protected long getCfHandler(long theNativeIndexAddress) {
        return getBinaryIndexCfHandler(theNativeIndexAddress);
    }

    @Override
    protected void write(BinaryCount theValue) {
        // The order must match the record the native flush expects.
        this.putLong(theValue.getX());
        this.putLong(theValue.getY());
        this.putLong(theValue.getContext());
        this.putLong(theValue.getCount());
    }

    @Override
    protected void flushBuffer(SSTMemoryBuffer theMemoryBuffer, long theSstFileWriterHandle, long theTxId, int theCount) {
        theMemoryBuffer.flushBinary(theSstFileWriterHandle, theTxId, theCount, this.mIndexNativeAddress);
    }

    private native long getBinaryIndexCfHandler(long theNativeIndexAddress);
}

package com.drasator.starrocks.index;

import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.mvcc.api.Txn;

import java.io.IOException;

/**
 * Writes unary counts into SST files for a unary index, 24 bytes per element: its x, context and count.
 */
public class NativeSstUnaryIndexWriter extends BaseSstIndexWriter<UnaryCount> {

    public NativeSstUnaryIndexWriter(String theSstDirectory, long theIndexNativeAddress, Txn theTxn, long theRocksDbAddress, NativeDatabase theNativeDatabase, long theSstChunkSize) throws IOException {
        super(theSstDirectory, theIndexNativeAddress, 24, theTxn, theRocksDbAddress, theNativeDatabase, theSstChunkSize);
    }

    @Override
    protected String prefix() {
        return "u_";
    }

    @Override
    protected long getCfHandler(long theNativeIndexAddress) {
        return getUnaryIndexCfHandler(theNativeIndexAddress);
    }

    @Override
    protected void write(UnaryCount theValue) {
        // The order must match the record the native flush expects.
        this.putLong(theValue.getX());
        this.putLong(theValue.getContext());
        this.putLong(theValue.getCount());
    }

    @Override
    protected void flushBuffer(SSTMemoryBuffer theMemoryBuffer, long theSstFileWriterHandle, long theTxId, int theCount) {
        theMemoryBuffer.flushUnary(theSstFileWriterHandle, theTxId, theCount, this.mIndexNativeAddress);
    }

    private native long getUnaryIndexCfHandler(long theNativeIndexAddress);
}

package com.drasator.starrocks.index;

import com.selrobex.drasator.index.ContextCount;
import com.selrobex.mvcc.api.Txn;

import java.io.IOException;

/**
 * Writes context counts into SST files for a context index, 16 bytes per element: its context and count.
 */
public class NativeSstContextIndexWriter extends BaseSstIndexWriter<ContextCount> {

    public NativeSstContextIndexWriter(String theSstDirectory, long theIndexNativeAddress, Txn theTxn, long theRocksDbAddress, NativeDatabase theNativeDatabase, long theSstChunkSize) throws IOException {
        super(theSstDirectory, theIndexNativeAddress, 16, theTxn, theRocksDbAddress, theNativeDatabase, theSstChunkSize);
    }

    @Override
    protected String prefix() {
        return "c_";
    }

    @Override
    protected long getCfHandler(long theNativeIndexAddress) {
        return getContextIndexCfHandler(theNativeIndexAddress);
    }

    @Override
    protected void write(ContextCount theValue) {
        // The order must match the record the native flush expects.
        this.putLong(theValue.getContext());
        this.putLong(theValue.getCount());
    }

    @Override
    protected void flushBuffer(SSTMemoryBuffer theMemoryBuffer, long theSstFileWriterHandle, long theTxId, int theCount) {
        theMemoryBuffer.flushContext(theSstFileWriterHandle, theTxId, theCount, this.mIndexNativeAddress);
    }

    private native long getContextIndexCfHandler(long theNativeIndexAddress);
}

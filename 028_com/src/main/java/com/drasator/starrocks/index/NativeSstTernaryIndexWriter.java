/*
 * Writes quads to SST files for the ternary index through BaseSstIndexWriter, configured with a
 * fixed 32-byte entry. The subclass supplies the file prefix, the column-family handle lookup, the
 * encoding of each quad as four longs, and the native flush, to which it passes the transactional
 * and delete flags given at construction.
 */
package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.Quad;

import java.io.IOException;

public class NativeSstTernaryIndexWriter extends BaseSstIndexWriter<Quad> {
    private final boolean mIsTransactional;
    private final boolean mIsDelete;

    public NativeSstTernaryIndexWriter(String theSstDirectory, long theIndexNativeAddress, Txn theTxn, long theRocksDbAddress, NativeDatabase theNativeDatabase, long theSstChunkSize, boolean isTransactional, boolean isDelete) throws IOException {
        // 32 bytes per entry: x, y, z and context as four longs, in the order write emits them.
        super(
                theSstDirectory,
                theIndexNativeAddress,
                32,
                theTxn,
                theRocksDbAddress,
                theNativeDatabase,
                theSstChunkSize);
        mIsTransactional = isTransactional;
        mIsDelete = isDelete;
    }

    @Override
    protected String prefix() {
        return "t_";
    }

    @Override
    protected long getCfHandler(long theNativeIndexAddress) {
        return getTernaryIndexCfHandler(theNativeIndexAddress);
    }

    @Override
    protected void write(Quad theValue) {
        this.putLong(theValue.getX());
        this.putLong(theValue.getY());
        this.putLong(theValue.getZ());
        this.putLong(theValue.getContext());
    }

    @Override
    protected void flushBuffer(SSTMemoryBuffer theMemoryBuffer, long theSstFileWriterHandle, long theTxId, int theCount) {
        // The two flags reach native code only here, at each buffer flush.
        theMemoryBuffer.flushTernary(theSstFileWriterHandle, theTxId, theCount, this.mIndexNativeAddress, this.mIsTransactional, this.mIsDelete);
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    private native long getTernaryIndexCfHandler(long theNativeIndexAddress);
}

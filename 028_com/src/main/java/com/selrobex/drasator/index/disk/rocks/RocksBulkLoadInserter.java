/*
 * Index updater that bulk loads by writing every value into SST files through a native index
 * writer and importing those files at finish.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaterBase;
import com.drasator.starrocks.index.NativeIndex;
import com.drasator.starrocks.index.SstIndexWriter;

import java.io.IOException;

public final class RocksBulkLoadInserter<T> extends IndexUpdaterBase<T> {

    private final SstIndexWriter<T> mIndexWriter;

    /**
     * One writer is created per inserter, for the given transaction, temp directory and chunk
     * size.
     */
    public RocksBulkLoadInserter(NativeIndex<T> mNativeIndex, Txn theTxn, String theTmpSstDir, long theSstChunkSize) throws IOException {
        mIndexWriter = mNativeIndex.newSstIndexWriter(theTxn, theTmpSstDir, theSstChunkSize);
    }

    @Override
    public IndexUpdater.Result value(T theValue, IndexUpdateFunction<T> theUpdateFunction) {
        // The update function is ignored; every value is appended and reported as ADDED.
        mIndexWriter.add(theValue);
        if (mListener != null) {
            mListener.added(theValue);
        }

        return IndexUpdater.Result.ADDED;
    }

    @Override
    public void flush() {
        mIndexWriter.flush();
    }

    @Override
    public void finish() {
        // The writer is finished before its files are imported and disposed after the import, and
        // the listener is told last.
        mIndexWriter.finish();

        mIndexWriter.importFiles();

        mIndexWriter.dispose();

        if (mListener != null) {
            mListener.finish();
        }
    }
}

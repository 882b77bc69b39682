/*
 * Declares the contract of a native-backed index over elements of type T: membership checks and
 * readers bound to a transaction, SST writers, size figures, and flush and compact maintenance.
 * The newReader overloads form a chain that fills in defaults step by step and ends in the
 * six-argument abstract form, so an implementation only has to provide that one.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.drasator.starrocks.NativeProgressListener;

import java.io.IOException;

public interface NativeIndex<T> extends Disposable {

    /**
     * The cache flag used by the overloads that take no explicit cache setting.
     */
    boolean CACHE_BY_DEFAULT = true;

    boolean contains(T element, Txn theTxn);

    /**
     * Null for both bounds requests a reader over the whole index.
     */
    default NativeReader<T> newReader(Txn theTxn, CancelCheck check) throws IOException {
        return newReader(null, null, theTxn, CACHE_BY_DEFAULT, check);
    }

    default NativeReader<T> newReader(T start, T end, Txn theTxn, CancelCheck check) throws IOException {
        return newReader(start, end, theTxn, CACHE_BY_DEFAULT, check);
    }

    default NativeReader<T> newReader(T start, T end, Txn theTxn, boolean theCache, CancelCheck check) throws IOException {
        return newReader(start, end, theTxn, new NativeReaderOptions().setUseCache(theCache), check);
    }

    default NativeReader<T> newReader(T start, T end, Txn theTxn, NativeReaderOptions nro, CancelCheck check) throws IOException {
        // Without an explicit close hook, CancelCheck.DO_NOT_CLOSE is passed as the onClose
        // runnable.
        return newReader(start, end, theTxn, nro, check, CancelCheck.DO_NOT_CLOSE);
    }

    NativeReader<T> newReader(T start, T end, Txn theTxn, NativeReaderOptions nro, CancelCheck check, Runnable onClose) throws IOException;

    SstIndexWriter<T> newSstIndexWriter(Txn theTxn, String tmpSSTDir, long theSstChunkSize) throws IOException;

    /**
     * The default rejects transactional writing with an IOException and drops isDelete;
     * NativeTernaryIndex overrides it to forward both flags.
     */
    default SstIndexWriter<T> newSstIndexWriter(Txn theTxn, String tmpSSTDir, long theSstChunkSize, boolean isTransactional, boolean isDelete) throws IOException {
        if (isTransactional) {
            throw new IOException("Transactional SST writing is not supported");
        }
        return newSstIndexWriter(theTxn, tmpSSTDir, theSstChunkSize);
    }

    /**
     * Unlike size, this takes no transaction.
     */
    long estimatedSize() throws IOException;

    long size(Txn theTxn) throws IOException;

    void compact(NativeProgressListener listener);

    void flush();
}

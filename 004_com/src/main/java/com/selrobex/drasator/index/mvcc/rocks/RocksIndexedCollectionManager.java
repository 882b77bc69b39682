/*
 * Hands out storage for index code. Each createCollection builds a new RocksIndexCollection bound
 * to one database name, transaction, transaction store, storage kernel and metadata. Each
 * createSorter builds a disk-backed external sorter on a temporary page manager. flush and close
 * forward to the shared PageManager, so close should come after the collections made here are
 * done.
 */
package com.selrobex.drasator.index.mvcc.rocks;

import com.selrobex.common.base.Options;
import com.selrobex.common.io.PageManager;
import com.selrobex.mvcc.api.TransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexedCollection;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.IndexedCollectionSpec;
import com.selrobex.drasator.index.disk.btree.impl.DiskExternalSorter;
import com.selrobex.drasator.index.disk.rocks.RocksIndexCollection;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.Flushable;
import java.io.IOException;

public final class RocksIndexedCollectionManager implements Flushable, IndexedCollectionManager {

    private final Txn mTxn;

    private final String mDbName;

    private final Metadata mOptions;

    private final PageManager mPages;

    private final TransactionStore mTxnStore;

    private final NativeStorageKernel mStorageKernel;


    public RocksIndexedCollectionManager(PageManager thePages,
                                         String theDbName,
                                         Txn theTxn,
                                         TransactionStore theTxnStore,
                                         NativeStorageKernel theStorageKernel, Metadata theOptions) {
        mTxn = theTxn;
        mPages = thePages;
        mDbName = theDbName;
        mOptions = theOptions;
        mTxnStore = theTxnStore;
        mStorageKernel = theStorageKernel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> ExternalSorter<T> createSorter(final IndexedCollectionSpec<T> theType, final Options theOptions) throws IndexException {
        try {
            // Each sorter gets its own temporary page manager plus the spec's compressor and
            // comparator; an IOException while creating it becomes an IndexException.
            return new DiskExternalSorter<>(mPages.createTempManager(), theOptions, theType.getCompressor(), theType.getComparator());
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // Closes the page manager shared with every collection this manager created.
        mPages.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        // Flushes the same shared page manager that the collections write through.
        mPages.flush();
    }

    @Override
    public <T> IndexedCollection<T> createCollection(IndexedCollectionSpec<T> theType, boolean isEmpty) throws IndexException {
        // Every call builds a new collection over the same database name and transaction; only the
        // spec varies.
        return new RocksIndexCollection<T>(mPages,
                                           mDbName,
                                           mTxn,
                                           mTxnStore,
                                           theType,
                                           mStorageKernel,
                                           mOptions);
    }
}

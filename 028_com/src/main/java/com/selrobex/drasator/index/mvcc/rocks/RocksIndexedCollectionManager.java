/*
 * Creates indexed collections and external sorters that share one page manager, transaction,
 * transaction store, native storage kernel, metadata object and cancellation point. Each
 * createCollection call builds a new RocksIndexCollection from these shared resources.
 * createSorter builds a disk-backed sorter on a fresh temporary page manager, using the spec's
 * compressor and comparator. flush() and close() act only on the page manager.
 */
package com.selrobex.drasator.index.mvcc.rocks;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationPoint;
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

/**
 * A rocks manager for index collections on top of a given {@link Txn} transaction.
 * <p>
 * Mutating operations will use the given transaction.
 */
public final class RocksIndexedCollectionManager implements Flushable, IndexedCollectionManager {
   private final PageManager mPages;
   private final Txn mTxn;
   private final String mDbName;
   private final TransactionStore mTxnStore;
   private final NativeStorageKernel mStorageKernel;
   private final Metadata mOptions;
   private final CancellationPoint mCancellationPoint;

   public RocksIndexedCollectionManager(final PageManager thePages,
                                        final String theDbName,
                                        final Txn theTxn,
                                        final TransactionStore theTxnStore,
                                        final NativeStorageKernel theStorageKernel,
                                        final Metadata theOptions,
                                        final CancellationPoint theCancellationPoint) {
      mTxn = theTxn;
      mPages = thePages;
      mDbName = theDbName;
      mOptions = theOptions;
      mTxnStore = theTxnStore;
      mStorageKernel = theStorageKernel;
      mCancellationPoint = theCancellationPoint;
   }

   @Override
   public <T> ExternalSorter<T> createSorter(final IndexedCollectionSpec<T> theType, final Options theOptions)
         throws IndexException {
      try {
         // A new temporary manager is requested for each sorter, and an IOException while creating
         // it is rethrown as IndexException.
         return new DiskExternalSorter<T>(mPages.createTempManager(),
                                          theOptions,
                                          theType.getCompressor(),
                                          theType.getComparator());
      } catch (IOException e) {
         throw new IndexException(e);
      }
   }

   @Override
   public void close() throws IOException {
      // Only the page manager is closed here; the transaction, store and kernel passed in are not
      // touched.
      mPages.close();
   }

   @Override
   public void flush() throws IOException {
      mPages.flush();
   }

   @Override
   public <T> IndexedCollection<T> createCollection(IndexedCollectionSpec<T> theType, boolean isEmpty) {
      // All collections from one manager share the same transaction, so their mutations go through
      // mTxn.
      return new RocksIndexCollection<T>(mPages,
                                         mDbName,
                                         mTxn,
                                         mTxnStore,
                                         theType,
                                         mStorageKernel,
                                         mOptions,
                                         mCancellationPoint);
   }
}

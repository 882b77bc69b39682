/*
 * Presents one native index inside a named database as an indexed collection, read and written
 * under a single transaction. The constructor looks up the database and picks the native index
 * whose arity matches the spec's ordering; every later read (contains, size, iterators) goes to
 * that index under the same transaction. Writes go through a bulk-load inserter that builds SST
 * chunks in the kernel's temporary location, and the disk external sorter uses the same comparator
 * as the collection. Closing or disposing the collection disposes the native index, and it must
 * not be used after that.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.io.PageManager;
import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.TransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.AbstractIndexedCollection;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexedCollection;
import com.selrobex.drasator.index.IndexedCollectionSpec;
import com.selrobex.drasator.index.disk.btree.impl.DiskExternalSorter;
import com.selrobex.drasator.index.mvcc.NativeOrders;
import com.selrobex.drasator.index.mvcc.NativeSkippingIterator;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.BinaryOrder;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeIndex;
import com.drasator.starrocks.index.TernaryOrder;
import com.drasator.starrocks.index.UnaryOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The transaction, database name and spec are kept so that copy() can rebuild an equivalent
 * collection from scratch.
 */
public final class RocksIndexCollection<T> extends AbstractIndexedCollection<T> implements Disposable {
    private final Txn mTxn;
    private final String mDbName;
    private final Metadata mOptions;
    private final PageManager mPageManager;
    private final NativeIndex<T> mNativeIndex;
    private final TransactionStore mTxnStore;
    private final NativeStorageKernel mStorageKernel;
    private final CancellationPoint mCancellationPoint;
    private final IndexedCollectionSpec<T> mCollectionSpec;

    @SuppressWarnings("unchecked")
    public RocksIndexCollection(PageManager thePageManager,
                                String theDbName,
                                Txn theTxn,
                                TransactionStore theTxnStore,
                                IndexedCollectionSpec<T> theCollectionSpec,
                                NativeStorageKernel theStorageKernel,
                                Metadata theOptions, CancellationPoint theCancellationPoint) {
        // The spec's comparator becomes the collection's ordering; sorter() and the iterators use
        // this same comparator.
        super(theCollectionSpec.getComparator());
        mTxn = theTxn;
        mDbName = theDbName;
        mOptions = theOptions;
        mTxnStore = theTxnStore;
        mPageManager = thePageManager;
        mStorageKernel = theStorageKernel;
        mCollectionSpec = theCollectionSpec;
        mCancellationPoint = theCancellationPoint;

        NativeDatabase aNativeDatabase;
        try {
            // The database is looked up within the given transaction. A constructor cannot throw
            // the checked IOException, so it is rethrown unchecked.
            aNativeDatabase = mStorageKernel.getDatabase(theDbName, theTxn);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }

        // Orderings are tested in the order ternary, binary, unary, context, and the first match
        // picks the index. The casts are unchecked because each native index is typed by its arity
        // and not by T.
        if (theCollectionSpec.getIndexOrdering().isTernary()) {
            TernaryOrder to = NativeOrders.nativeTernaryOrder(theCollectionSpec.getIndexOrdering());
            mNativeIndex = (NativeIndex<T>) aNativeDatabase.ternaryIndex(to);
        }
        else if (theCollectionSpec.getIndexOrdering().isBinary()) {
            BinaryOrder to = NativeOrders.nativeBinaryOrder(theCollectionSpec.getIndexOrdering());
            mNativeIndex = (NativeIndex<T>) aNativeDatabase.binaryIndex(to);
        }
        else if (theCollectionSpec.getIndexOrdering().isUnary()) {
            UnaryOrder to = NativeOrders.nativeUnaryOrder(theCollectionSpec.getIndexOrdering());
            mNativeIndex = (NativeIndex<T>) aNativeDatabase.unaryIndex(to);
        }
        else if (theCollectionSpec.getIndexOrdering().isContext()) {
            mNativeIndex = (NativeIndex<T>) aNativeDatabase.contextIndex();
        }
        else {
            // Reached only when the ordering matches none of the four kinds, so the constructor
            // fails rather than leave the index unset.
            throw new IllegalStateException("illegal state: unknown index type");
        }
    }

    /**
     * The chunk size is read from the collection's metadata and not from theOptions, so per-call
     * options have no effect on how the SST chunks are sized.
     */
    @Override
    protected IndexUpdater<T> sortedUpdater(Options theOptions) throws IOException {

        return new RocksBulkLoadInserter<>(
                mNativeIndex,
                mTxn,
                mStorageKernel.getTmpSstLocation().toString(),
                mOptions.get(IndexOptions.BULK_LOAD_SST_CHUNK_SIZE)
        );
    }

    @Override
    public ExternalSorter<T> sorter(Options theOptions) {
        try {
            // Each sorter gets its own temp manager from the page manager, and spills are
            // compressed with the spec's compressor.
            return new DiskExternalSorter<>(mPageManager.createTempManager(), theOptions, mCollectionSpec.getCompressor(), mComparator);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public IndexedCollection<T> copy() {
        // Goes back through the constructor, so the database lookup and the index choice are done
        // again for the copy, under the same transaction.
        return new RocksIndexCollection<>(mPageManager, mDbName, mTxn, mTxnStore, mCollectionSpec, mStorageKernel, mOptions, mCancellationPoint);
    }

    @Override
    public void clear() {
        // FIXME is this really used?
    }

    @Override
    public void persist() {
        // FIXME again, really necessary?
    }

    /**
     * Return {@code true} iff the collection contains the specified element.
     */
    @Override
    public boolean contains(T theValue) {
        // Membership is decided as seen by this collection's transaction.
        return mNativeIndex.contains(theValue, mTxn);
    }

    @Override
    public T get(T theValue) {
        // Callers that need to test membership must use contains instead.
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Return a forward iterator over the range from {@code theBegin} to {@code theEnd}, using the
     * collection's cancellation point. A {@code null} bound leaves that side of the range open.
     *
     * @param theBegin where the iterator starts; if {@code null} it starts from the first element
     * @param theEnd where the iterator stops; if {@code null} it runs to the end of the collection
     * @return a forward iterator that scans the collection.
     */
    @Override
    public SkippingIterator<T> iterator(T theBegin, T theEnd) {
        try {
            // The native reader gets CancelCheck.DUMMY, so cancellation is checked only through
            // the iterator's CancellationPoint, here the collection's own. Reader failures become
            // the unchecked DrasatorException.
            return new NativeSkippingIterator<>(mNativeIndex.newReader(theBegin, theEnd, mTxn, CancelCheck.DUMMY), comparator(), mCancellationPoint);
        } catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }

    @Override
    public SkippingIterator<T> iterator(T theBegin, T theEnd, CancellationPoint theCancellationPoint) {
        try {
            // Same as the two-bound version above, except that the caller's cancellation point
            // governs the scan.
            return new NativeSkippingIterator<>(mNativeIndex.newReader(theBegin, theEnd, mTxn, CancelCheck.DUMMY), comparator(), theCancellationPoint);
        } catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }

    /**
     * Return a forward iterator starting from {@code theBegin} and stopping at the end of the collection.
     *
     * @param theBegin where the iterator starts; if {@code null} it starts from the first element
     */
    @Override
    public SkippingIterator<T> iterator(T theBegin) {
        // Passes an open end bound and a null cancellation point to the three-argument form.
        return iterator(theBegin, null, null);
    }

    @Override
    public SkippingIterator<T> iterator(T theBegin, CancellationPoint theCancellationPoint) {
        return iterator(theBegin, null, theCancellationPoint);
    }

    @Override
    public SkippingIterator<T> iterator(CancellationPoint theCancellationPoint) {
        return iterator(null, null, theCancellationPoint);
    }

    /**
     * The count comes from the native index under the collection's transaction; an IOException is
     * rethrown unchecked.
     */
    @Override
    public long size() {
        try {
            return mNativeIndex.size(mTxn);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void close() throws IndexException {
        // The base class is closed first, and only then is the native index disposed.
        super.close();
        // FIXME is this really all that's needed here?
        mNativeIndex.dispose();
    }

    @Override
    public List<SkippingIterator<T>> iterators(int theCount) {
        // Zero or a negative count gives an empty list instead of an error.
        if (theCount <= 0) {
            return Collections.emptyList();
        } else {
            // The whole collection goes to the first iterator and the others are empty, so no
            // splitting happens. For example, a count of 3 yields one full scan followed by two
            // empty iterators.
            List<SkippingIterator<T>> iterators = new ArrayList<>(theCount);
            iterators.add(iterator());
            for (int i = 1; i < theCount; ++i) {
                iterators.add(SkippingIterators.emptyIterator());
            }

            // The list is wrapped so callers cannot add to it or remove from it.
            return Collections.unmodifiableList(iterators);
        }
    }

    @Override
    public SkippingIterator<T> iterator() {
        // A scan over the whole collection, with both bounds and the cancellation point left null.
        return iterator(null, null, null);
    }

    @Override
    public void dispose() {
        // The collection is marked released before closing, and close's checked IndexException is
        // rethrown unchecked because dispose declares none.
        Disposables.markReleased(this);
        try {
            close();
        }
        catch(IndexException theE) {
            throw Utilities.rethrow(theE);
        }
    }
}

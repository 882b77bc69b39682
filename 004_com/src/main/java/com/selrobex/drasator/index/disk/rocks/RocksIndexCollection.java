/*
 * Adapts a native index, taken from a database that the storage kernel opens inside one
 * transaction, to the indexed-collection contract. The constructor resolves the database and then
 * picks a ternary, binary, unary or context index from the spec's ordering. Every later read
 * (contains, size, the iterators) and the bulk-load updater run against that same index and
 * transaction. Bulk loads are sorted by a disk-backed external sorter in a temporary page area,
 * and the sorted updater consumes its output. close() and dispose() release the native index, so
 * the collection is spent after either.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Options;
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
 * <p>Index Collection over a native Rocks index represented by {@link NativeIndex}. Persisting and clearing
 * are no-ops; sorted bulk updates are written through a {@link RocksBulkLoadInserter}.</p>
 *
 */
public final class RocksIndexCollection<T> extends AbstractIndexedCollection<T> implements Disposable {

    /**
     * Source of the temporary page manager each sorter spills to; it is also handed on by copy().
     */
    private final PageManager mPageManager;

    /**
     * Chosen once in the constructor from the spec's ordering; all reads and bulk loads go through
     * it, and close() disposes it.
     */
    private final NativeIndex<T> mNativeIndex;

    /**
     * Supplies the ordering that selects the native index kind and the compressor for sorted runs;
     * it is also passed to the superclass for the comparator.
     */
    private final IndexedCollectionSpec<T> mCollectionSpec;

    /**
     * The database name, transaction store and storage kernel are kept so copy() can rebuild an
     * equivalent collection; mTxn is also passed to every native call.
     */
    private final String mDbName;

    private final Txn mTxn;

    private final TransactionStore mTxnStore;

    /**
     * Metadata read for the bulk-load SST chunk size; it is separate from the Options objects
     * passed to sorter() and sortedUpdater().
     */
    private final Metadata mOptions;

    /**
     * Database handle resolved in the constructor from mDbName within mTxn.
     */
    private final NativeDatabase mNativeDatabase;
    private final NativeStorageKernel mStorageKernel;

    /**
     * Create a new collection over the database of the given name, opened through the {@code NativeStorageKernel}
     * within the given {@code Txn}.
     * @param theOptions - for creating any resources
     * @throws IndexException
     */
    public RocksIndexCollection(final PageManager thePageManager,
                                final String theDbName,
                                final Txn theTxn,
                                final TransactionStore theTxnStore,
                                final IndexedCollectionSpec<T> theCollectionSpec,
                                final NativeStorageKernel theStorageKernel,
                                final Metadata theOptions) throws IndexException {
        // The comparator goes to the superclass first; sorter() reads it back through the
        // inherited mComparator field and the iterators through comparator().
        super(theCollectionSpec.getComparator());
        mTxn = theTxn;
        mDbName = theDbName;
        mOptions = theOptions;
        mTxnStore = theTxnStore;
        mPageManager = thePageManager;
        mStorageKernel = theStorageKernel;
        mCollectionSpec = theCollectionSpec;

        try {
            // The constructor declares only IndexException, so an IOException from opening the
            // database is rethrown unchecked through Utilities.rethrow.
            mNativeDatabase = mStorageKernel.getDatabase(theDbName, theTxn);
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }

        // The ordering tests run ternary, binary, unary, context in that order, and the first that
        // is true wins; an ordering that matches none gets no index and fails with
        // IllegalStateException.
        if (theCollectionSpec.getIndexOrdering().isTernary()) {
            // NativeOrders turns the spec's ordering into the native order value for that arity;
            // the cast below then retypes the native index as NativeIndex<T>.
            TernaryOrder ternaryOrder = NativeOrders.nativeTernaryOrder(theCollectionSpec.getIndexOrdering());
            mNativeIndex = (NativeIndex<T>) mNativeDatabase.ternaryIndex(ternaryOrder);
        }
        else if (theCollectionSpec.getIndexOrdering().isBinary()) {
            BinaryOrder binaryOrder = NativeOrders.nativeBinaryOrder(theCollectionSpec.getIndexOrdering());

            mNativeIndex = (NativeIndex<T>) mNativeDatabase.binaryIndex(binaryOrder);
        }
        else if (theCollectionSpec.getIndexOrdering().isUnary()) {
            UnaryOrder unaryOrder = NativeOrders.nativeUnaryOrder(theCollectionSpec.getIndexOrdering());

            mNativeIndex = (NativeIndex<T>) mNativeDatabase.unaryIndex(unaryOrder);
        }
        else if (theCollectionSpec.getIndexOrdering().isContext()) {
            // A context index is the only kind created without an order argument.
            mNativeIndex = (NativeIndex<T>) mNativeDatabase.contextIndex();
        }
        else {
            throw new IllegalStateException("illegal state: unknown index type");
        }
    }


    @Override
    protected IndexUpdater<T> sortedUpdater(final Options theOptions) throws IOException {
        // Each call returns a fresh bulk-load inserter bound to this collection's transaction; its
        // chunk size comes from the metadata given at construction, not from theOptions.
        return new RocksBulkLoadInserter<>(mNativeIndex, mTxn,
                                            mOptions.get(IndexOptions.BULK_LOAD_SST_CHUNK_SIZE));
    }

    @Override
    public ExternalSorter<T> sorter(final Options theOptions) {
        try {
            // Every call creates a new temporary page manager, so each sorter spills to its own
            // area; its runs use the spec's compressor and the collection comparator.
            return new DiskExternalSorter<T>(mPageManager.createTempManager(), theOptions, mCollectionSpec.getCompressor(), mComparator);
        }
        catch (IOException e) {
            throw Utilities.rethrow(e);
        }
    }

    @Override
    public IndexedCollection<T> copy() {
        try {
            // The copy runs the full constructor again with the same arguments, so it resolves the
            // database and the index kind anew instead of sharing this instance's handle fields.
            return new RocksIndexCollection<T>(mPageManager, mDbName, mTxn, mTxnStore, mCollectionSpec,
                                                mStorageKernel, mOptions);
        }
        catch (IndexException e) {
            throw Utilities.rethrow(e);
        }
    }

    @Override
    public void clear() throws IndexException {
        // no-op
    }

    @Override
    public void persist() throws IndexException {
        // no-op
    }

    @Override
    public boolean contains(final T theValue) {
        // Membership is answered as seen by this collection's transaction.
        return mNativeIndex.contains(theValue, mTxn);
    }

    @Override
    public T get(final T theValue) throws IndexException {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public SkippingIterator<T> iterator(final T theBegin, final T theEnd) {
        try {
            // Both bounds are passed to the native reader as given; iterator() passes null for
            // both. A reader IOException is wrapped in a DrasatorException.
            return new NativeSkippingIterator<>(mNativeIndex.newReader(theBegin, theEnd, mTxn), comparator());
        }
        catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }

    @Override
    public SkippingIterator<T> iterator(final T theBegin) {
        return iterator(theBegin, null);
    }


    @Override
    public long size() {
        try {
            // The count is the one the native index reports for mTxn; an IOException is rethrown
            // unchecked.
            return mNativeIndex.size(mTxn);
        }
        catch (IOException e) {
            throw Utilities.rethrow(e);
        }
    }

    @Override
    public void close() throws IndexException {
        // The superclass is closed before the native index is disposed.
        super.close();
        mNativeIndex.dispose();
    }

    @Override
    public List<SkippingIterator<T>> iterators(final int theCount) {
        // A count of zero or below yields an empty list rather than one holding a full-range
        // iterator.
        if (theCount <= 0) {
            return Collections.emptyList();
        }

        // The index is not split: the first iterator covers the whole range and the others are
        // empty. For theCount 3 the list is [full, empty, empty], so every entry is reached
        // through the first.
        List<SkippingIterator<T>> iterators = new ArrayList<>(theCount);
        iterators.add(iterator());

        for (int i = 1; i < theCount; i++) {
            iterators.add(SkippingIterators.<T>emptyIterator());
        }

        return Collections.unmodifiableList(iterators);
    }


    @Override
    public SkippingIterator<T> iterator() {
        return iterator(null, null);
    }

    @Override
    public void dispose() {
        // The instance is marked released before close() runs; dispose() declares no checked
        // exception, so an IndexException from close() is rethrown unchecked.
        Disposables.markReleased(this);
        try {
            close();
        }
        catch (IndexException theE) {
            throw Utilities.rethrow(theE);
        }
    }
}

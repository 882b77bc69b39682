/*
 * Holds index data for one transaction over a native RocksDB-backed database. The constructor
 * stores its collaborators and then calls createIndexes. The create*Index overrides each wrap a
 * new RocksIndexCollection that shares the same pages, database name, transaction, oracle, kernel
 * and metadata, and differs only in the BASE order spec it is given. copy() shares every reference
 * without calling createIndexes, preWriteIndexData builds a fresh instance one timestamp earlier,
 * and close shuts the indexes and then the collection manager.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.io.PageManager;
import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.selrobex.drasator.index.AbstractIndexData;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrderSpecs;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.MutableBinaryIndex;
import com.selrobex.drasator.index.MutableContextIndex;
import com.selrobex.drasator.index.MutableTernaryIndex;
import com.selrobex.drasator.index.MutableUnaryIndex;
import com.selrobex.drasator.index.disk.rocks.RocksIndexCollection;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;

public final class RocksNativeIndexData
    extends AbstractIndexData<MutableTernaryIndex, MutableBinaryIndex, MutableUnaryIndex, MutableContextIndex>
    implements MvccIndexData {

    /**
     * Transaction that every created collection is bound to; getTxn also returns it.
     */
    private final Txn mTxn;
    private final Metadata mOptions;
    private final PageManager mPages;
    private final TransactionOracle mTxnOracle;
    private final NativeDatabase mNativeDatabase;
    private final NativeStorageKernel mStorageKernel;
    /**
     * Returned by getIndexManager, and closed in close only after the superclass has closed.
     */
    private final IndexedCollectionManager mRocksCollectionManager;

    public RocksNativeIndexData(Txn theTxn, NativeDatabase theNativeDatabase, Metadata theOptions, PageManager thePages, IndexedCollectionManager mRocksCollectionManager, NativeStorageKernel theStorageKernel, TransactionOracle theTxnOracle) throws IndexException {
        super(theOptions);
        mTxn = theTxn;
        mPages = thePages;
        mOptions = theOptions;
        mTxnOracle = theTxnOracle;
        mStorageKernel = theStorageKernel;
        mNativeDatabase = theNativeDatabase;
        this.mRocksCollectionManager = mRocksCollectionManager;

        // Runs after every field is assigned, so any create*Index override it reaches reads set
        // values instead of nulls.
        createIndexes();
    }

    /**
     * Shallow copy: it shares every collaborator reference, including the transaction and
     * collection manager, and does not call createIndexes, so the index state comes from the
     * superclass copy constructor.
     */
    public RocksNativeIndexData(final RocksNativeIndexData theIndexData) {
        super(theIndexData);
        this.mTxn = theIndexData.mTxn;
        this.mPages = theIndexData.mPages;
        this.mOptions = theIndexData.mOptions;
        this.mTxnOracle = theIndexData.mTxnOracle;
        this.mStorageKernel = theIndexData.mStorageKernel;
        this.mNativeDatabase = theIndexData.mNativeDatabase;
        this.mRocksCollectionManager = theIndexData.mRocksCollectionManager;
    }

    @Override
    public Txn getTxn() {
        return mTxn;
    }

    @Override
    public MvccIndexData preWriteIndexData() throws IndexException {
        // An active snapshot-isolation transaction whose begin timestamp is one less than this
        // one's; for a begin timestamp of 100, the new transaction begins at 99.
        final Txn before = new TxnImpl(mTxn.beginTimestamp() - 1, -1, IsolationLevel.SNAPSHOT_ISOLATION, Txn.State.ACTIVE, true);
        // This is a full new instance, so its constructor creates a second set of index
        // collections bound to the earlier transaction, while the database, pages, manager, kernel
        // and oracle are shared with this one.
        return new RocksNativeIndexData(before, mNativeDatabase, mOptions, mPages, mRocksCollectionManager, mStorageKernel, mTxnOracle);
    }

    @Override
    public IndexData getBaseData() {
        //we do not support a base/diff approach
        return null;
    }

    @Override
    public IndexedCollectionManager getIndexManager() throws IndexException {
        return mRocksCollectionManager;
    }

    @Override
    public void close() {
        // Superclass indexes are closed before the collection manager, and if super.close throws,
        // the manager is not closed. A checked IndexException or IOException is passed to
        // Utilities.rethrow so that close keeps its unchecked signature.
        try {
            super.close();
            mRocksCollectionManager.close();
        } catch (IndexException | IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    protected MutableTernaryIndex createTernaryIndex(final IndexOrder theOrder) throws IndexException, IOException {
        // Each call builds a separate collection; among the four factories, only the spec taken
        // from IndexOrderSpecs.BASE varies.
        return IndexUtils.createTernaryIndex(new RocksIndexCollection<>(mPages,
                                                                        mNativeDatabase.name(), mTxn, mTxnOracle,
                                                                        IndexOrderSpecs.BASE.getTernarySpec(theOrder), mStorageKernel, mOptions), theOrder);
    }

    @Override
    protected MutableBinaryIndex createBinaryIndex(final IndexOrder theOrder) throws IndexException, IOException {
        return IndexUtils.createBinaryIndex(new RocksIndexCollection<>(mPages,
                                                                       mNativeDatabase.name(), mTxn, mTxnOracle,
                                                                       IndexOrderSpecs.BASE.getBinarySpec(theOrder), mStorageKernel, mOptions), theOrder);
    }

    @Override
    protected MutableUnaryIndex createUnaryIndex(final IndexOrder theOrder) throws IndexException, IOException {
        return IndexUtils.createUnaryIndex(new RocksIndexCollection<>(mPages,
                                                                      mNativeDatabase.name(), mTxn, mTxnOracle,
                                                                      IndexOrderSpecs.BASE.getUnarySpec(theOrder), mStorageKernel, mOptions), theOrder);
    }

    @Override
    protected MutableContextIndex createContextIndex() throws IndexException, IOException {
        return IndexUtils.createContextIndex(new RocksIndexCollection<>(mPages,
                                                                        mNativeDatabase.name(), mTxn, mTxnOracle,
                                                                        IndexOrderSpecs.BASE.getContextSpec(), mStorageKernel, mOptions));
    }

    @Override
    public RocksNativeIndexData copy() {
        return new RocksNativeIndexData(this);
    }
}

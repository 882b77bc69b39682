package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancellationPoint;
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

/**
 * <p>An implementation of {@link MvccIndexData} which is associated with a native index and
 * built out of native collections.</p>
 * 
 *
 */
public final class RocksNativeIndexData extends AbstractIndexData<MutableTernaryIndex, MutableBinaryIndex, MutableUnaryIndex, MutableContextIndex> implements MvccIndexData {

	/**
	 * The txn in which this index data exists
	 */
	private final Txn mTxn;

	/**
	 * The page manager for the index
	 */
	private final PageManager mPages;
	
	/**
	 * The transaction oracle
	 */
	private final TransactionOracle mTxnOracle;

	/**
	 * The native database the collections are opened against
	 */
	private final NativeDatabase mNativeDatabase;

	/**
	 * The native storage kernel
	 */
	private final NativeStorageKernel mStorageKernel;

	/**
	 * A cancellation point associated with this index data
	 */
	private final CancellationPoint mCancellationPoint;

	/**
	 * The collection manager for rocksdb indices
	 */
	private final IndexedCollectionManager mRocksCollectionManager;

	/**
	 * The parameter shares the field's name mRocksCollectionManager, so the assignment below needs
	 * this. Without it, the parameter is assigned to itself and the final field stays unassigned.
	 */
	public RocksNativeIndexData(final Txn theTxn,
								final NativeDatabase theNativeDatabase,
								final Metadata theOptions,
								final PageManager thePages,
								final IndexedCollectionManager mRocksCollectionManager,
								final NativeStorageKernel theStorageKernel,
								final TransactionOracle theTxnOracle,
								final CancellationPoint theCancellationPoint)
		throws IndexException {
		super(theOptions);
		mTxn = theTxn;
		mPages = thePages;
		mTxnOracle = theTxnOracle;
		mStorageKernel = theStorageKernel;
		mNativeDatabase = theNativeDatabase;
		this.mRocksCollectionManager = mRocksCollectionManager;
		mCancellationPoint = theCancellationPoint;

		// Must run after every field is set, because each create method reads the pages, database,
		// transaction, oracle, kernel and cancellation point.
		createIndexes();
	}

	/**
	 * Used by copy(). It does not call createIndexes, and the copy shares the transaction, native
	 * database, collection manager and cancellation point with the original.
	 */
	private RocksNativeIndexData(final RocksNativeIndexData theIndexData) {
		super(theIndexData);
		mTxn = theIndexData.mTxn;
		mPages = theIndexData.mPages;
		mTxnOracle = theIndexData.mTxnOracle;
		mStorageKernel = theIndexData.mStorageKernel;
		mNativeDatabase = theIndexData.mNativeDatabase;
		mRocksCollectionManager = theIndexData.mRocksCollectionManager;
		mCancellationPoint = theIndexData.mCancellationPoint;
	}

	@Override
	public Txn getTxn() {
		return mTxn;
	}

	@Override
	public MvccIndexData preWriteIndexData() throws IndexException {
		// Reads as of one timestamp before this transaction began, so it sees the data without
		// this transaction's writes. For example, begin timestamp 100 gives a view at 99.
		final TxnImpl before = new TxnImpl(mTxn.beginTimestamp() - 1, -1, IsolationLevel.SNAPSHOT_ISOLATION, Txn.State.ACTIVE, true);

		// Builds fresh collections for that earlier transaction but shares the native database,
		// pages and collection manager. Closing the result closes that shared manager too.
		return new RocksNativeIndexData(before,
										mNativeDatabase,
										mOptions,
										mPages,
										mRocksCollectionManager,
										mStorageKernel,
										mTxnOracle,
										mCancellationPoint);
	}

	@Override
	public IndexData getBaseData() {
		// No base data ever exists for native index data, so this always returns null.
		return null;
	}

	@Override
	public IndexedCollectionManager getIndexManager() {
		return mRocksCollectionManager;
	}

	@Override
	public void close() {
		try {
			// The collection manager is closed only after the parent close returns. Checked
			// failures go through Utilities.rethrow, so close() declares none.
			super.close();
			mRocksCollectionManager.close();
		} catch (final IndexException | IOException theE) {
			throw Utilities.rethrow(theE);
		}
	}

	/**
	 * Each order gets its own collection in the same native database. The spec comes from
	 * IndexOrderSpecs.BASE for that order.
	 */
	@Override
	protected MutableTernaryIndex createTernaryIndex(final IndexOrder theOrder) {
		return IndexUtils.createTernaryIndex(new RocksIndexCollection<>(mPages,
																	mNativeDatabase.name(),
																	mTxn,
																	mTxnOracle,
																	IndexOrderSpecs.BASE.getTernarySpec(theOrder),
																	mStorageKernel, mOptions, mCancellationPoint),
											 theOrder);
	}

	@Override
	protected MutableBinaryIndex createBinaryIndex(final IndexOrder theOrder) {
		return IndexUtils.createBinaryIndex(new RocksIndexCollection<>(mPages,
																   mNativeDatabase.name(),
																   mTxn,
																   mTxnOracle,
																   IndexOrderSpecs.BASE.getBinarySpec(theOrder),
																	   mStorageKernel, mOptions, mCancellationPoint),
											theOrder);
	}

	@Override
	protected MutableUnaryIndex createUnaryIndex(final IndexOrder theOrder) {
		return IndexUtils.createUnaryIndex(new RocksIndexCollection<>(mPages,
																  mNativeDatabase.name(),
																  mTxn,
																  mTxnOracle,
																  IndexOrderSpecs.BASE.getUnarySpec(theOrder),
																	  mStorageKernel, mOptions, mCancellationPoint),
										   theOrder);
	}

	@Override
	protected MutableContextIndex createContextIndex() {
		// Built like the other indexes but with the context spec, so it needs no order.
		return IndexUtils.createContextIndex(new RocksIndexCollection<>(mPages,
																   mNativeDatabase.name(),
																   mTxn,
																   mTxnOracle,
																   IndexOrderSpecs.BASE.getContextSpec(),
																		mStorageKernel, mOptions, mCancellationPoint));
	}

	@Override
	public RocksNativeIndexData copy() {
		return new RocksNativeIndexData(this);
	}
}

/*
 * Builds immutable indexes on demand for one snapshot transaction and caches them per order. Each
 * index getter first asks the base group's cache. On a miss it calls the subclass factory with the
 * stored transaction and adds any non-null result to the group, so later calls reuse it. Reference
 * counting is delegated to an AutoDisposable, dispose disposes the cached indexes, and close only
 * sets a flag. preWriteIndexData re-reads the data as of a synthetic transaction that begins one
 * tick before this one. Write paths (update, getIndexManager) throw.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.base.AutoDisposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.selrobex.drasator.index.AbstractIndexGroup;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexDataCommit;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.IndexWriterDataMap;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.NaryIndex;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.metadata.Metadata;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>An index data associated with an active snapshot transaction (all indexes associated with
 * the txn object are immutable).</p>
 * 
 */
public abstract class SnapshotIndexData<T extends TernaryIndex, B extends BinaryIndex, U extends UnaryIndex, C extends ContextIndex> extends AbstractIndexGroup<T, B, U, C> implements MvccIndexData {

	private final Metadata mOptions;
	private AtomicBoolean mClosed = new AtomicBoolean(false);
	private final IndexStrategy mStrategy;
	/**
	 * Holds the reference count behind acquire, release and getRefCount. It is created with this
	 * instance.
	 */
	private final AutoDisposable mAutoDisposable = Disposables.autoDispose(this);
	private final Txn mTxn;

	SnapshotIndexData(final Txn theTxn, final Metadata theOptions) {
		mTxn = theTxn;
		// Stores the immutable form of the options, and the strategy is read from it once.
		// getOptions, getIndexStrategy and getOrders therefore reflect the options as they were at
		// construction.
		mOptions = theOptions.immutable();
		mStrategy = mOptions.get(IndexOptions.INDEX_STRATEGY);
	}

	@Override
	public IndexData acquire() {
		mAutoDisposable.acquire();
		return this;
	}

	@Override
	public void release() {
		mAutoDisposable.release();
	}

	@Override
	public IndexData getBaseData() {
		return this;
	}

	@Override
	public IndexStrategy getIndexStrategy() {
		return mStrategy;
	}

	@Override
	public IndexedCollectionManager getIndexManager() throws IndexException {
		throw new UnsupportedOperationException("IMPLEMENT");
	}

	@Override
	public int getRefCount() {
		return mAutoDisposable.getRefCount();
	}

	@Override
	public Metadata getOptions() {
		return mOptions;
	}

	@Override
	public boolean isClosed() {
		return mClosed.get();
	}

	@Override
	public void close() throws IndexException {
		// compareAndSet makes repeated calls harmless: once the flag is true, nothing more
		// happens. Closing neither disposes indexes nor changes the reference count.
		mClosed.compareAndSet(false, true);
	}

	@Override
	public void dispose() {
		// Only indexes already created through the lazy getters are in the group, so an index
		// order never requested is never built just to be disposed.
		for (final NaryIndex<?> aIdx : getIndexes()) {
			aIdx.dispose();
		}
	}

	@Override
	public IndexDataCommit update(final IndexWriterDataMap theUpdateData) throws IndexException {
		throw new UnsupportedOperationException("IMPLEMENT");
	}

	@Override
	public void persist() {/*nothing to do*/}
	
	@Override
	public Set<IndexOrder> getOrders() {
		return mStrategy.getOrders();
	}

	@Override
	public T getTernaryIndex(final IndexOrder theOrder) {
		T aTernaryIndex = super.getTernaryIndex(theOrder);
		// A null from the cache means this order has not been built yet. If the factory also
		// returns null, nothing is cached and null is returned, so the next call tries the factory
		// again.
		if (aTernaryIndex == null) {
			aTernaryIndex = createTernaryIndex(mTxn, theOrder);
			if (aTernaryIndex != null) {
				add(aTernaryIndex);
			}
        }
		return aTernaryIndex;
	}

	@Override
	public B getBinaryIndex(final IndexOrder theOrder) {
		B bIdx = super.getBinaryIndex(theOrder);
		if (bIdx == null) {
			bIdx = createBinaryIndex(mTxn, theOrder);
			if (bIdx != null) {
				add(bIdx);
			}
		}
		return bIdx;
	}

	@Override
	public U getUnaryIndex(final IndexOrder theOrder) {
		U uIdx = super.getUnaryIndex(theOrder);
		if (uIdx == null) {
			uIdx = createUnaryIndex(mTxn, theOrder);
			if (uIdx != null) {
				add(uIdx);
			}
		}
		return uIdx;
	}

	@Override
	public C getContextIndex() {
		// The context index has no order, so the group caches at most one, created with the same
		// snapshot transaction.
		C cIdx = super.getContextIndex();
		if (cIdx == null) {
			cIdx = createContextIndex(mTxn);
			if (cIdx != null) {
				add(cIdx);
			}
		}
		return cIdx;
	}

	@Override
	protected C createContextIndex() {
		// Routes the base class's no-argument factory to the transaction-aware one, so every
		// context index is bound to mTxn.
		return createContextIndex(mTxn);
	}

    protected abstract T createTernaryIndex(final Txn theTxn, final IndexOrder theOrder);

    protected abstract B createBinaryIndex(final Txn theTxn, final IndexOrder theOrder);

    protected abstract U createUnaryIndex(final Txn theTxn, final IndexOrder theOrder);

    protected abstract C createContextIndex(final Txn theTxn);
	
	@Override
	public Txn getTxn() {
		return mTxn;
	}

	@Override
	public MvccIndexData preWriteIndexData() throws IndexException {
		// Example: if mTxn.beginTimestamp() is 100, the synthetic active snapshot-isolation
		// transaction begins at 99. asOfTransaction then returns the index data as that earlier
		// transaction sees it.
		final TxnImpl before = new TxnImpl(mTxn.beginTimestamp() - 1, -1, IsolationLevel.SNAPSHOT_ISOLATION, Txn.State.ACTIVE, true);
		return asOfTransaction(before);
	}

	/**
	 * Returns the index data as seen by the given transaction.
	 */
	protected abstract MvccIndexData asOfTransaction(Txn theTxn) throws IndexException;

    private void assertOpen() {
        if (mClosed.get()) {
            throw new IllegalStateException("Closed: " + this);
        }
    }
}

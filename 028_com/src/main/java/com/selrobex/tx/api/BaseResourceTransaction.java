package com.selrobex.tx.api;

import com.selrobex.common.base.Preconditions2;
import com.selrobex.tx.api.event.ResourceTransactionCloseEvent;
import com.selrobex.tx.api.event.ResourceTransactionCommitEvent;
import com.selrobex.tx.api.event.ResourceTransactionDataEvent;
import com.selrobex.tx.api.event.ResourceTransactionRollbackEvent;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.List;

/**
 * <p>A base implementation of {@link ResourceTransaction} that abstracts away the boilerplate logging and data propagation.</p>
 *
 * <p>To use this base implementation, you will need to implement the {@link #commit()}, {@link #prepare()}, and {@link #rollback()} methods, in addition
 * to deciding the format of the data appended to the transaction log.</p>
 *
 */
public abstract class BaseResourceTransaction implements ResourceTransaction {
	
	/**
	 * Track if the transaction has been prepared already to guarantee repeatable behavior
	 */
	private boolean mPrepared = false;
	
	/**
	 * The result of the prepare phase so that it can be repeatable
	 */
	private PrepareResult mPrepareResponse = PrepareResult.failure();
	
	/**
	 * Track if the transaction has completed (either in a committed or rolled back state)
	 */
	private boolean mDone = false;
	
	/**
	 * The id of this transaction, used for ordering the data logged to the TX log
	 */
	private final long mTxId = TxIdGenerator.nextId();
	
	/**
	 * The local cache of transaction data.  This is primarily used for rollback of transactions
	 */
	private final List<TransactionData> mChanges = Lists.newArrayList();
	
	/**
	 * The unique name of this resource, see {@link ResourceTransaction#getResourceId()}
	 */
	private final byte[] mId;
	
	/**
	 * Configuration parameter to determine if transactions should prepare before rollback
	 */
	private final boolean mPrepareBeforeRollback;
	
	/**
	 * A flag to denote that this transaction is the meta transaction, see {@link ResourceTransaction#META_TRANSACTION}
	 */
	protected final boolean mIsMeta;
	
	/**
	 * The event bus for local event propagation, other resources can listen for various actions of this transaction 
	 */
	private final EventBus mEventBus = new EventBus();
	
	/**
	 * Create a base resource transaction with the provided identifier
	 * @param theId
	 */
	protected BaseResourceTransaction(byte[] theId) {
		// Changes not yet prepared are not logged on rollback.
		this(theId, false);
	}

	protected BaseResourceTransaction(byte[] theId, boolean theAutoPrepareBeforeRollback) {
		mId = theId;
		mPrepareBeforeRollback = theAutoPrepareBeforeRollback;
		// Identity comparison: only the exact META_TRANSACTION array instance marks a meta
		// transaction. A different array holding the same bytes does not.
		mIsMeta = mId == META_TRANSACTION;
	}		

	/**
	 * Perform whatever actions are necessary to prepare the resource for commit.  If this resource is unable
	 * to be committed, then it should return {@link PrepareResult#failure()} instead of throwing an exception.
	 * @return {@link PrepareResult#success()} if the resource is ready to commit and there was no error, {@link PrepareResult#failure()}
	 * if the resource can still be used/accessed, but is unable to commit.
	 * @throws ResourceTransactionException
	 */
	protected abstract PrepareResult prepare() throws ResourceTransactionException;

	/**
	 * Commit the work done for this transaction, after this point, no more changes to the transaction can be applied
	 * @throws ResourceTransactionException
	 */
	protected abstract void commit() throws ResourceTransactionException;
	
	/**
	 * Rollback the work done for this transaction
	 * @throws ResourceTransactionException
	 */
	protected abstract void rollback() throws ResourceTransactionException;
	
	/**
	 * Log the data specific to this transaction<br/>
	 *<br/>
	 * <b>Note:</b><br/>
	 * This method is called <b>before</b> the transaction has been prepared to potentially commit, so any attempt to observe the prepare state during this
	 * method invocation is an error
	 * @param theTransactionData
	 */
	protected final void append(TransactionData theTransactionData) {
		// prepare(TxLog) writes mChanges to the log once. Anything appended afterwards would never
		// reach the log, so it is rejected.
		Preconditions.checkState(!mPrepared, "Cannot append data, tx already prepared");

		mChanges.add(theTransactionData);
		mEventBus.post(new ResourceTransactionDataEvent(this, theTransactionData));
	}
	
	/**
	 * Register the object with the event bus so that its methods may be invoked to receive event notifications
	 * @param theObj
	 * @see EventBus#register(Object)
	 */
	public void register(final Object theObj) {
		Preconditions.checkNotNull(theObj, "Cannot register a null object");
		mEventBus.register(theObj);
	}
	
	/**
	 * Return the changes made in this transaction up to calling
	 * @return
	 */
	protected final List<TransactionData> getChanges() {
		// This is the live list, not a copy. Whatever is in it when prepare(TxLog) runs is what
		// gets logged and later closed.
		return mChanges;
	}
	
	/**
	 * Return the data for each change
	 * @return
	 */
	protected final <T> Iterable<T> unwrapChanges() {
		// This is a lazy view with an unchecked cast. A wrong T shows up as a ClassCastException
		// where elements are read, not here.
		return Iterables.transform(mChanges, new Function<TransactionData, T>() {
			@Override
			public T apply(TransactionData theTransactionData) {
				return (T) theTransactionData.getData();
			}
		});
	}

	@Override
	public void close() {
		// Every data item is closed whether or not the transaction completed. The close event is
		// posted after the items are closed.
		for (TransactionData aTransactionData : mChanges) {
			aTransactionData.close();
		}

		mEventBus.post(new ResourceTransactionCloseEvent(this));
	}

	@Override
	public final byte[] getResourceId() {
		return mId;
	}

	@Override
	public final long getId() {
		return mTxId;
	}

	@Override
	public final PrepareResult prepare(TxLog theLog) throws ResourceTransactionException, IOException {
		Preconditions2.check(!mDone, ResourceTransactionException.class, "Cannot prepare, tx already complete");

		// Only the first call logs records and calls prepare(); later calls return the cached
		// result. The flag is set before any logging. If a log write or prepare() throws, later
		// calls return the initial failure result without retrying.
		if (!mPrepared) {
			mPrepared = true;

			for (TransactionData aData : mChanges) {
				theLog.append(TxLogRecord.update(aData, getId()));
			}

			// A meta transaction logs only its update records. It never writes dataComplete,
			// prepared, commit or rollback markers.
			if (!mIsMeta) {
				theLog.append(TxLogRecord.dataComplete(getId()));
			}

			mPrepareResponse = prepare();

			// The prepared marker is written only on success, so a failed resource leaves
			// dataComplete as its last record.
			if (!mIsMeta && mPrepareResponse.isSuccess()) {
				theLog.append(TxLogRecord.prepared(getId()));
			}
		}

		return mPrepareResponse;
	}

	@Override
	public final void commit(TxLog theLog) throws ResourceTransactionException, IOException {
		Preconditions2.check(!mDone, ResourceTransactionException.class, "Cannot commit, tx already complete");
		// commit(TxLog) requires a prior prepare(TxLog), even a failed one.
		Preconditions2.check(mPrepared, ResourceTransactionException.class, "Cannot commit, not prepared");

		// a failure here propagates before the commit is logged, so the transaction manager can observe
		// that it needs to wait for recovery
		commit();

		// If commit() throws, mDone stays false, so rollback(TxLog) can still be called
		// afterwards.
		try {
			if (!mIsMeta) {
				// logged only after the commit itself, that way recovery works if there is a problem writing it
				theLog.append(TxLogRecord.commit(getId()));
			}

			mEventBus.post(new ResourceTransactionCommitEvent(this));
		} finally {
			// Set even if the log write or an event handler fails, so any later commit or rollback
			// is refused.
			mDone = true;
		}
	}

	@Override
	public final void rollback(TxLog theLog) throws ResourceTransactionException, IOException {
		Preconditions2.check(!mDone, ResourceTransactionException.class, "Cannot rollback, tx already complete");

		// If we haven't been prepared yet, none of the changes we've made have been logged.
		// In that case we write all of the data to the log, the same as the "prepare" method does

		if (!mIsMeta && !mPrepared && !mChanges.isEmpty() && mPrepareBeforeRollback) {
			for (TransactionData aData : mChanges) {
				theLog.append(TxLogRecord.update(aData, getId()));
			}

			theLog.append(TxLogRecord.dataComplete(getId()));

			theLog.flush();
		}

		try {
			rollback();

			if (!mIsMeta) {
				theLog.append(TxLogRecord.rollback(getId()));
			}

			mEventBus.post(new ResourceTransactionRollbackEvent(this));
		} finally {
			// The transaction counts as done even if rollback() or the log write throws.
			mDone = true;
		}
	}
	
	/**
	 * Return true if {@link #commit(TxLog)} or {@link #rollback(TxLog)} have been called on this resource
	 * @return
	 */
	public final boolean isDone() {
		return mDone;
	}
}

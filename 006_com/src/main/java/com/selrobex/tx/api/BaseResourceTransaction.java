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
 * <p>Base resource transaction to ease implementation.</p>
 *
 */
public abstract class BaseResourceTransaction implements ResourceTransaction {

	private boolean mPrepared = false;
	/**
	 * If the abstract prepare() throws, mPrepared is already true, so a later prepare(TxLog)
	 * returns this default failure and does not call the resource again.
	 */
	private PrepareResult mPrepareResponse = PrepareResult.failure();
	private boolean mDone = false;
	private final long mTxId = TxIdGenerator.nextId();
	private final List<TransactionData> mChanges = Lists.newArrayList();
	private final byte[] mId;
	private final boolean mPrepareBeforeRollback;

	/**
	 * The event bus to facilitate events that occur on the transaction. See
	 * {@link ResourceTransactionDataEvent}
	 */
	private final EventBus mEventBus = new EventBus();

	/**
	 * <p>Construct a new transaction with the specified id.</p>
	 *
	 * @param theId the resource id for the transaction.
	 * @param theAutoPrepareBeforeRollback if the prepare call should be sent to the log before the rollback call is sent to the log, if there is an active transaction
	 */
	protected BaseResourceTransaction(final byte[] theId, final boolean theAutoPrepareBeforeRollback) {
		mId = theId;
		mPrepareBeforeRollback = theAutoPrepareBeforeRollback;
	}

	protected abstract PrepareResult prepare() throws ResourceTransactionException;

	protected abstract void commit() throws ResourceTransactionException;

	protected abstract void rollback() throws ResourceTransactionException;

	/**
	 * <p>Append this piece of data to the ongoing transaction. This piece of data is applied when the transaction
	 * is prepared with {@link #prepare(com.selrobex.tx.api.logging.TxLog)}</p>
	 *
	 * @param theTransactionData the piece of data to append
	 */
	protected final void append(TransactionData theTransactionData) {
		// Data appended after prepare would never reach the log, because prepare writes the
		// changes only once.
		Preconditions.checkState(!mPrepared, "Cannot append data, tx already prepared");

		mChanges.add(theTransactionData);
		mEventBus.post(new ResourceTransactionDataEvent(this, theTransactionData));
	}

	/**
	 * <p>Register an object to receive events for this transaction.</p>
	 *
	 * @param theObj the object
	 */
	public void register(Object theObj) {
		Preconditions.checkNotNull(theObj, "Cannot register a null object");
		mEventBus.register(theObj);
	}

	/**
	 * @return the list of changes
	 */
	protected final List<TransactionData> getChanges() {
		return mChanges;
	}

	@SuppressWarnings("unchecked")
	protected final <T> Iterable<T> unwrapChanges() {
		// The result is a lazy view with an unchecked cast, so a wrong T fails only when the
		// caller reads an element.
		return Iterables.transform(mChanges, new Function<TransactionData, T>() {
			public T apply(final TransactionData theTransactionData) {
				return (T) theTransactionData.getData();
			}
		});
	}

	public void close() {
		for (final TransactionData aTransactionData : mChanges) {
			aTransactionData.close();
		}

		mEventBus.post(new ResourceTransactionCloseEvent(this));
	}

	public final byte[] getResourceId() {
		return mId;
	}

	public final long getId() {
		return mTxId;
	}

	public final PrepareResult prepare(final TxLog theLog) throws ResourceTransactionException, IOException {
		Preconditions2.check(!mDone, ResourceTransactionException.class, "Cannot prepare, tx already complete");

		// Repeated calls write the log records once and then return the cached result.
		if (!mPrepared) {
			mPrepared = true;

			// Every change is logged before the data-complete marker, and the prepared record is
			// written only after the resource's own prepare succeeds.
			for (final TransactionData aData : mChanges) {
				theLog.append(TxLogRecord.update(aData, getId()));
			}

			theLog.append(TxLogRecord.dataComplete(getId()));

			mPrepareResponse = prepare();

			if (mPrepareResponse.isSuccess()) {
				theLog.append(TxLogRecord.prepared(getId()));
			}
		}

		return mPrepareResponse;
	}

	public final void commit(final TxLog theLog) throws ResourceTransactionException, IOException {
		Preconditions2.check(!mDone, ResourceTransactionException.class, "Cannot commit, tx already complete");
		Preconditions2.check(mPrepared, ResourceTransactionException.class, "Cannot commit, not prepared");

		// The resource commits before the commit record is logged; if commit() throws, mDone stays
		// false.
		commit();

		try {
			theLog.append(TxLogRecord.commit(getId()));

			mEventBus.post(new ResourceTransactionCommitEvent(this));
		}
		finally {
			// Set even when the log append or event posting fails, so the transaction cannot be
			// committed or rolled back a second time.
			mDone = true;
		}
	}

	public final void rollback(final TxLog theLog) throws ResourceTransactionException, IOException {
		Preconditions2.check(!mDone, ResourceTransactionException.class, "Cannot rollback, tx already complete");

		// With auto-prepare on, an unprepared transaction that has changes logs and flushes them
		// before rolling back; with no changes it skips straight to the rollback.
		if (!mPrepared && !mChanges.isEmpty() && mPrepareBeforeRollback) {
			for (final TransactionData aData : mChanges) {
				theLog.append(TxLogRecord.update(aData, getId()));
			}

			theLog.append(TxLogRecord.dataComplete(getId()));

			theLog.flush();
		}

		try {
			rollback();
			theLog.append(TxLogRecord.rollback(getId()));
			mEventBus.post(new ResourceTransactionRollbackEvent(this));
		}
		finally {
			// Set even when rollback() throws, so later calls are rejected.
			mDone = true;
		}
	}

	/**
	 * @return {@code true} if the transaction is complete, {@code false} otherwise
	 */
	protected final boolean isDone() {
		return mDone;
	}
}

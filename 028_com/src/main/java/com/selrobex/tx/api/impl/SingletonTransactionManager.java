package com.selrobex.tx.api.impl;

import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.UnknownTransactionException;
import com.selrobex.tx.api.logging.TxLog;
import com.google.common.base.Predicate;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static com.google.common.base.Preconditions.checkState;

/**
 * Simple transaction manager which can only manage a single transaction at a time and is not
 * thread safe.
 *
 */
public final class SingletonTransactionManager implements TransactionManager {

	/**
	 * The current transaction
	 */
	private DefaultTransaction mCurrentTransaction;

	/**
	 * The transaction log
	 */
	private final TxLog mTxLog;

	/**
	 * True when the manager has been closed
	 */
	private boolean mClosed = false;

	/**
	 * The factory used to create transaction status objects
	 */
	private final TransactionStatusFactory mTransactionStatusFactory;

	/**
	 * Create a new SingletonTransactionManager
	 *
	 * @param theTxLog the log to use
	 */
	public SingletonTransactionManager(final TxLog theTxLog) {
		this(theTxLog, DefaultTransactionStatus.FACTORY);
		
	}

	/**
	 * Create a new SingletonTransactionManager
	 *
	 * @param theTxLog the log to use
	 * @param theFactory the factory used to create the status impl
	 *
	 */
	public SingletonTransactionManager(final TxLog theTxLog, final TransactionStatusFactory theFactory) {
		mTxLog = theTxLog;
		mTransactionStatusFactory = theFactory;
	}

	public Transaction create(final UUID theId) {
		checkState(!mClosed, "Cannot use a closed transaction manager");
		// Unlike getTransaction(), which returns the current transaction, create refuses to run
		// while one exists.
		checkState(mCurrentTransaction == null, "There is already an active transaction");

		// The callback does not check that theTx is the current transaction; it just clears the
		// slot.
		mCurrentTransaction = new DefaultTransaction(new Predicate<Transaction>() {
			@Override
			public boolean apply(final Transaction theTx) {
				closeTransaction(theTx);
				return true;
			}
		}, mTxLog, mTransactionStatusFactory.create(theId));

		return mCurrentTransaction;
	}

	/**
	 * Returns the current transaction, creating a new one if there is no current
	 * transaction.
	 *
	 * @return the active transaction
	 */
	public Transaction getTransaction() {
		checkState(!mClosed, "Cannot use a closed transaction manager");

		if (mCurrentTransaction == null) {
			// This uses the factory's no-argument create, so the id comes from the factory and not
			// from the caller.
			mCurrentTransaction = new DefaultTransaction(new Predicate<Transaction>() {
				@Override
				public boolean apply(final Transaction theTx) {
					closeTransaction(theTx);
					return true;
				}
			}, mTxLog, mTransactionStatusFactory.create());
		}

		return mCurrentTransaction;
	}

	/**
	 * Close the given transaction
	 *
	 * @param theTx the tx to close
	 */
	private void closeTransaction(final Transaction theTx) {
		// theTx is ignored, so closing any transaction this manager created clears the current
		// slot.
		mCurrentTransaction = null;
	}

	/**
	 * Return the current transaction if the id matches the current id
	 *
	 * @param theId the id to get the transaction for
	 *
	 * @return the current transaction if the id matches
	 *
	 * @throws UnknownTransactionException if the current transaction has a
	 *         different id
	 */
	public Transaction getTransaction(final UUID theId) throws UnknownTransactionException {
		checkState(!mClosed, "Cannot use a closed transaction manager");

		if (mCurrentTransaction == null) {
			throw new UnknownTransactionException("There is no current transaction");
		}
		else if (!mCurrentTransaction.getId().equals(theId)) {
			throw new UnknownTransactionException(theId + " is an unknown transaction");
		}

		return mCurrentTransaction;
	}

	/**
	 * Close the manager removing the current transaction (if there is one) and close the {@link TxLog}
	 * used by the manager.
	 */
	@Override
	public void close() throws Exception {
		if (mClosed) {
			return;
		}
		
		mClosed = true;
		
		try {
			if (mCurrentTransaction != null) {
				// Exceptions from either close propagate to the caller. The log is closed even if
				// this one throws, since mClosed is already set and a second call does nothing.
				mCurrentTransaction.close();
			}
		}
		finally {
			mTxLog.close();
		}
	}

	/**
	 * Throws {@link UnsupportedOperationException} since timeouts are not
	 * supported for this manager.
	 *
	 */
	@Override
	public void setTransactionTimeout(final long theTimeout, final TimeUnit theTimeUnit) {
		// On a closed manager this throws IllegalStateException instead of
		// UnsupportedOperationException.
		checkState(!mClosed, "Cannot use a closed transaction manager");

		throw new UnsupportedOperationException();
	}
}

package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.pack.replication.tx.MultiNodeExecutionResult;
import com.selrobex.drasator.pack.replication.tx.MultiNodeTransaction;
import com.selrobex.drasator.pack.replication.tx.TxStateChangeListener;
import com.selrobex.drasator.pack.replication.util.CancellableCountDownLatch;
import com.selrobex.drasator.pack.replication.util.TxTimeouts;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TxState;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.RuntimeErrorException;

import org.apache.shiro.SecurityUtils;

/**
 * Default implementation
 */
public class DefaultMultiNodeTransaction implements MultiNodeTransaction {

	/**
	 * The id of the transaction
	 */
	private final UUID mId;

	/**
	 * The databases to divide the transaction between
	 */
	private final List<RemoteDatabase> mDatabases;

	/**
	 * The tx status object
	 */
	private final MultiNodeTransactionStatus mStatus;

	/**
	 * Configured timeouts
	 */
	private final TxTimeouts mTimeouts;

	/**
	 * Create a new tx
	 *
	 * @param theId
	 * @param theDatabases
	 * @param theStatus
	 * @param theTimeouts
	 */
	public DefaultMultiNodeTransaction(UUID theId, Iterable<RemoteDatabase> theDatabases, MultiNodeTransactionStatus theStatus, TxTimeouts theTimeouts) {
		mId = theId;
		// Copied into an immutable list, so later changes to the caller's collection do not affect
		// the transaction.
		mDatabases = ImmutableList.copyOf(theDatabases);
		mStatus = theStatus;
		mTimeouts = theTimeouts;
	}

	@Override
	public UUID id() {
		return mId;
	}

	@Override
	public Collection<RemoteDatabase> getDatabases() {
		return mDatabases;
	}

	@Override
	public boolean isDirty() throws Exception {
		return mStatus.isDirty(mId);
	}

	@Override
	public void setDirty(boolean theValue) throws Exception {
		mStatus.setDirty(mId, theValue);
	}

	@Override
	public TxState getState(String theClusterNodeId) throws Exception {
		return mStatus.getState(theClusterNodeId, mId);
	}

	@Override
	public void endTransaction() throws Exception {
		mStatus.endTransaction(mId);
	}

	@Override
	public void registerListener(TxStateChangeListener theListener) throws Exception {
		mStatus.registerListener(mId, theListener);
	}

	@Override
	public TxTimeouts getTimeouts() {
		return mTimeouts;
	}

	@Override
	public <T> MultiNodeExecutionResult<RemoteDatabase, T> begin() throws DrasatorException {
		return execute(DatabaseCallType.BEGIN, mTimeouts.getBeginTimeout());
	}

	@Override
	public <T> MultiNodeExecutionResult<RemoteDatabase, T> prepare() throws DrasatorException {
		return execute(DatabaseCallType.PREPARE, mTimeouts.getPrepareTimeout());
	}

	@Override
	public <T> MultiNodeExecutionResult<RemoteDatabase, T> commit() throws DrasatorException {
		return execute(DatabaseCallType.COMMIT, mTimeouts.getCommitTimeout());
	}

	@Override
	public <T> MultiNodeExecutionResult<RemoteDatabase, T> rollback() throws DrasatorException {
		return execute(DatabaseCallType.ROLLBACK, mTimeouts.getRollbackTimeout());
	}

	@Override
	public <T> MultiNodeExecutionResult<RemoteDatabase, T> replicate(TransactionData<?, ?> theData) throws DrasatorException {
		return execute(DatabaseCallType.REPLICATE, mTimeouts.getReplicateTimeout(), Optional.of(theData));
	}

	/**
	 * Execute an operation against all of the databases with a specific tx id
	 *
	 * @param theType
	 * @param theTime
	 * @return
	 * @throws DrasatorException
	 */
	private <T> MultiNodeExecutionResult<RemoteDatabase, T> execute(DatabaseCallType theType, long theTime) throws DrasatorException {
		return execute(theType, theTime, Optional.<TransactionData<?, ?>>absent());
	}

	/**
	 * Execute an operation against all of the databases with a specific tx id
	 *
	 * @param theType
	 * @param theTime
	 * @param theData
	 * @return
	 * @throws DrasatorException
	 */
	private <T> MultiNodeExecutionResult<RemoteDatabase, T> execute(DatabaseCallType theType, long theTime, Optional<TransactionData<?, ?>> theData) throws DrasatorException {
		try {
			// The transaction is flagged dirty for as long as a phase is in flight. The flag is
			// cleared only after the results are gathered, including after a timeout.
			setDirty(true);
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}

		// One count per database. Each call counts down in its finally block, whatever the
		// outcome. With no databases the count is zero, so await returns at once and the result is
		// empty.
		final CancellableCountDownLatch aLatch = new CancellableCountDownLatch(mDatabases.size());
		final ConcurrentMap<RemoteDatabase, Exception> aExceptionsMap = Maps.newConcurrentMap();
		// for each database, execute the call wrapped by a secured database call
		for (RemoteDatabase aDB : mDatabases) {
			// Binds the calling Shiro subject, so each call runs on the executor thread with the
			// caller's security context.
			DrasatorExecutor.execute(SecurityUtils.getSubject().associateWith(new DatabaseCall(theType, aDB, mId, aExceptionsMap, theData, aLatch)));
		}
		// The timeout is in milliseconds, taken from the configured timeouts for this phase.
		boolean aSuccess = aLatch.await(theTime, TimeUnit.MILLISECONDS);
		if (!aSuccess) {
			// add any databases without any recorded response to the exception map as a timeout
			TimeoutException aTimeout = new TimeoutException();
			for (RemoteDatabase aDB : mDatabases) {
				// putIfAbsent keeps the entries of databases that already answered. Only the
				// silent ones get the shared TimeoutException.
				aExceptionsMap.putIfAbsent(aDB, aTimeout);
			}
		}
		// clear out non-exceptions
		Iterables.removeIf(aExceptionsMap.values(), Predicates.equalTo(NO_EXCEPTION));
		try {
			setDirty(false);
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}
		return new MultiNodeExecutionResult<>(aExceptionsMap);
	}

	/**
	 * Success marker, matched by identity. It is needed because a concurrent map does not accept
	 * null values.
	 */
	private static final Exception NO_EXCEPTION = new Exception();

	/**
	 * Types of calls which can be performed on the databases
	 */
	private static enum DatabaseCallType {
		BEGIN, REPLICATE, PREPARE, COMMIT, ROLLBACK
	}

	/**
	 * Secured database call, storing any exceptions which occur during the operation and counting down the latch the operation is complete
	 */
	private static class DatabaseCall implements Callable<Void> {

		private CancellableCountDownLatch mLatch;
		private DatabaseCallType mType;
		private RemoteDatabase mDB;
		private UUID mTxId;

		@SuppressWarnings("all")
		private TransactionData mData;
		private Map<RemoteDatabase, Exception> mExceptions;

		DatabaseCall(DatabaseCallType theType, RemoteDatabase theDB, UUID theTxId, ConcurrentMap<RemoteDatabase, Exception> theExceptions, Optional<TransactionData<?, ?>> theData, CancellableCountDownLatch theLatch) {
			mType = theType;
			mDB = theDB;
			mTxId = theTxId;
			mExceptions = theExceptions;
			// Null for every call type except REPLICATE.
			mData = theData.orNull();
			mLatch = theLatch;
		}

		@Override
		public Void call() throws Exception {
			try {
				switch (mType) {
					case BEGIN:
						mDB.begin(mTxId);
						break;
					case REPLICATE:
						mDB.replicate(mTxId, mData);
						break;
					case COMMIT:
						mDB.commit(mTxId);
						break;
					case PREPARE:
						mDB.prepare(mTxId);
						break;
					case ROLLBACK:
						mDB.rollback(mTxId);
				}
				mExceptions.put(mDB, NO_EXCEPTION);
			}
			catch (Error e) {
				// Errors are wrapped so the map holds only Exceptions and a failing call still
				// counts down the latch.
				mExceptions.put(mDB, new RuntimeErrorException(e));
			}
			catch (Exception e) {
				mExceptions.put(mDB, e);
			}
			finally {
				mLatch.countDown();
			}
			return null;
		}
	}
}

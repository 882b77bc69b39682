/*
 * Coordinates a group of resource transactions through a two-phase commit, writing each step to a
 * shared TxLog and posting lifecycle events on its own EventBus. The expected order is begin, then
 * join while Active, then commit, or prepare and then commit or rollback. Commit first asks each
 * child to prepare and then commits each one; any failure goes to doRollback, which rolls back the
 * children and moves the state to Rolledback or Unknown. closeTransaction notifies the close
 * callback, closes the children, writes a done record and clears the child list. The public
 * state-changing methods hold mLock while they check and change the state.
 */
package com.selrobex.tx.api.impl;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.ResourceTransactions;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionStatus;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.event.ResourceTransactionDataEvent;
import com.selrobex.tx.api.event.TransactionBeginEvent;
import com.selrobex.tx.api.event.TransactionCloseEvent;
import com.selrobex.tx.api.event.TransactionCommitEvent;
import com.selrobex.tx.api.event.TransactionCompleteEvent;
import com.selrobex.tx.api.event.TransactionDataEvent;
import com.selrobex.tx.api.event.TransactionJoinEvent;
import com.selrobex.tx.api.event.TransactionPrepareEvent;
import com.selrobex.tx.api.event.TransactionRollbackEvent;
import com.selrobex.tx.api.event.TransactionStartEvent;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.io.Flushables;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultTransaction
	implements Transaction {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTransaction.class);

	/**
	 * Holds the id, the log-level tx id and the current state; every state change in this class is
	 * a setState call on it.
	 */
	private final TransactionStatus mStatus;

	private final TxLog         mLog;

	/**
	 * Guards mSubTransactions and the check-then-change of state in join, begin, commit, prepare
	 * and rollback.
	 */
	private final Lock                      mLock = new ReentrantLock();
	/**
	 * Children in join order; prepare, commit and rollback go through them in this order, and
	 * closeTransaction empties it.
	 */
	private final List<ResourceTransaction> mSubTransactions = Lists.newArrayList();

	/**
	 * Called with this transaction on every closeTransaction; its boolean result is ignored. The
	 * manager in this document uses it to drop the transaction from its cache.
	 */
	private final Predicate<Transaction> mTxCloseCallback;

	private final EventBus mEventBus;

	protected DefaultTransaction(final Predicate<Transaction> theTxMgr, final TxLog theLog, final TransactionStatus theStatus) {
		Preconditions.checkNotNull(theLog, "Transaction log cannot be null");
		Preconditions.checkNotNull(theStatus, "Transaction status cannot be null");

		mTxCloseCallback = theTxMgr;
		mStatus = theStatus;

		mLog = theLog;

		// Each transaction has its own bus, so objects passed to register only get this
		// transaction's events.
		mEventBus = new EventBus();
	}

	@Override
	public String toString() {
		return String.format("Transaction(%s, %s)", mStatus.getId(), mStatus.getState());
	}

	@Override
	public void register(final Object theObj) {
		mEventBus.register(theObj);
	}

	/**
	 * Used by the manager on shutdown and on timeout. An Active transaction is rolled back, which
	 * also closes it; an Inactive one is just marked Closed. Any other state, including Prepared,
	 * is left untouched.
	 */
	void close() 
		throws FatalException, IllegalTransactionStateException {
		if (mStatus.getState() == TxState.Active) {
			rollback();
		}
		else if (mStatus.getState() == TxState.Inactive) {
			mStatus.setState(TxState.Closed);
			for (ResourceTransaction aResourceTransaction : mSubTransactions) {
				aResourceTransaction.close();
			}
		}
	}

	@VisibleForTesting
	public List<ResourceTransaction> getChildTransactions() {
		// Returns a snapshot, so callers cannot change the live list; it is empty after the
		// transaction has been closed.
		return ImmutableList.copyOf(mSubTransactions);
	}

	/**
	 * Get the current state of this transaction
	 *
	 * @return the transaction's state
	 */
	public TxState getState() {
		return mStatus.getState();
	}

	@Override
	public UUID getId() {
		return mStatus.getId();
	}

	/**
	 * Attempt to join the described transaction to this transaction.
	 */
	public void join(final ResourceTransaction theTx) 
        throws IllegalTransactionStateException, FatalException, HeuristicRollbackException {

		Preconditions.checkNotNull(theTx, "A null transaction cannot be joined");

		mLock.lock();

		try {
			Preconditions.checkArgument(!mSubTransactions.contains(theTx), "Transaction cannot be joined multiple times");

			for (ResourceTransaction aResTx : mSubTransactions) {
				// Compares resource ids by array contents, so a second, different transaction on
				// the same resource is rejected.
				if (Arrays.equals(aResTx.getResourceId(), theTx.getResourceId())) {
					if (aResTx == theTx) {
						return;
					}
					else {
						throw new IllegalArgumentException("Transaction cannot be joined, a transaction with the same resource identifier already exists");
					}
				}
			}

			// The state is checked only after the duplicate checks, so a repeated join on an
			// inactive transaction gets IllegalArgumentException, not a state error.
			TxState aState = mStatus.getState();
			if (aState != TxState.Active) {
				throw new IllegalTransactionStateException(TxState.Active, aState);
			}

			try {
				// The join record is written before the child is added. If the append fails, the
				// rollback below does not include this child; if a later step fails, it does.
				mLog.append(TxLogRecord.join(mStatus.getTxId(), theTx.getId(), theTx.getResourceId()));

				mSubTransactions.add(theTx);

				mEventBus.post(new TransactionJoinEvent(this, theTx));

				// Re-posts data events from this child on this transaction's bus, with this
				// transaction as their owner. Events whose source is another transaction are
				// ignored.
				ResourceTransactions.listenFor(theTx, ResourceTransactionDataEvent.class, new Function<ResourceTransactionDataEvent, Void>() {
					@Override
					public Void apply(final ResourceTransactionDataEvent theEvent) {
						if (theTx.equals(theEvent.getSource())) {
							mEventBus.post(new TransactionDataEvent(DefaultTransaction.this, theEvent.getSource(), theEvent.getData()));
						}
						return null;
					}
				});
			}
			catch (Throwable e) {
				try {
					// A non-null reason makes doRollback throw HeuristicRollbackException with
					// that message once the children are rolled back, and the finally block still
					// closes the transaction.
					doRollback(mSubTransactions, true, "Child transaction failed to join, cannot proceed");
				}
				finally {
					closeTransaction();
				}

				throw new HeuristicRollbackException("Could not write to log, transaction rolled back");
			}
		}
		finally {
			mLock.unlock();
		}
	}

	/**
	 * 
	 * Complete the transaction
	 * 
	 * @param theNewState
	 * @throws FatalException 
	 */
	private void completeTransaction(final TxState theNewState) 
		throws FatalException {
		// The state is set and the events are posted before the complete record is written, so a
		// log failure leaves the new state in place and throws FatalException.
		mStatus.setState(theNewState);
		switch (theNewState) {
			case Committed:
				mEventBus.post(new TransactionCommitEvent(this));
				break;
			case Rolledback:
				mEventBus.post(new TransactionRollbackEvent(this));
		}
		// Posted for every target state, after the commit or rollback event when there is one.
		mEventBus.post(new TransactionCompleteEvent(this));

		try {
			mLog.append(TxLogRecord.complete(mStatus.getTxId()));
		}
		catch (IOException e) {
			throw new FatalException("Could not write to transaction log", e);
		}
	}

	/**
	 * Close an already committed or rolledback transaction
	 *
	 */
	private void closeTransaction() 
		throws FatalException {
		// Order: close event, manager callback, children closed, done record, flush, then the list
		// is cleared. A failed done record throws before the flush and the clear, so the children
		// stay listed.
		mEventBus.post(new TransactionCloseEvent(this));
		mTxCloseCallback.apply(this);

		for (ResourceTransaction aResourceTransaction : mSubTransactions) {
			aResourceTransaction.close();
		}

		try {
			mLog.append(TxLogRecord.done(mStatus.getTxId()));
		}
		catch (IOException e) {
			throw new FatalException("Could not write to transaction log", e);
		}

		// Guava's flushQuietly logs an IOException and does not throw it.
		Flushables.flushQuietly(mLog);

		mSubTransactions.clear();
	}

	/**
	 *
	 * Record that this transaction has started
	 *
	 * @throws IllegalTransactionStateException 
	 * @throws FatalException 
	 */
	public void begin() 
		throws IllegalTransactionStateException, FatalException {
		mLock.lock();

		try {
			TxState aState = mStatus.getState();
			if (aState != TxState.Inactive) {
				throw new IllegalTransactionStateException(TxState.Inactive, aState);
			}

			// The state is set before the start record is written, so a failed append is caught
			// below and the state becomes Unknown.
			mStatus.setState(TxState.Active);

			mLog.append(TxLogRecord.started(mStatus.getId(), mStatus.getTxId()));

			mEventBus.post(new TransactionBeginEvent(this));
		}
		catch (Throwable e) {
			// A state error is rethrown as it is and leaves the state unchanged; any other failure
			// turns into Unknown plus FatalException.
			Throwables.propagateIfInstanceOf(e, IllegalTransactionStateException.class);

			mStatus.setState(TxState.Unknown);
			throw new FatalException("Failed to record start status in log", e);
		}
		finally {
			mLock.unlock();
		}
	}

	/**
	 * Commit all transactions.
	 *
	 * @throws IllegalTransactionStateException 
	 * @throws FatalException 
	 * @throws HeuristicMixedException 
	 */
	public void commit() 
		throws IllegalTransactionStateException, FatalException, HeuristicMixedException, HeuristicRollbackException {

		mLock.lock();
		try {

			TxState aState = mStatus.getState();
			// From Active, commit runs the prepare phase itself. From Prepared, a separate prepare
			// already ran, so it goes straight to the second phase.
			if (aState == TxState.Active) {
				runPreparePhase();

				// Read again because the prepare phase moves the state to Prepared or, when
				// preparing fails, through rollback.
				aState = mStatus.getState();
			}

			if (aState != TxState.Prepared) {
				throw new IllegalTransactionStateException(TxState.Active, aState);
			}

			// Records which children committed, so the failure path rolls back only the rest.
			final List<ResourceTransaction> aCommittedTransactions = Lists.newLinkedList();

			mStatus.setState(TxState.Committing);

			try {
				for (final ResourceTransaction aTx : mSubTransactions) {
					aTx.commit(mLog);

					aCommittedTransactions.add(aTx);
				}

				completeTransaction(TxState.Committed);

				mLog.flush();
			}
			catch (Exception e) {
				LOGGER.debug("There was an error while committing a transaction, rollback procedure has been initiated", e);

				Exception aCommitFailure = e;

				List<ResourceTransaction> aNotCommitted = Lists.newLinkedList(mSubTransactions);
				aNotCommitted.removeAll(aCommittedTransactions);

				// With theComplete false and no reason, doRollback only sets Rolledback. A failed
				// child rollback instead throws FatalException, which skips the heuristic
				// exceptions below.
				doRollback(aNotCommitted, false, null);

				if (aCommittedTransactions.isEmpty()) {
					completeTransaction(TxState.Rolledback);

					throw new HeuristicRollbackException("Transaction failed to commit, all sub transactions were successfully rolled back.", aCommitFailure);
				}
				else {
					mStatus.setState(TxState.Unknown);

					throw new HeuristicMixedException("Transaction failed to fully commit, some resources were committed while others were rolled back. Transaction will need to be fully recovered to avoid lost information.", aCommitFailure);
				}
			}
		}
		finally {
			// The transaction is closed whatever the outcome, even when the initial state check
			// fails, and only after the lock is released.
			mLock.unlock();

			closeTransaction();
		}
	}

	@Override
	public void prepare() 
		throws HeuristicRollbackException, FatalException, IllegalTransactionStateException {
		mLock.lock();

		// A successful prepare leaves the transaction open in Prepared for a later commit or
		// rollback; any failure, including a wrong starting state, closes it.
		boolean aPrepared = false;

		try {
			TxState aState = mStatus.getState();
			if (aState != TxState.Active) {
				throw new IllegalTransactionStateException(TxState.Active, aState);
			}

			runPreparePhase();

			aPrepared = true;
		}
		finally {
			mLock.unlock();

			if (!aPrepared) {
				closeTransaction();
			}
		}
	}

	/**
	 * The commit process at the sub transaction level has two phases, each phase has a separate
	 * entry in the transaction log.  During the first phase, the sub transactions are asked if
	 * they are able to be committed at this time - have they successfully logged their data to
	 * disk, for example.
     *
	 * The second phase of the commit is where it all actually gets committed.
	 *
     * @throws HeuristicRollbackException
	 * @throws FatalException
	 */
	private void runPreparePhase()
        throws HeuristicRollbackException, FatalException {

		// The event is posted before anything is logged, so listeners see it even when the commit
		// record then fails to write.
		mEventBus.post(TransactionStartEvent.commitStarted(this));

		try {
			// log the start of the commit process
			mLog.append(TxLogRecord.commit(mStatus.getTxId()));

			mStatus.setState(TxState.Preparing);

			PrepareResult aPrepareResult = computePrepareResult();

			// A failed result rolls back every child and completes as Rolledback. The reason makes
			// doRollback throw HeuristicRollbackException to the caller.
			if (!aPrepareResult.isSuccess()) {
				doRollback(mSubTransactions, true, aPrepareResult.reason());

				return;
			}
			else {
				mStatus.setState(TxState.Prepared);

				mEventBus.post(new TransactionPrepareEvent(this));
			}
		}
		catch (IOException e) {
			throw new FatalException("Could not log transaction commit start or prepare status", e);
		}
	}

	private PrepareResult computePrepareResult() throws IOException {

		// The prepared record is written before any child is asked, so it marks the phase, not its
		// outcome.
		mLog.append(TxLogRecord.prepared(mStatus.getTxId()));

		try {
			PrepareResult aReadyToProceed = PrepareResult.success();

			for (final ResourceTransaction aTx : mSubTransactions) {
				try {

					// Every child is asked even after one has failed. The results are combined
					// with and, so a single failure fails the whole result.
					PrepareResult aPrepare = aTx.prepare(mLog);

					aReadyToProceed = aPrepare.and(aReadyToProceed);

					if (!aPrepare.isSuccess()) {
						LOGGER.debug("{} signaled that it was not able to be prepared and cannot proceed, the transaction will be rolled back.", aTx);
					}
				}
				catch (Throwable throwable) {
					String aBaseMsg = String.format("There was a fatal failure during preparation of %s", mStatus.getId());
					LOGGER.error(aBaseMsg, throwable);

					// The exception message, when present, is appended after a space so the
					// failure reason names both the transaction and the cause.
					String aMsg = aBaseMsg + (throwable.getMessage() != null ? " " + throwable.getMessage() : "");

					aReadyToProceed = aReadyToProceed.and(PrepareResult.failure(aMsg));
				}
			}

			return aReadyToProceed;
		}
		finally {
			// we'll flush the log here to make sure everything that needs to be on disk is on
			// disk
			mLog.flush();
		}
	}

	private void rollbackTransactions(final Collection<ResourceTransaction> theTxs) 
		throws FatalException {

		boolean aSuccess = true;

		// Each child is tried even after an earlier one fails. Example: three children whose
		// second rollback throws still get the first and third rolled back, and then one
		// FatalException is thrown.
		for (final ResourceTransaction aTx : theTxs) {
			try {
				aTx.rollback(mLog);
			}
			catch (ResourceTransactionException e) {
				aSuccess = false;
			}
			catch (IOException e) {
				aSuccess = false;
			}
			catch (Throwable e) {
				LOGGER.debug("Unexpected exception thrown during rollback", e);
				aSuccess = false;
			}
		}

		if (!aSuccess) {
			throw new FatalException("Transaction rollbacks failed, some were rolled back while others were not.  Recovery is required.");
		}
	}

	/**
	 * Rollback any changes made during the transaction.
	 *
	 * @throws IllegalTransactionStateException 
	 * @throws FatalException 
	 */
	public void rollback() 
		throws IllegalTransactionStateException, FatalException {
		mLock.lock();

		try {
			TxState aState = mStatus.getState();
			// A Prepared transaction can still be rolled back, because a separate prepare leaves
			// it open.
			if (!(aState == TxState.Active || aState == TxState.Prepared)) {
				throw new IllegalTransactionStateException(TxState.Active, aState);
			}

			mEventBus.post(TransactionStartEvent.rollbackStart(this));

			try {
				// With a null reason, doRollback never throws HeuristicRollbackException, so that
				// catch is treated as impossible.
				doRollback(mSubTransactions, true, null);
			}
			catch (HeuristicRollbackException e) {
				throw new AssertionError();
			}
		}
		finally {
			try {
				// Unlike commit, the close runs while the lock is still held, and it runs after a
				// failed state check too.
				closeTransaction();
			}
			finally {
				mLock.unlock();
			}
		}
	}

	private void doRollback(final Collection<ResourceTransaction> theTransactions, final boolean theComplete, final String theReason) 
		throws HeuristicRollbackException, FatalException {
		try {
			// The rollback record is written before any child is touched. If it fails, the state
			// is unchanged and nothing is rolled back.
			mLog.append(TxLogRecord.rollback(mStatus.getTxId()));
		}
		catch (IOException e) {
			throw new FatalException("Could not log beginning of rollback, transaction is in-doubt and requires manual recovery.", e);
		}

		mStatus.setState(TxState.RollingBack);

		try {
			rollbackTransactions(theTransactions);
		}
		catch (FatalException e) {
			// Some children may have rolled back while others did not, so the outcome is recorded
			// as Unknown.
			mStatus.setState(TxState.Unknown);
			throw e;
		}

		// True writes the complete record and posts the rollback and complete events. The commit
		// failure path passes false and only sets the state.
		if (theComplete) {
			completeTransaction(TxState.Rolledback);
		}
		else {
			mStatus.setState(TxState.Rolledback);
		}

		// Thrown only after the rollback has finished, so callers that get this exception know the
		// children were rolled back.
		if (theReason != null) {
			throw new HeuristicRollbackException(theReason);
		}
	}
}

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
import com.selrobex.tx.api.TransactionData;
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

/**
 * <p>The default transaction implementation.</p>
 *
 */
public final class DefaultTransaction implements Transaction {

	/**
	 * The Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTransaction.class);

	/**
	 * The lock for this transaction, so that methods may be executed serially.
	 */
	private final Lock mLock = new ReentrantLock();
	
	/**
	 * Contains all of the joined resource transactions.
	 */
	private final List<ResourceTransaction> mSubTransactions = Lists.newArrayList();

	/**
	 * The durable transaction log, this will keep track of the progress of the transaction in the case of a failure which requires
	 * manual intervention to roll back or commit the changes in this transaction.
	 */
	private final TxLog mLog;

	/**
	 * The callback invoked when this transaction is closed.
	 */
	private final Predicate<Transaction> mTxCloseCallback;
	
	/**
	 * The event bus for local event propagation, other resources can listen for various actions of this transaction 
	 */
	private final EventBus mEventBus;
	
	/**
	 * The Transaction status.
	 */
	private final TransactionStatus mStatus;

	/**
	 * Create a transaction with the provided arguments.
	 *
	 * @param theCallback   The callback to invoke when the transaction is closed.
	 * @param theLog        The transaction log.
	 * @param theStatus     The transaction status.
	 */
	protected DefaultTransaction(final Predicate<Transaction> theCallback,
	                             final TxLog theLog,
	                             final TransactionStatus theStatus) {
		Preconditions.checkNotNull(theLog, "Transaction log cannot be null");
		Preconditions.checkNotNull(theStatus, "Transaction status cannot be null");

		mTxCloseCallback = theCallback;
		mStatus = theStatus;

		mLog = theLog;

		mEventBus = new EventBus();
	}
	
	@Override
	public String toString() {
		return String.format("Transaction(%s, %s)", mStatus.getId(), mStatus.getState());
	}
	
	public void register(final Object theObj) {
		mEventBus.register(theObj);
	}

	/**
	 * Called by the transaction manager when the client closes the transaction. Do not call the complete method here.
	 */
	void close() throws FatalException, IllegalTransactionStateException {
		// Active rolls back and closes. Inactive closes the resources without writing any log
		// record. Every other state is left untouched.
		if (mStatus.getState() == TxState.Active) {
			// the client did not commit the transaction, so roll back all the resources i.e., connections etc.
			rollback();
		}
		else if (mStatus.getState() == TxState.Inactive) {
			mStatus.setState(TxState.Closed);

			for (final ResourceTransaction aResourceTransaction : mSubTransactions) {			
				// this is special since we weren't in a fully functional started
				// state, therefore it's easy to just clean the resources here, within
				// the close call, and not to have to go through the 'cleaning' step since we consider
				// this a 'safe' close
				aResourceTransaction.close();
			}
		}
	}
	
	@VisibleForTesting
	public List<ResourceTransaction> getChildTransactions() {
		return ImmutableList.copyOf(mSubTransactions);
	}

	@Override
	public TxState getState() {
		return mStatus.getState();
	}

	@Override
	public void appendToTransactionLog(final TransactionData theTransactionData, final long theResourceTxId) {
		try {
			mLog.append(TxLogRecord.update(theTransactionData, theResourceTxId));
		}
		catch (IOException theE) {
			// IO failures become unchecked because the interface method declares no IOException.
			throw new RuntimeException(theE);
		}
	}

	@Override
	public long getTxId() {
		return mStatus.getTxId();
	}

	@Override
	public UUID getId() {
		return mStatus.getId();
	}

	@Override
	public void join(final ResourceTransaction theTx) throws IllegalTransactionStateException,
		FatalException,
		HeuristicRollbackException {

		Preconditions.checkNotNull(theTx, "A null transaction cannot be joined");

		mLock.lock();
		try {
			// Contains relies on ResourceTransaction equality. The loop below also rejects any
			// non-meta resource whose id bytes match an already joined one.
			Preconditions.checkArgument(!mSubTransactions.contains(theTx), "Transaction cannot be joined multiple times");
			
			// Reference comparison: only the META_TRANSACTION instance skips the id check and the
			// join record.
			if (theTx.getResourceId() != ResourceTransaction.META_TRANSACTION) {	
				for (final ResourceTransaction aResTx : mSubTransactions) {
					if (Arrays.equals(aResTx.getResourceId(), theTx.getResourceId())) {
						if (aResTx == theTx) {
							// this is ok, it's already in the list
							return;
						}
						else {
							throw new IllegalArgumentException("Transaction cannot be joined, a transaction with the same resource identifier already exists");
						}
					}
				}
			}

			final TxState aState = mStatus.getState();

			// Duplicates are rejected before the state check, so a duplicate fails with
			// IllegalArgumentException in any state.
			if (aState != TxState.Active) {
				throw new IllegalTransactionStateException(TxState.Active, aState);
			}

			try {
				if (theTx.getResourceId() != ResourceTransaction.META_TRANSACTION) {
					mLog.append(TxLogRecord.join(mStatus.getTxId(),
					                             theTx.getId(),
					                             theTx.getResourceId()));
				}

				// Add it to the list of referenced resources.
				mSubTransactions.add(theTx);
				
				mEventBus.post(new TransactionJoinEvent(this, theTx));
				
				// Data events are forwarded only when this resource is their source.
				ResourceTransactions.listenFor(theTx, ResourceTransactionDataEvent.class, new Function<ResourceTransactionDataEvent, Void>() {
					@Override
					public Void apply(ResourceTransactionDataEvent theEvent) {
						if (theTx.equals(theEvent.getSource())) {
							mEventBus.post(new TransactionDataEvent(DefaultTransaction.this, theEvent.getSource(), theEvent.getData()));
						}
						
						return null;
					}
				});
			}
			catch (final Throwable aE) {
				// Any failure while joining rolls back every joined resource and closes the
				// transaction. Given a reason, doRollback throws its own exception; the finally
				// still runs closeTransaction.
				try {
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
	
	private void completeTransaction(TxState theNewState) throws FatalException {
		// Events are posted before the complete record is written. A log failure therefore
		// surfaces as FatalException after listeners have already seen completion.
		mStatus.setState(theNewState);
		
		switch (theNewState) {
			case Committed:
				mEventBus.post(new TransactionCommitEvent(this));
				break;
			case Rolledback:
				mEventBus.post(new TransactionRollbackEvent(this));
				break;
		}
		
		mEventBus.post(new TransactionCompleteEvent(this));
		
		try {
			mLog.append(TxLogRecord.complete(mStatus.getTxId()));
		}
		catch (final IOException e) {
			throw new FatalException("Could not write to transaction log", e);
		}
	}
	
	private void closeTransaction() throws FatalException {
		// Order: close event, then callback (its result is ignored), then resource close, then the
		// done record, then a quiet flush. The list is cleared only if the done record was
		// written.
		mEventBus.post(new TransactionCloseEvent(this));
		
		mTxCloseCallback.apply(this);
		
		for (final ResourceTransaction aResourceTransaction : mSubTransactions) {
			aResourceTransaction.close();
		}

		try {
			// Mark the done write
			// We've closed down this transaction and it's resources,
			// so we can complete this TX context.
			mLog.append(TxLogRecord.done(mStatus.getTxId()));
		}
		catch (final IOException e) {
			// That would require manual intervention so as to know any data resources which previously
			// were rolled back may have to be brought up in the same manner once again
			throw new FatalException("Could not write to transaction log", e);
		}

		Flushables.flushQuietly(mLog);

		mSubTransactions.clear();
	}

    @Override
    public void begin() throws IllegalTransactionStateException, FatalException {
        mLock.lock();

        try {
            final TxState aState = mStatus.getState();

            if (aState != TxState.Inactive) {
                throw new IllegalTransactionStateException(TxState.Inactive, aState);
            }

            mStatus.setState(TxState.Active);

            // Immediately write to the log that we have started a new transaction.
            mLog.append(TxLogRecord.started(mStatus.getId(), mStatus.getTxId()));
            
            mEventBus.post(new TransactionBeginEvent(this));
        }
        catch (final Throwable aE) {
        	// A wrong-state error is rethrown unchanged and the state is left as it was. Any other
        	// failure marks the transaction Unknown.
        	Throwables.propagateIfInstanceOf(aE, IllegalTransactionStateException.class);
        	
        	// change to unknown, the transaction is dead
            mStatus.setState(TxState.Unknown);

            throw new FatalException("Failed to record start status in log", aE);
        }
        finally {
            mLock.unlock();
        }
    }

    @Override
    public void commit()  throws IllegalTransactionStateException,
	                          FatalException,
	                          HeuristicMixedException,
	                          HeuristicRollbackException {
        mLock.lock();
        try {

	        TxState aState = mStatus.getState();

	        // From Active the prepare phase runs inline. If it rolls back without throwing, the
	        // state is no longer Prepared and the check below rejects the commit.
	        if (aState == TxState.Active) {
	            runPreparePhase();

	            aState = mStatus.getState();
            }

            if (aState != TxState.Prepared) {
                throw new IllegalTransactionStateException(TxState.Active, aState);
            }

            final List<ResourceTransaction> aCommittedTransactions = Lists.newLinkedList();

            mStatus.setState(TxState.Committing);

            try {
                // First, perform each of the commits and mark per-commit,
                // before completing the overall transaction.

                for (final ResourceTransaction aTx : mSubTransactions) {
                    // now we must commit the changes
                    aTx.commit(mLog);
                    // Tracked so that a failure rolls back only the resources that have not
                    // committed.
                    aCommittedTransactions.add(aTx);
                }
                
				completeTransaction(TxState.Committed);

                mLog.flush();
            }
            catch (final Exception aE) {
                // Every resource committed, so only the final log writes failed; the committed state stands.
                if (aCommittedTransactions.size() == mSubTransactions.size()) {
                    Throwables.propagateIfInstanceOf(aE, FatalException.class);
                    throw new FatalException("Could not write to transaction log", aE);
                }

            	LOGGER.debug("There was an error while committing a transaction, rollback procedure has been initiated", aE);
            	
                // 1. we must roll back everything that we haven't already committed
                final List<ResourceTransaction> aNotCommitted = Lists.newLinkedList(mSubTransactions);
                aNotCommitted.removeAll(aCommittedTransactions);
                // 2. we must indicate the failed state of the commit

                doRollback(aNotCommitted, false, null);

                // if we didn't commit anything, we can consider our state to be rolled back
                // everything was rolled back successfully.
                if (aCommittedTransactions.isEmpty()) {
					completeTransaction(TxState.Rolledback);

                    throw new HeuristicRollbackException("Transaction failed to commit, all sub transactions were successfully rolled back.", aE);
                }
                else {
                    // Mixed outcome: no complete record is written, so the transaction stays open
                    // for recovery.
                    mStatus.setState(TxState.Unknown);

                    // We may have rolled-back at least one and committed at least one.
                    throw new HeuristicMixedException("Transaction failed to fully commit, some resources were committed while others were rolled back. Transaction will need to be fully recovered to avoid lost information.", aE);
                }
            }
        }
        finally {
            // Runs for every outcome, including a wrong-state error, so any commit call ends the
            // transaction. As in rollback(), closeTransaction runs while the lock is held.
            try {
                closeTransaction();
            }
            finally {
                mLock.unlock();
            }
        }
    }

    @Override
    public void prepare() throws HeuristicRollbackException,
	                             FatalException,
	                             IllegalTransactionStateException {
        mLock.lock();

        boolean aPrepared = false;
        try {
            final TxState aState = mStatus.getState();

            if (aState != TxState.Active) {
                throw new IllegalTransactionStateException(TxState.Active, aState);
            }

            runPreparePhase();

            aPrepared = true;
        }
        finally {
	        // Only a failed prepare closes the transaction, including a wrong-state call. On
	        // success it stays open for commit(). As in rollback(), closeTransaction runs while the
	        // lock is held.
	        try {
		        if (!aPrepared) {
			        closeTransaction();
		        }
	        }
	        finally {
		        mLock.unlock();
	        }
        }
    }

    /**
     * This method must be guarded by the transaction
     * mLock, and therefore must ensure at the entry point that the transaction
     * holds the mLock.
     */
    private void runPreparePhase() throws HeuristicRollbackException, FatalException {
    	mEventBus.post(TransactionStartEvent.commitStarted(this));
        try {
            // The transaction-level commit record is written before any resource is prepared.
            mLog.append(TxLogRecord.commit(mStatus.getTxId()));

            mStatus.setState(TxState.Preparing);

            final PrepareResult aPrepareResult = computePrepareResult();

            if (!aPrepareResult.isSuccess()) {
                // Given a non-null reason, doRollback throws HeuristicRollbackException after
                // rolling everything back and writing the complete record.
                doRollback(mSubTransactions, true, aPrepareResult.reason());
                return;
            }
            
            mStatus.setState(TxState.Prepared);

            mEventBus.post(new TransactionPrepareEvent(this));
        }
        catch (final IOException aE) {
            throw new FatalException("Could not log transaction commit start or prepare status", aE);
        }
    }

    private PrepareResult computePrepareResult() throws IOException {
        // The prepared record is written before any resource prepares, so it does not imply
        // success.
        mLog.append(TxLogRecord.prepared(mStatus.getTxId()));

        try {
            PrepareResult aReadyToProceed = PrepareResult.success();

            // Every resource is prepared even after one fails, so each one writes its own log
            // records.
            for (final ResourceTransaction aTx : mSubTransactions) {
                // every resource is prepared, failures are accumulated into the overall result
                try {
                    final PrepareResult aPrepare = aTx.prepare(mLog);

                    aReadyToProceed = aPrepare.and(aReadyToProceed);

                    if (!aPrepare.isSuccess()) {
                        LOGGER.debug("{} signaled that it was not able to be prepared and cannot proceed, the transaction will be rolled back.", aTx);
                    }
                }
                catch (final Throwable aE) {
                    final String aBaseMsg = String.format("There was a fatal failure during preparation of %s", mStatus.getId());
                    LOGGER.error(aBaseMsg, aE);
                    // A message of "disk full" becomes the base text followed by " disk full". A
                    // null message adds nothing.
                    final String aMsg = aBaseMsg + ((aE.getMessage() != null) ? " " + aE.getMessage() : "");                        	
                    aReadyToProceed = aReadyToProceed.and(PrepareResult.failure(aMsg));
                }
            }

            return aReadyToProceed;
        }
        finally {
            // Flushed even on failure, so the resource records written so far reach the log.
            mLog.flush();
        }
    }

    private void rollbackTransactions(final Collection<ResourceTransaction> theTxs) throws FatalException {
        boolean completeRollback = true;

        // Every resource is attempted even after a failure. Any failure becomes a single
        // FatalException once all have been tried.
        for (final ResourceTransaction aTx : theTxs) {
            try {
                aTx.rollback(mLog);
            }
            catch (final ResourceTransactionException aE) {
                LOGGER.error("Transaction resource threw an unexpected exception during rollback.", aE);
                completeRollback = false;
                continue;
            }
            catch (final IOException aE) {
                LOGGER.error("There was an error writing while performing rollback.", aE);

                completeRollback = false;
                continue;
            }
            catch (final Throwable theE) {
                LOGGER.warn("Unexpected exception thrown during rollback.", theE);

                completeRollback = false;
                continue;
            }
        }

        // If any of the rollbacks did not work, we have a fatal failure.
        if (!completeRollback) {
            // This transaction is not complete, manual intervention is required.
            // Inform the caller of the failure
            throw new FatalException("Transaction rollbacks failed, some were rolled back while others were not.  Recovery is required.");
        }
    }

    @Override
    public void rollback() throws IllegalTransactionStateException, FatalException {
        mLock.lock();
        try {
            final TxState aState = mStatus.getState();

            // Rollback is allowed from Active or Prepared only.
            if (aState != TxState.Active && aState != TxState.Prepared) {
                throw new IllegalTransactionStateException(TxState.Active, aState);
            }
            
            mEventBus.post(TransactionStartEvent.rollbackStart(this));

            try {
                // With a null reason doRollback cannot throw HeuristicRollbackException.
                doRollback(mSubTransactions, true, null);
            }
            catch (final HeuristicRollbackException aE) {
                // This should never happen, no reason is given
                throw new AssertionError();
            }
        }
        finally {
        	try {
        		closeTransaction();
        	}
        	finally {
        		// The lock is released even if closeTransaction throws.
        		mLock.unlock();
        	}
        }
    }

    private void doRollback(final Collection<ResourceTransaction> theTransactions,
                            final boolean theComplete,
                            final String theReason) throws HeuristicRollbackException, FatalException {
        try {
            // The rollback record is written before the state changes. If the write fails, the
            // state is left as it was.
            mLog.append(TxLogRecord.rollback(mStatus.getTxId()));
        }
        catch (final IOException aE) {
            throw new FatalException("Could not log beginning of rollback, transaction is in-doubt and requires manual recovery.", aE);
        }

        mStatus.setState(TxState.RollingBack);

        try {
            rollbackTransactions(theTransactions);
        }
        catch (final FatalException aE) {
            // A partial rollback leaves the outcome unknown and needs recovery.
            mStatus.setState(TxState.Unknown);

            throw aE;
        }

        if (theComplete) {
            completeTransaction(TxState.Rolledback);
        }
        else {
            mStatus.setState(TxState.Rolledback);
        }

        if (theReason != null) {
             // The reason is thrown only after every resource has rolled back successfully.
             throw new HeuristicRollbackException(theReason);
        }
    }
}

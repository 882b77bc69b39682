/*
 * Coordinates a two-phase commit across the joined resource transactions, records each step in a
 * shared TxLog, and keeps its state in a TransactionStatus. begin moves the transaction from
 * Inactive to Active, and join adds participants while it is Active. prepare or commit then runs
 * the prepare phase: it asks each participant to prepare in join order and rolls everything back
 * at the first failure. commit then commits the participants in that order; on a failure it rolls
 * back the rest and throws a HeuristicRollbackException, HeuristicMixedException or
 * FatalException, depending on how far the commit got. A lock guards the public operations.
 * closeTransaction notifies the close callback, closes the participants, logs a done record and
 * empties the list.
 */
package com.selrobex.tx.api.impl;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionStatus;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Flushables;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultTransaction implements Transaction {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTransaction.class);

    /**
     * Guards state changes and the participant list against concurrent join, begin, prepare,
     * commit and rollback calls.
     */
    private final Lock mLock = new ReentrantLock();

    /**
     * Join order matters: prepare, commit and rollback walk this list in order, and commit uses
     * list positions to find the participants not yet committed.
     */
    private final List<ResourceTransaction> mSubTransactions = Lists.newArrayList();

    private final TxLog mLog;

    /**
     * The constructor does not check it for null; closeTransaction calls it on every close.
     */
    private final Consumer<Transaction> mTxCloseCallback;

    private final TransactionStatus mStatus;

    protected DefaultTransaction(final Consumer<Transaction> theTxMgr, final TxLog theLog, final TransactionStatus theStatus) {
        Preconditions.checkNotNull(theLog, "Transaction log cannot be null");
        Preconditions.checkNotNull(theStatus, "Transaction status cannot be null");

        this.mTxCloseCallback = theTxMgr;
        this.mStatus = theStatus;
        mLog = theLog;
    }

    @Override
    public String toString() {
        return String.format("Transaction(%s, %s)", this.mStatus.getId(), mStatus.getState());
    }

    /**
     * An Active transaction is rolled back, which also closes it; an Inactive one is marked Closed
     * and its participants closed; other states are left as they are.
     */
    void close() throws FatalException, IllegalTransactionStateException {
        LOGGER.debug("Closing transaction {}", getId());
        TxState aState = this.mStatus.getState();
        if (aState == TxState.Active) {
            rollback();
        }
        else if (aState == TxState.Inactive) {
            mStatus.setState(TxState.Closed);
            mSubTransactions.forEach(ResourceTransaction::close);
        }
    }

    @VisibleForTesting
    public List<ResourceTransaction> getChildTransactions() {
        // This returns a copy, so callers cannot change the participant list.
        return ImmutableList.copyOf(mSubTransactions);
    }

    @Override
    public TxState getState() {
        return mStatus.getState();
    }

    @Override
    public void appendToTransactionLog(final TransactionData theTransactionData, final long theResourceTxId) {
        try {
            // An IOException from the log is wrapped in an unchecked exception, because the
            // interface method declares no checked exception.
            mLog.append(TxLogRecord.update(theTransactionData, theResourceTxId));
        }
        catch (IOException theE) {
            throw new RuntimeException(theE);
        }
    }

    @Override
    public UUID getId() {
        return mStatus.getId();
    }

    @Override
    public long getTxId() {
        return mStatus.getTxId();
    }

    @Override
    public void join(ResourceTransaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        Preconditions.checkNotNull(theTx, "A null transaction cannot be joined");

        this.mLock.lock();

        try {
            // The same instance cannot join twice.
            Preconditions.checkState(!mSubTransactions.contains(theTx), "Transaction cannot be joined multiple times");

            // This is a reference check: meta transactions skip the one-per-resource rule and the
            // join log record, so several of them can join.
            if (theTx.getResourceId() != ResourceTransaction.META_TRANSACTION) {
                for (final ResourceTransaction aResTx : mSubTransactions) {
                    // Resource ids are compared by content here. A second participant for the same
                    // resource is rejected, and the same instance returns without change.
                    if (Arrays.equals(aResTx.getResourceId(), theTx.getResourceId())) {
                        if (aResTx != theTx) {
                            throw new IllegalArgumentException("Transaction cannot be joined, a transaction with the same resource identifier already exists");
                        }
                        else {
                            return;
                        }
                    }
                }
            }


            // State is checked only after the duplicate checks, so a duplicate fails the same way
            // in any state.
            TxState aState = mStatus.getState();
            if (aState != TxState.Active) {
                throw new IllegalTransactionStateException(mStatus.getId(), TxState.Active, aState);
            }
            try {
                if (theTx.getResourceId() != ResourceTransaction.META_TRANSACTION) {
                    mLog.append(TxLogRecord.join(mStatus.getTxId(), theTx.getId(), theTx.getResourceId()));
                }
                this.mSubTransactions.add(theTx);
            }
            catch (Throwable e) {
                try {
                    rollbackAndComplete();
                }
                finally {
                    closeTransaction();
                }

                throw new HeuristicRollbackException("Child transaction failed to join, cannot proceed", e);
            }
        }
        finally {
            this.mLock.unlock();
        }
    }

    private void completeTransaction(TxState theNewState) throws FatalException {
        // The state is set before the complete record is written, so a log failure leaves the new
        // state in place and raises a FatalException.
        this.mStatus.setState(theNewState);
        try {
            mLog.append(TxLogRecord.complete(mStatus.getTxId()));
        }
        catch (IOException e) {
            throw new FatalException("Could not write to transaction log", e);
        }
    }

    private void closeTransaction() {
        LOGGER.debug("Closing transaction after action complete {}", getId());

        // The callback runs first, before the participants are closed and the done record is
        // written.
        mTxCloseCallback.accept(this);

        // TODO: notify all listeners

        // close all child transactions
        mSubTransactions.forEach(ResourceTransaction::close);

        try {
            mLog.append(TxLogRecord.done(mStatus.getId(), mStatus.getTxId()));
        } catch(Exception e){
            LOGGER.warn("Could not write to transaction log", e);
        }

        Flushables.flushQuietly(mLog);

        // Emptying the list keeps later close or rollback calls from touching these participants
        // again.
        mSubTransactions.clear();
    }

    @Override
    public void begin() throws IllegalTransactionStateException, FatalException {
        this.mLock.lock();
        try {
            final TxState aState = mStatus.getState();
            // Only an Inactive transaction can begin; a second begin fails here.
            if (aState != TxState.Inactive) {
                throw new IllegalTransactionStateException(mStatus.getId(), TxState.Inactive, aState);
            }
            this.mStatus.setState(TxState.Active);
            try {
                mLog.append(TxLogRecord.started(mStatus.getId(), mStatus.getTxId()));
            }
            catch (IOException e) {
                // A failed start record is only logged; the state stays Active.
                LOGGER.warn("Could not write to transaction log", e);
            }
        }
        catch (Throwable e) {
            // A state error is rethrown unchanged. Any other failure marks the status Unknown and
            // becomes a FatalException.
            Throwables.propagateIfInstanceOf(e, IllegalTransactionStateException.class);
            this.mStatus.setState(TxState.Unknown);
            throw new FatalException("Failed to record start status in log", e);
        }
        finally {
            this.mLock.unlock();
        }
    }

    @Override
    public void commit() throws IllegalTransactionStateException, FatalException, HeuristicMixedException, HeuristicRollbackException {
        this.mLock.lock();
        boolean aShouldClose = false;
        try {
            TxState aState = mStatus.getState();
            if (aState == TxState.Active) {
                // This is set before preparing, so a failed prepare, which already rolled
                // everything back, still closes the transaction in the finally block.
                aShouldClose = true;
                runPreparePhase();
                aState = mStatus.getState();
            }
            // A transaction prepared earlier by prepare() arrives here as Prepared and goes
            // straight to commit; any other state is reported with Active as the expected state.
            if (aState != TxState.Prepared) {
                throw new IllegalTransactionStateException(mStatus.getId(), TxState.Active, aState);
            }
            else {
                // TODO: handle if crash here
                boolean aFailedCommitRolledback = false;
                int aCommitted = 0;
                this.mStatus.setState(TxState.Committing);
                // sub transactions could throw unknown exceptions and it's only at this point that it's acceptible
                // to close.
                aShouldClose = true;

                try {
                    for (ResourceTransaction aTx : this.mSubTransactions) {
                        // Each participant writes its own commit record; aCommitted counts the
                        // participants that succeeded, in list order.
                        aTx.commit(mLog);
                        aCommitted++;
                    }
                    completeTransaction(TxState.Committed);
                    mLog.flush();
                }
                catch (IOException ioE) {
                    // An IOException from a participant's log write or from the final flush is
                    // rethrown unchecked, without the rollback below.
                    throw new RuntimeException("Failed to write to tx log", ioE);
                }
                catch (Exception e) {
                    // When every participant committed, the failure came from completeTransaction,
                    // and its FatalException is passed on unchanged.
                    if (aCommitted == this.mSubTransactions.size()) {
                        Throwables.propagateIfInstanceOf(e, FatalException.class);
                    }
                    LOGGER.debug("There was an error while committing a transaction, rollback procedure has been initiated", e);
                    // This covers the failing participant and everything after it; with 3
                    // participants and the second failing, aCommitted is 1, so the sublist holds
                    // the second and third.
                    List<ResourceTransaction> aNotCommitted = this.mSubTransactions.subList(aCommitted, this.mSubTransactions.size());
                    List<ResourceTransaction> aRolledbackTransactions = rollbackTransactions(aNotCommitted);

                    // a resource transaction failed to be committed but rolled back successfully, no mixed heuristic issues
                    aFailedCommitRolledback = aRolledbackTransactions.contains(mSubTransactions.get(aCommitted));

                    // Example: if the first participant fails and its rollback succeeds, nothing
                    // was committed, so the transaction ends Rolledback with a
                    // HeuristicRollbackException.
                    if ((aCommitted == 0) && aFailedCommitRolledback) {
                        // nothing was committed successfully, problematic committer was successfully rolled-back, nothing left to do.
                        // we should be ok to complete at this point
                        completeTransaction(TxState.Rolledback);
                        throw new HeuristicRollbackException("Transaction failed to commit, all sub transactions were successfully rolled back.", e);
                    }
                    else {
                        // something in unknown state
                        mStatus.setState(TxState.Unknown);
                    }

                    // Example: if the first participant committed and the second failed but rolled
                    // back, the outcome is mixed; if the failing participant's own rollback also
                    // threw, the outcome is fatal; in both cases the state is Unknown.
                    if (aFailedCommitRolledback) {
                        throw new HeuristicMixedException("Transaction failed to fully commit, some resources were committed while others were rolled back. Transaction will need to be fully recovered to avoid lost information.", e);
                    }
                    throw new FatalException("Transaction failed to commit and there were errors during rollback, transaction is in-doubt and requires manual recovery.", e);
                }
            }
        }
        finally {
            this.mLock.unlock();
            // The lock is released before closeTransaction runs, so the close step happens outside
            // the lock.
            if (aShouldClose) {
                closeTransaction();
            }
        }
    }

    @Override
    public void prepare() throws HeuristicRollbackException, FatalException, IllegalTransactionStateException {
        this.mLock.lock();
        // It stays false on a wrong-state call or a failed prepare phase, and either case closes
        // the transaction.
        boolean aPrepared = false;
        try {
            TxState aState = mStatus.getState();
            if (aState != TxState.Active) {
                throw new IllegalTransactionStateException(mStatus.getId(), TxState.Active, aState);
            }
            runPreparePhase();
            aPrepared = true;
        }
        finally {
            this.mLock.unlock();
            if (!aPrepared) {
                closeTransaction();
            }
        }
    }

    /**
     * Writes a commit record, then moves the transaction through Preparing to Prepared; a failed
     * prepare rolls everything back, writes the complete record, and throws a
     * HeuristicRollbackException with the failure reason.
     */
    private void runPreparePhase() throws HeuristicRollbackException, FatalException {
        try {
            // TODO: this class (and now that prepare and commit are both public, a lot of other things) are shareable and can be run into an inconsistent
            // state unless locked

            mLog.append(TxLogRecord.commit(mStatus.getTxId()));

            mStatus.setState(TxState.Preparing);
            PrepareResult aPrepareResult = computePrepareResult();

            if (!aPrepareResult.isSuccess()) {
                rollbackAndComplete();
                throw new HeuristicRollbackException(aPrepareResult.reason());
            }

            mStatus.setState(TxState.Prepared);
        }
        catch (IOException ioE) {
            LOGGER.error("Failed to write to tx log", ioE);
            // On a log I/O failure the transaction is rolled back and completed, and the
            // RuntimeException carries no cause; the cause is only logged.
            rollbackAndComplete();
            throw new RuntimeException("Failed to write to tx log");
        }
    }

    /**
     * Writes a prepared record, then prepares the participants in order and stops at the first one
     * that fails or throws; the log is flushed on every exit.
     */
    private PrepareResult computePrepareResult() throws IOException {
        try {
            mLog.append(TxLogRecord.prepared(mStatus.getTxId()));

            PrepareResult aReadyToProceed = PrepareResult.success();

            for (ResourceTransaction aTx : this.mSubTransactions) {
                try {
                    PrepareResult aPrepare = aTx.prepare(mLog);
                    // The results are combined with and, so a single failure makes the combined
                    // result fail.
                    aReadyToProceed = aPrepare.and(aReadyToProceed);

                    if (!aPrepare.isSuccess()) {
                        LOGGER.debug("{} signaled that it was not able to be prepared and cannot proceed, the transaction will be rolled back.", aTx);
                        return aReadyToProceed;
                    }
                }
                catch (Throwable e) {
                    String aBaseMsg = String.format("There was a fatal failure during preparation of %s", mStatus.getId());
                    LOGGER.error(aBaseMsg, e);
                    // Example: a message "disk full" gives "There was a fatal failure during
                    // preparation of <id> disk full"; a null message leaves just the base text.
                    String aMsg = aBaseMsg + ((e.getMessage() != null) ? " " + e.getMessage() : "");
                    aReadyToProceed = aReadyToProceed.and(PrepareResult.failure(aMsg));
                    return aReadyToProceed;
                }
            }
            return aReadyToProceed;
        }
        finally {
            // The flush also runs on the early returns above, so the records written before the
            // failure reach the log.
            mLog.flush();
        }
    }

    @Override
    public void rollback() throws IllegalTransactionStateException, FatalException {
        this.mLock.lock();
        boolean aShouldClose = false;
        try {
            TxState aState = mStatus.getState();

            // A repeated rollback returns quietly instead of failing.
            if (aState == TxState.Rolledback || aState == TxState.RollingBack) {
                LOGGER.debug("Rollback has already been called for tx {}", mStatus.getId());
                return;
            }
            else if (!((aState == TxState.Active) || (aState == TxState.Prepared))) {
                throw new IllegalTransactionStateException(mStatus.getId(), TxState.Active, aState);
            }

            // From here on the transaction is closed, even if the rollback throws.
            aShouldClose = true;

            rollbackAndComplete();
        }
        finally {
            // Unlike commit, this closes while still holding the lock, and the inner finally
            // releases the lock even if closing throws.
            try {
                if (aShouldClose) {
                    closeTransaction();
                }
            }
            finally {
                this.mLock.unlock();
            }
        }
    }

    private void rollbackAndComplete() throws FatalException {
        // Participant failures are logged and swallowed, so only writing the complete record can
        // throw here.
        rollbackTransactions(mSubTransactions);
        completeTransaction(TxState.Rolledback);
    }

    private List<ResourceTransaction> rollbackTransactions(Collection<ResourceTransaction> theTransactions) {
        try {
            // A failed rollback record is only logged, so the participants are still rolled back.
            mLog.append(TxLogRecord.rollback(mStatus.getTxId()));
        }
        catch (IOException e) {
            LOGGER.warn("Could not write to transaction log", e);
        }

        mStatus.setState(TxState.RollingBack);
        List<ResourceTransaction> aRolledbackTransactions = Lists.newArrayList();
        for (ResourceTransaction aTx : theTransactions) {
            try {
                // One participant's failure does not stop the rest from rolling back.
                aTx.rollback(mLog);
                aRolledbackTransactions.add(aTx);
            }
            catch (Throwable t) {
                LOGGER.warn("Transaction resource threw an unexpected exception during rollback.", t);
            }
        }
        // The status becomes Rolledback even when some participants failed; the returned list
        // tells commit which ones succeeded.
        mStatus.setState(TxState.Rolledback);
        return aRolledbackTransactions;
    }
}

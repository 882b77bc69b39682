package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.impl.DefaultTransactionManager;
import com.selrobex.tx.api.logging.Log;
import com.selrobex.tx.api.logging.Log.BranchTx;
import com.selrobex.tx.api.logging.Log.MasterTx;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.tx.api.impl.DefaultTransactionStatus.FACTORY;
import static com.selrobex.tx.api.logging.Logs.getRecoverableTransactions;
import static com.selrobex.tx.api.logging.recovery.CommitFailurePolicy.RollbackCommit;
import static com.selrobex.tx.api.logging.recovery.RecoveryError.context;
import static com.selrobex.tx.api.logging.recovery.RecoveryError.fatal;
import static com.selrobex.tx.api.logging.recovery.RecoveryError.illegal;
import static com.selrobex.tx.api.logging.recovery.RecoveryError.noRecovery;
import static com.selrobex.tx.api.logging.recovery.RecoveryResult.recoveryFailure;
import static com.selrobex.tx.api.logging.recovery.RecoveryResult.recoverySuccessful;
import static com.selrobex.tx.api.logging.recovery.RecoverySuccess.Committed;
import static com.selrobex.tx.api.logging.recovery.RecoverySuccess.Rolledback;
import static com.selrobex.tx.api.logging.recovery.RollbackFailurePolicy.MustRollback;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Predicates.and;
import static com.google.common.base.Predicates.not;
import static com.google.common.collect.Iterables.all;
import static com.google.common.collect.Iterables.any;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.isEmpty;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newLinkedHashMap;
import static java.lang.String.format;

/**
 * Instances are only made by RecoveryBuilder through the private constructor, and each is used for
 * a single recover or replay pass over one log.
 */
public final class Recovery {

    /**
     * The logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Recovery.class);

    /**
     * The log being recovered: it supplies the master transactions, resolves branch ids in
     * branches(), and is filtered down to the failed masters when a failure result is built.
     */
    private final Log mLog;

    /**
     * Gives access to the live resources: joining them to the recovery transaction, redoing or
     * undoing logged changes, and looking up per-resource rollback policies.
     */
    private final RecoveryContext mContext;

    /**
     * Decides in recoverFailedCommit whether a half-finished commit is driven forward
     * (RetryCommit) or undone; any other value, including null since the constructor does not
     * check it, takes the undo path.
     */
    private final CommitFailurePolicy mCommitFailurePolicy;

    /**
     * Fallback rollback policy used by BRANCH_DIRTY_WITHOUT_ROLLBACK when the context has none for
     * a branch's resource.
     */
    private final RollbackFailurePolicy mRollbackFailurePolicy;

    /**
     * Create a new recovery with the given log for performing recovery
     *
     * @param theLog A non-null transaction log
     * @throws java.lang.NullPointerException if the log or the context is null
     */
    private Recovery(final Log theLog, final RecoveryContext theContext, final CommitFailurePolicy theCommitFailurePolicy, final RollbackFailurePolicy theRollbackFailurePolicy) {
        checkNotNull(theLog, "Cannot recover from a null transaction log");
        checkNotNull(theContext, "Cannot recover without a RecoveryContext");

        mLog = theLog;
        mContext = theContext;
        mCommitFailurePolicy = theCommitFailurePolicy;
        mRollbackFailurePolicy = theRollbackFailurePolicy;
    }

    /**
     * Attempt to recover each non-terminal transaction in the log.  Transactions whose commit was initiated are
     * recovered as failed commits, all others as failed rollbacks.  Transactions that could not be recovered are
     * reported in the result together with the portion of the log that contains them.
     *
     * @return the result of the recovery
     * @see RecoveryResult#getCause(java.util.UUID)
     */
    private RecoveryResult recover() {
        // Both maps are linked so the result lists masters in the order the log yielded them; each
        // master that is processed ends up in exactly one of the two.
        Map<MasterTx, RecoveryError> aUnrecovered = newLinkedHashMap();
        Map<MasterTx, RecoverySuccess> aRecovered = newLinkedHashMap();

        // Each master gets its own try block, so a failure is recorded against that master and the
        // loop moves on to the next one instead of aborting the whole pass.
        for (MasterTx aTx : getRecoverableTransactions(mLog)) {
            try {
                final RecoverySuccess aSuccess;

                // A commit that was initiated may have prepared or partly committed branches, so
                // it goes through the policy-driven commit path, which can report either outcome;
                // anything else is treated as an interrupted rollback and, if that returns
                // normally, counts as Rolledback.
                if (aTx.isCommitInitiated()) {
                    aSuccess = recoverFailedCommit(aTx);
                }
                else {
                    recoverFailedRollback(aTx);
                    aSuccess = Rolledback;
                }

                aRecovered.put(aTx, aSuccess);
            }
            catch (RecoveryException e) {
                LOGGER.error("There was an error while recovering a transaction requiring that the transaction be manually recovered.", e);

                aUnrecovered.put(aTx, e.getError());
            }
            catch (Exception e) {
                LOGGER.error("There was an unchecked exception while recovering a transaction.", e);

                aUnrecovered.put(aTx, RecoveryError.fatal("There was an unexpected exception thrown during recovery, could require manual recovery of the resources involved"));
            }
        }

        // With no failures the result carries an empty log; otherwise recoveryFailure keeps only
        // the failed masters of mLog, which the caller can feed into another pass.
        if (aUnrecovered.isEmpty()) {
            return recoverySuccessful(aRecovered);
        }
        else {
            return recoveryFailure(aRecovered, aUnrecovered, mLog);
        }
    }

    private RecoveryResult replay() {
        Map<MasterTx, RecoveryError> aUnrecovered = newLinkedHashMap();
        Map<MasterTx, RecoverySuccess> aRecovered = newLinkedHashMap();

        // Unlike recover, replay visits every master in the log and acts only on complete ones;
        // incomplete masters are skipped and appear in neither map, so they are not in the
        // result's failure log either.
        for (MasterTx aTx : mLog) {
            try {
                if (aTx.isComplete()) {

                    RecoverySuccess aSuccess = recoverCompleteCommit(aTx);

                    aRecovered.put(aTx, aSuccess);
                }
            }
            catch (RecoveryException e) {
                LOGGER.error("There was an error while recovering a transaction requiring that the transaction be manually recovered.", e);

                aUnrecovered.put(aTx, e.getError());
            }
            catch (Exception e) {
                LOGGER.error("There was an unchecked exception while recovering a transaction.", e);

                aUnrecovered.put(aTx, RecoveryError.fatal("There was an unexpected exception thrown during recovery, could require manual recovery of the resources involved"));
            }
        }

        if (aUnrecovered.isEmpty()) {
            return recoverySuccessful(aRecovered);
        }
        else {
            return recoveryFailure(aRecovered, aUnrecovered, mLog);
        }
    }


    /**
     * Redoes the logged changes of a complete master inside a new transaction and reports
     * Committed when that transaction commits. Branches whose resource the context does not know
     * are skipped without error, so a partial context still commits the rest.
     */
    private RecoverySuccess recoverCompleteCommit(MasterTx theTx) throws RecoveryException {
        // Passing TxLogs.noOp() instead of mLog keeps the recovery transaction out of the log
        // being recovered; the other recovery methods build their managers the same way.
        DefaultTransactionManager aTxMgr = new DefaultTransactionManager(TxLogs.noOp(), FACTORY);

        Transaction aTx = aTxMgr.getTransaction();

        try {
            aTx.begin();

            // Each branch is joined before its redo so the redone changes belong to the recovery
            // transaction and commit or roll back together with it.
            for (BranchTx aBranchTx : branches(theTx)) {
                if (mContext.hasResource(aBranchTx.getResourceId())) {
                    mContext.join(aBranchTx.getResourceId(), aTx);
                    mContext.redo(aBranchTx.getResourceId(), aBranchTx.getChanges());
                }
            }

            aTx.commit();

            return RecoverySuccess.Committed;
        }
        catch (FatalException e) {
            forceRollback(aTx);

            throw new RecoveryException(
                    RecoveryError.context(format("There was a fatal error while attempting the recovery transaction.  Recovery cannot be" +
                                                 "re-attempted and must be resolved manually.  The error message was: %s", e.getMessage())),
                    e);
        }
        catch (HeuristicRollbackException e) {
            throw new RecoveryException(
                    RecoveryError.noRecovery(format("There was an error while attempting the recovery transaction and the entire recovery" +
                                                    "transaction was rolled back.  Recovery can safely be re-attempted. The error message was: %s", e.getMessage())),
                    e);
        }
        catch (IllegalTransactionStateException e) {
            forceRollback(aTx);

            throw new RecoveryException(
                    RecoveryError.illegal(format("The recovery transaction fell into an invalid state and was not attempted." +
                                                 "The Transaction was rolled back and can safely be re-attempted. The error message was: %s", e.getMessage())),
                    e);
        }
        catch (HeuristicMixedException e) {
            throw new RecoveryException(
                    RecoveryError.mixed(format("The recovery transaction produced mixed results leaving the state of the Transactional resources" +
                                               "still in-doubt requiring manual resolution for recovery. The error message was: %s", e.getMessage())),
                    e);
        }
        catch (Throwable e) {
            forceRollback(aTx);

            throw new RecoveryException(
                    RecoveryError.context(format("The recovery transaction potentially produced mixed results leaving the state of the Transactional resources" +
                                                 "still in-doubt requiring manual resolution for recovery. The error message was: %s", e.getMessage())),
                    e);
        }
    }


    /**
     * Attempt to recover a transaction that was in the middle of rolling back.  In this case there are only changes that
     * need to be rolled back.  The branch transactions whose resources are dirty without a rollback are re-joined and
     * their logged changes are undone.
     *
     * @param theTx the master transaction log to recover from
     * @throws RecoveryException if there is an exception while attempting to recover a failed rollback
     */
    private void recoverFailedRollback(MasterTx theTx) throws RecoveryException {

        // The dirty check runs before any transaction is begun, so if a policy lookup throws, the
        // method fails having changed nothing.
        boolean isDirtyWithoutRollback;
        try {
            isDirtyWithoutRollback = any(branches(theTx), BRANCH_DIRTY_WITHOUT_ROLLBACK);
        }
        catch (Exception e) {
            throw new RecoveryException(fatal("Could not determine the rollback status of one or more branch transactions, could not recover.  " +
                                              "No action was taken and the state of participating resources remains unchanged.  Please examine the " +
                                              "recovery context and re-try."));
        }

        // Returning here makes recover count the master as Rolledback without starting a
        // transaction.
        if (!isDirtyWithoutRollback) {
            return;
        }

        DefaultTransactionManager aTxMgr = new DefaultTransactionManager(TxLogs.noOp(), FACTORY);

        Transaction aTx = aTxMgr.getTransaction();

        try {
            aTx.begin();
            // filter applies the policy predicate lazily during iteration, so only MustRollback
            // branches are re-joined and undone and the others are left as they are. Example:
            // branches A (MustRollback) and B (another policy) give one join and one undo, both
            // for A.
            for (BranchTx aBranchTx : filter(branches(theTx), BRANCH_DIRTY_WITHOUT_ROLLBACK)) {
                mContext.join(aBranchTx.getResourceId(), aTx);
                // Undo needs the logged changes; a MustRollback branch with none cannot be
                // restored, so the whole recovery transaction is rolled back before the fatal
                // error, leaving any earlier branches' undos unapplied.
                if (isEmpty(aBranchTx.getChanges())) {
                    forceRollback(aTx);

                    throw new RecoveryException(RecoveryError.fatal("Resource required full rollback to recover the rollback failure, but the changes were not logged, " +
                                                                    "and the resource is marked as dirty without a rollback.  Manual recovery is required"));
                }
                mContext.undo(aBranchTx.getResourceId(), aBranchTx.getChanges());
            }
            // Committing makes the undos of all selected branches of this master take effect
            // together.
            aTx.commit();
        }
        catch (FatalException e) {
            throw new RecoveryException(fatal(format("There was a fatal error while attempting the recovery transaction.  Recovery cannot be" +
                                                     "re-attempted and must be resolved manually.  The error message was: %s", e.getMessage())),
                                        e);
        }
        catch (HeuristicRollbackException e) {
            throw new RecoveryException(noRecovery(format("There was an error while attempting the recovery transaction and the entire recovery" +
                                                          "transaction was rolled back.  Recovery can safely be re-attempted. The error message was: %s", e.getMessage())),
                                        e);
        }
        catch (IllegalTransactionStateException e) {
            forceRollback(aTx);

            throw new RecoveryException(illegal(format("The recovery transaction fell into an invalid state and was not attempted." +
                                                       "The Transaction was rolled back and can safely be re-attempted. The error message was: %s", e.getMessage())),
                                        e);
        }
        catch (HeuristicMixedException e) {
            throw new RecoveryException(RecoveryError.mixed(format("The recovery transaction produced mixed results leaving the state of the Transactional resources" +
                                                                   "still in-doubt requiring manual resolution for recovery. The error message was: %s", e.getMessage())),
                                        e);
        }
        catch (RecoveryContextException e) {
            forceRollback(aTx);

            throw new RecoveryException(context(format("The recovery transaction produced mixed results leaving the state of the Transactional resources" +
                                                       "still in-doubt requiring manual resolution for recovery.The error message was: %s", e.getMessage())),
                                        e);
        }

    }

    /**
     * Attempt to recover a transaction that is in the midst of committing.  This may have already prepared, and
     * partially committed transactions, or it may not have prepared yet, or anywhere in between.
     * <br/>
     * If the transaction is neither prepared nor are all changes of its branches logged, it is treated as rolled back,
     * unless a branch that was not rolled back is dirty without rollback, which requires manual resolution.
     * <br/>
     * Otherwise, with the {@code RetryCommit} policy the uncommitted branches are redone and committed; with any other
     * policy the committed branches and the uncommitted branches that are dirty without rollback are undone.
     *
     * @param theTx the master transaction log to recover
     * @return the type of recovery performed, either a commit or a rollback depending on the state of the branch transactions
     * @throws RecoveryException in the event that the recovery failed
     */
    private RecoverySuccess recoverFailedCommit(MasterTx theTx) throws RecoveryException {
        // The manager is created up front but only used when the master is prepared or fully
        // logged; the other path only inspects the log.
        DefaultTransactionManager aTxMgr = new DefaultTransactionManager(TxLogs.noOp(), FACTORY);

        // Undo or redo is only possible when the changes are known: either the master reached
        // prepare, or every branch logged all its changes. all() is true for a master with no
        // branches, so such a master takes this path and ends with an empty commit.
        if (theTx.isPrepared() || all(branches(theTx), HAS_ALL_CHANGES)) {
            // Both flags are computed before the transaction begins; these branch lookups and
            // policy checks run outside the try, so their failures reach recover's generic catch.
            boolean isAnyCommitted = any(branches(theTx), BRANCH_COMMITTED);
            boolean isDirtyWithoutRollback = any(branches(theTx), BRANCH_DIRTY_WITHOUT_ROLLBACK);

            Transaction aTx = aTxMgr.getTransaction();

            try {
                aTx.begin();

                // RetryCommit drives the commit forward: every branch not yet committed is
                // re-joined and its changes redone, and committed branches are left alone.
                // Example: A committed, B and C not, gives redo of B and C and a Committed result.
                if (mCommitFailurePolicy == CommitFailurePolicy.RetryCommit) {
                    for (BranchTx aBranchTx : filter(branches(theTx), not(BRANCH_COMMITTED))) {
                        mContext.join(aBranchTx.getResourceId(), aTx);
                        mContext.redo(aBranchTx.getResourceId(), aBranchTx.getChanges());
                    }

                    aTx.commit();

                    return Committed;
                }

                // With nothing committed and no branch needing rollback, there is nothing to undo,
                // and the empty recovery transaction is committed to end it.
                if (isAnyCommitted || isDirtyWithoutRollback) {

                    // Committed branches are undone first, then uncommitted MustRollback branches;
                    // uncommitted branches under other policies are left untouched. Example: A
                    // committed, B uncommitted with MustRollback, C uncommitted with another
                    // policy: A and B are undone, C is not, and the result is Rolledback.
                    for (BranchTx aBranchTx : filter(branches(theTx), BRANCH_COMMITTED)) {
                        mContext.join(aBranchTx.getResourceId(), aTx);
                        mContext.undo(aBranchTx.getResourceId(), aBranchTx.getChanges());
                    }

                    for (BranchTx aBranchTx : filter(branches(theTx), and(not(BRANCH_COMMITTED), BRANCH_DIRTY_WITHOUT_ROLLBACK))) {
                        mContext.join(aBranchTx.getResourceId(), aTx);
                        mContext.undo(aBranchTx.getResourceId(), aBranchTx.getChanges());
                    }
                }

                // The commit is reached both after undoing and with an empty transaction; either
                // way the master is reported as Rolledback.
                aTx.commit();

                return Rolledback;
            }
            catch (FatalException e) {
                forceRollback(aTx);

                throw new RecoveryException(
                        RecoveryError.context(format("There was a fatal error while attempting the recovery transaction.  Recovery cannot be" +
                                                     "re-attempted and must be resolved manually.  The error message was: %s", e.getMessage())),
                        e);
            }
            catch (HeuristicRollbackException e) {
                throw new RecoveryException(
                        RecoveryError.noRecovery(format("There was an error while attempting the recovery transaction and the entire recovery" +
                                                        "transaction was rolled back.  Recovery can safely be re-attempted. The error message was: %s", e.getMessage())),
                        e);
            }
            catch (IllegalTransactionStateException e) {
                forceRollback(aTx);

                throw new RecoveryException(
                        RecoveryError.illegal(format("The recovery transaction fell into an invalid state and was not attempted." +
                                                     "The Transaction was rolled back and can safely be re-attempted. The error message was: %s", e.getMessage())),
                        e);
            }
            catch (HeuristicMixedException e) {
                throw new RecoveryException(
                        RecoveryError.mixed(format("The recovery transaction produced mixed results leaving the state of the Transactional resources" +
                                                   "still in-doubt requiring manual resolution for recovery. The error message was: %s", e.getMessage())),
                        e);
            }
            catch (Throwable e) {
                forceRollback(aTx);

                throw new RecoveryException(
                        RecoveryError.context(format("The recovery transaction potentially produced mixed results leaving the state of the Transactional resources" +
                                                     "still in-doubt requiring manual resolution for recovery. The error message was: %s", e.getMessage())),
                        e);
            }
        }

        // Without prepare or full change logs nothing can be undone; a master already recorded as
        // rolled back needs no further action.
        if (theTx.isRolledBack()) {
            return Rolledback;
        }

        List<String> aErrors = newArrayList();

        // Each branch is checked separately so every problem is collected into one report; a
        // branch already rolled back is ignored, and one under MustRollback cannot be restored and
        // becomes an error.
        for (BranchTx aBranchTx : branches(theTx)) {
            try {
                if (!aBranchTx.isRolledBack() && BRANCH_DIRTY_WITHOUT_ROLLBACK.apply(aBranchTx)) {
                    aErrors.add(format("The branch transaction <%s> was not rolled back, and the transaction policy identifies it as " +
                                       "dirty without rollback.  Sufficient information does not exist in the transaction log to recover " +
                                       "the state of the resource, manual resolution is required.", aBranchTx.getTxId()));
                }
            }
            catch (Throwable e) {
                aErrors.add(format("The branch transaction <%s> was not rolled back, and the transaction policy could not be determined.  " +
                                   "Sufficient information does not exist in the transaction log to recover the state of the resource, " +
                                   "manual resolution is required.", aBranchTx.getTxId()));
            }
        }

        // Any collected error fails the whole master with one fatal error listing each branch
        // message on its own line; with none, the unfinished commit is counted as rolled back.
        if (!aErrors.isEmpty()) {
            throw new RecoveryException(fatal(format("The transaction <%s> was found to be in need of recovery.  A commit was initiated " +
                                                     "but neither prepare or rollback was successful.  The following errors were found in the branch transactions:\n%s",
                                                     theTx.getTxId(), Joiner.on("\n").join(aErrors))));
        }

        return Rolledback;
    }

    /**
     * Determine if all of the branch transactions are prepared
     *
     * @param theTx the master tx
     * @return true if all branch tx have a prepare state, false if any of them is not prepared
     */
    private boolean allPrepared(MasterTx theTx) {
        // Stops at the first unprepared branch; a master with no branches yields true because the
        // loop never runs.
        for (BranchTx aBranchTx : branches(theTx)) {
            if (!aBranchTx.isPrepared()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Force a rollback of the given transaction
     *
     * @param theTx the transaction to roll back
     * @throws RecoveryException if there was an exception while rolling back the given transaction
     */
    private void forceRollback(Transaction theTx) throws RecoveryException {
        // Both rollback failure types become fatal errors, because a recovery transaction that
        // cannot be rolled back leaves the resources in an unknown state; other exceptions from
        // rollback pass through uncaught.
        try {
            theTx.rollback();
        }
        catch (IllegalTransactionStateException e) {
            throw new RecoveryException(
                    RecoveryError.fatal(format("There was a fatal error while attempting the recovery transaction.  Recovery cannot be" +
                                               "re-attempted and must be resolved manually.  The error message was: %s", e.getMessage())),
                    e);
        }
        catch (FatalException e) {
            throw new RecoveryException(
                    RecoveryError.fatal(format("There was a fatal error while attempting the recovery transaction.  Recovery cannot be" +
                                               "re-attempted and must be resolved manually.  The error message was: %s", e.getMessage())),
                    e);
        }
    }

    /**
     * Returns the branch transactions of a master transaction
     *
     * @param theMasterTx the master transaction
     * @return a non null iteration of branch transactions
     */
    private Iterable<BranchTx> branches(final MasterTx theMasterTx) {
        // transform is lazy: ids are resolved through mLog every time the result is iterated, so
        // each repeated branches() call in the recovery methods looks the branches up again. The
        // cast and get() assume every id names a branch record present in the log.
        return transform(theMasterTx.getBranches(), new Function<Long, BranchTx>() {
            @Override
            public BranchTx apply(Long theId) {
                return (BranchTx) mLog.get(theId).get();
            }
        });
    }

    /*
     * Predicates that can be used for filtering
     */
    private static final Predicate<BranchTx> BRANCH_COMMITTED = new Predicate<BranchTx>() {
        @Override
        public boolean apply(BranchTx theBranchTx) {
            return theBranchTx.isCommitted();
        }
    };

    private static final Predicate<BranchTx> BRANCH_ROLLEDBACK = new Predicate<BranchTx>() {
        @Override
        public boolean apply(BranchTx theBranchTx) {
            return theBranchTx.isRolledBack();
        }
    };

    private static final Predicate<BranchTx> BRANCH_PREPARED = new Predicate<BranchTx>() {
        @Override
        public boolean apply(BranchTx theBranchTx) {
            return theBranchTx.isPrepared();
        }
    };

    /**
     * mContext is read at apply time, not at construction, so it is set even though field
     * initializers run before the constructor body assigns it. A resource-specific policy from the
     * context wins over mRollbackFailurePolicy, and only MustRollback counts as dirty.
     */
    private final Predicate<BranchTx> BRANCH_DIRTY_WITHOUT_ROLLBACK = new Predicate<BranchTx>() {
        @Override
        public boolean apply(BranchTx theBranchTx) {
            return mContext.getRollbackPolicyForResource(theBranchTx.getResourceId()).orElse(mRollbackFailurePolicy) == MustRollback;
        }
    };

    /**
     * Used by recoverFailedCommit to see whether every branch logged all its changes, which makes
     * undo or redo possible without a prepare.
     */
    private final Predicate<BranchTx> HAS_ALL_CHANGES = new Predicate<BranchTx>(){
        @Override
        public boolean apply(final BranchTx theBranchTx) {
            return theBranchTx.hasAllChanges();
        }
    };

    /**
     * Entry point; the returned builder starts with RollbackCommit and MustRollback as its
     * policies.
     */
    public static RecoveryBuilder initiate() {
        return new RecoveryBuilder();
    }

    public static final class RecoveryBuilder {

        /**
         * By default a failed commit is undone rather than retried.
         */
        private CommitFailurePolicy mCommitFailurePolicy = RollbackCommit;

        private RollbackFailurePolicy mRollbackFailurePolicy = MustRollback;

        /**
         * Setters return the builder for chaining; null is accepted and passed through unchecked.
         */
        public RecoveryBuilder withCommitFailurePolicy(CommitFailurePolicy thePolicy) {
            mCommitFailurePolicy = thePolicy;
            return this;
        }

        public RecoveryBuilder withRollbackFailurePoliciy(RollbackFailurePolicy thePolicy) {
            mRollbackFailurePolicy = thePolicy;
            return this;
        }

        /**
         * Each call builds a new Recovery, so one builder can be reused for several logs; a null
         * log or context fails in the constructor with NullPointerException.
         */
        public RecoveryResult recover(Log theLog, RecoveryContext theContext) {
            return new Recovery(theLog, theContext, mCommitFailurePolicy, mRollbackFailurePolicy).recover();
        }

        /**
         * Same construction, but runs replay, which redoes complete masters instead of finishing
         * interrupted ones.
         */
        public RecoveryResult replay(Log theLog, RecoveryContext theContext) {
            return new Recovery(theLog, theContext, mCommitFailurePolicy, mRollbackFailurePolicy).replay();
        }
    }
}

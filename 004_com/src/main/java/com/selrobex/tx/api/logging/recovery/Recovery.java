package com.selrobex.tx.api.logging.recovery;

import com.selrobex.common.base.Streams;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.impl.DefaultTransactionManager;
import com.selrobex.tx.api.impl.DefaultTransactionStatus;
import com.selrobex.tx.api.logging.Log;
import com.selrobex.tx.api.logging.Logs;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Recovery {

	private static final Logger LOGGER = LoggerFactory.getLogger(Recovery.class);

	private final Log mLog;

	private final RecoveryContext mContext;

	private final CommitFailurePolicy mCommitFailurePolicy;

	private final RollbackFailurePolicy mRollbackFailurePolicy;

	private static final Predicate<Log.BranchTx> BRANCH_COMMITTED = Log.Tx::isCommitted;

	private static final Predicate<Log.BranchTx> BRANCH_ROLLEDBACK = Log.Tx::isRolledBack;

	private static final Predicate<Log.BranchTx> BRANCH_PREPARED = Log.Tx::isPrepared;

	/**
	 * A branch counts as dirty without rollback when its effective policy is MustRollback. The
	 * effective policy is the context's per-resource policy, or mRollbackFailurePolicy when the
	 * context returns none. With the builder default and no per-resource policies, every branch
	 * matches.
	 */
	private final Predicate<Log.BranchTx> BRANCH_DIRTY_WITHOUT_ROLLBACK = new Predicate<Log.BranchTx>() {
		@Override
		public boolean test(final com.selrobex.tx.api.logging.Log.BranchTx theBranchTx) {
			return mContext.getRollbackPolicyForResource(theBranchTx.getResourceId())
										 .orElse(mRollbackFailurePolicy) == RollbackFailurePolicy.MustRollback;
		}
	};

	private final Predicate<Log.BranchTx> HAS_ALL_CHANGES = Log.BranchTx::hasAllChanges;

	private Recovery(final Log theLog, final RecoveryContext theContext, final CommitFailurePolicy theCommitFailurePolicy, RollbackFailurePolicy theRollbackFailurePolicy) {

		Preconditions.checkNotNull(theLog, "Cannot recover from a null transaction log");
		Preconditions.checkNotNull(theContext, "Cannot recover without a RecoveryContext");

		mLog = theLog;
		mContext = theContext;

		mCommitFailurePolicy = theCommitFailurePolicy;
		mRollbackFailurePolicy = theRollbackFailurePolicy;
	}

	private RecoveryResult recover() {
		// LinkedHashMaps keep results in log order. A failure is recorded for its transaction and
		// the loop moves on to the next one.
		LinkedHashMap<Log.MasterTx, RecoveryError> aUnrecovered = Maps.newLinkedHashMap();
		LinkedHashMap<Log.MasterTx, RecoverySuccess> aRecovered = Maps.newLinkedHashMap();

		// Holds the last recoverable transaction visited, whether or not it recovered. It stays
		// null when the log has none.
		Log.MasterTx lastLog = null;

		for (Log.MasterTx aTx : Logs.getRecoverableTransactions(mLog)) {
			lastLog = aTx;
			try {
				final RecoverySuccess aSuccess;
				// Commit-initiated transactions go through commit recovery. Every other
				// recoverable transaction is treated as a failed rollback and, if nothing throws,
				// is recorded as Rolledback.
				if (aTx.isCommitInitiated()) {
					aSuccess = recoverFailedCommit(aTx);
				} else {
					recoverFailedRollback(aTx);
					aSuccess = RecoverySuccess.Rolledback;
				}
				aRecovered.put(aTx, aSuccess);
			} catch (RecoveryException e) {
				LOGGER.error("There was an error while recovering a transaction requiring that the transaction be manually recovered.", e);
				aUnrecovered.put(aTx, e.getError());
			} catch (Exception e) {
				LOGGER.error("There was an unchecked exception while recovering a transaction.", e);
				aUnrecovered.put(aTx,
				                 RecoveryError.fatal("There was an unexpected exception thrown during recovery, could require manual recovery of the resources involved"));
			}
		}
		// A single failure makes the whole result a failure, and the failure result does not carry
		// lastLog.
		if (aUnrecovered.isEmpty()) {
			return RecoveryResult.recoverySuccessful(aRecovered, lastLog);
		} else {
			return RecoveryResult.recoveryFailure(aRecovered, aUnrecovered, mLog);
		}
	}

	private RecoveryResult replay() {
		LinkedHashMap<Log.MasterTx, RecoveryError> aUnrecovered = Maps.newLinkedHashMap();
		LinkedHashMap<Log.MasterTx, RecoverySuccess> aRecovered = Maps.newLinkedHashMap();

		Log.MasterTx lastLog = null;
		// Walks every transaction in the log, not only recoverable ones. Only complete ones are
		// re-applied; the rest are skipped without being recorded.
		for (Log.MasterTx aTx : mLog) {
			lastLog = aTx;
			try {
				if (aTx.isComplete()) {
					final RecoverySuccess aSuccess = recoverCompleteCommit(aTx);
					aRecovered.put(aTx, aSuccess);
				}
			} catch (RecoveryException e) {
				LOGGER.error("There was an error while recovering a transaction requiring that the transaction be manually recovered.", e);
				aUnrecovered.put(aTx, e.getError());
			} catch (Exception e) {
				LOGGER.error("There was an unchecked exception while recovering a transaction.", e);
				aUnrecovered.put(aTx,
				                 RecoveryError.fatal("There was an unexpected exception thrown during recovery, could require manual recovery of the resources involved"));
			}
		}

		LOGGER.trace("Last replayed log message: {}", lastLog);

		if (aUnrecovered.isEmpty()) {
			return RecoveryResult.recoverySuccessful(aRecovered, lastLog);
		} else {
			return RecoveryResult.recoveryFailure(aRecovered, aUnrecovered, mLog);
		}
	}

	private RecoverySuccess recoverCompleteCommit(final Log.MasterTx theTx) throws RecoveryException {

		DefaultTransactionManager aTxMgr = new DefaultTransactionManager(TxLogs.noOp(), DefaultTransactionStatus.FACTORY);
		// A logged transaction without an id gets a fresh transaction; otherwise the recovery
		// transaction reuses the logged id.
		com.selrobex.tx.api.Transaction aTx = (theTx.getId() == null) ?
		                                         aTxMgr.getTransaction() :
		                                         aTxMgr.create(theTx.getId());

		try {
			aTx.begin();

			// enlist resources into the transaction and re-apply the changes to recover
			Streams.forEachChecked(  branches(theTx),
			               theBranch -> {
				               Log.BranchTx aBranchTx = (Log.BranchTx) theBranch;
				               // Branches whose resource the context does not hold are skipped,
				               // and the commit still goes ahead for the rest.
				               if (mContext.hasResource(aBranchTx.getResourceId())) {
					               mContext.join(aBranchTx.getResourceId(), aTx);
					               // replay the transaction
					               mContext.redo(aBranchTx.getResourceId(), aBranchTx.getChanges());
				               }
			               });
			aTx.commit();

			return RecoverySuccess.Committed;
		} catch (FatalException e) {
			// If rolling back fails, forceRollback throws a fatal RecoveryException that replaces
			// the one built below.
			forceRollback(aTx);
			throw new RecoveryException(RecoveryError.context(String.format("There was a fatal error while attempting the recovery transaction.  Recovery cannot be re-attempted and must be resolved manually.  The error message was: %s",
			                                                         e.getMessage())),
			                            e);
		} catch (HeuristicRollbackException e) {
			// No rollback is forced here, since the message states the whole recovery transaction
			// was already rolled back.
			throw new RecoveryException(RecoveryError.noRecovery(String.format("There was an error while attempting the recovery transaction and the entire recovery transaction was rolled back.  Recovery can safely be re-attempted. The error message was: %s",
			                                                            e.getMessage())),
			                            e);
		} catch (IllegalTransactionStateException e) {
			forceRollback(aTx);
			throw new RecoveryException(RecoveryError.illegal(String.format("The recovery transaction fell into an invalid state and was not attempted. The Transaction was rolled back and can safely be re-attempted. The error message was: %s",
			                                                         e.getMessage())),
			                            e);
		} catch (HeuristicMixedException e) {
			// A mixed outcome is left as found; no rollback is attempted.
			throw new RecoveryException(RecoveryError.mixed(String.format("The recovery transaction produced mixed results leaving the state of the Transactional resources still in-doubt requiring manual resolution for recovery. The error message was: %s",
			                                                       e.getMessage())),
			                            e);
		} catch (Throwable e) {
			forceRollback(aTx);
			throw new RecoveryException(RecoveryError.context(String.format(
					"The recovery transaction potentially produced mixed results leaving the state of the Transactional resources still in-doubt requiring manual resolution for recovery. The error message was: %s",
					e.getMessage())),
			                            e);
		}
	}

	/**
	 * Recover a transaction where rollback begin, but failed to complete.
	 * <p>
	 * Currently recovery of a failed rollback either succeeds or fails. If, for some reason, a rollback fails part way through, we can't trust the logs, and the recovery can't be resolved
	 * reliably. It's possible to resolve the failed rollback if we can hold the locks on the transaction, and read the resource and resolve the change via some other process, however we
	 * cannot guarantee this, so we can provide no guarantees and thus recovery is all of none.
	 * </p>
	 *
	 * @param theTx the transaction to recover
	 */
	private
	void recoverFailedRollback(final Log.MasterTx theTx) throws RecoveryException {
		// determine the final transactional state:
		boolean isDirtyWithoutRollback;
		try {
			// for each branch, determine if any require rollback when dirty
			isDirtyWithoutRollback = branches(theTx).anyMatch(BRANCH_DIRTY_WITHOUT_ROLLBACK);
		} catch (Exception e) {
			// doesn't matter how we got here, the fact is we can't tell the state of the participants, so there is no safe way to recover
			// we couldn't get enough information to tell if any of the participants needed to be rolled back to bring them into a consistent state.
			throw new RecoveryException(RecoveryError.fatal(
					"Could not determine the rollback status of one or more branch transactions, could not recover.  No action was taken and the state of participating resources remains unchanged.  " +
					"Please examine the recovery context and re-try."));
		}

		// if this isn't needed then return
		if (!isDirtyWithoutRollback) {
			// No branch needs rollback, so the caller records Rolledback without touching any
			// resource.
			return;
		}

		// if dirty without rollback:
		DefaultTransactionManager aTxMgr = new DefaultTransactionManager(TxLogs.noOp(), DefaultTransactionStatus.FACTORY);
		com.selrobex.tx.api.Transaction aTx = aTxMgr.getTransaction();

		// A RecoveryException thrown inside this try, such as the unlogged-changes case, is not
		// caught below and propagates unchanged.
		try {
			// enlist participating resources into a recovery tx and undo the change
			aTx.begin();
			// Only branches that need rollback are joined, and each is joined before its changes
			// are undone.
			for(Log.BranchTx branch: (Iterable<Log.BranchTx>) branches(theTx).filter(BRANCH_DIRTY_WITHOUT_ROLLBACK)::iterator) {
				mContext.join(branch.getResourceId(), aTx);

				//if we didn't log the rollback changes avoid inconsistent writes to the resource and throw an exception, manual recovery is required.
				if (Iterables.isEmpty(branch.getChanges())) {
					//This is important, if we don't rollback and the recovery fails, the resource will have had changes applied that can't be rolled back, and data corruption will ensue.
					forceRollback(aTx);

					throw new RecoveryException(RecoveryError.fatal("Resource required full rollback to recover the rollback failure, but the changes were not logged, and the resource is " +
					                                                "marked as dirty without a rollback.  Manual recovery is required"));
				}

				mContext.undo(branch.getResourceId(), branch.getChanges());
			}
			aTx.commit();

		} catch(FatalException e) {
			throw new RecoveryException(
					RecoveryError.fatal(String.format(
							"There was a fatal error while attempting the recovery transaction.  Recovery cannot be re-attempted and must be resolved manually.  The error message was: %s",
							e.getMessage())),
					e);
		} catch(HeuristicRollbackException e) {
			throw new RecoveryException(
					RecoveryError.noRecovery(String.format(
							"There was an error while attempting the recovery transaction and the entire recovery transaction was rolled back.  Recovery can safely be re-attempted. The error message was: %s",
							e.getMessage())),
					e);
		} catch(HeuristicMixedException e) {
			throw new RecoveryException(
					RecoveryError.mixed(String.format(
							"The recovery transaction produced mixed results leaving the state of the Transactional resources still in-doubt requiring manual resolution for recovery. The error message was: %s",
							e.getMessage())),
					e);
		} catch(IllegalTransactionStateException e) {
			forceRollback(aTx);
			throw new RecoveryException(
					RecoveryError.illegal(String.format(
							"The recovery transaction fell into an invalid state and was not attempted. The Transaction was rolled back and can safely be re-attempted. The error message was: %s",
							e.getMessage())),
					e);
		} catch(RecoveryContextException e) {
			forceRollback(aTx);
			throw new RecoveryException(
					RecoveryError.context(String.format(
							"The recovery transaction produced mixed results leaving the state of the Transactional resources still in-doubt requiring manual resolution for recovery. The error message was: %s",
							e.getMessage())),
					e);
		}
		//any other exceptions just fall through, for example if there is a failure to read, we can't tell what the final state of the transaction will be without a further examination of an issue
	}

	private RecoverySuccess recoverFailedCommit(final Log.MasterTx theTx) throws RecoveryException {
		DefaultTransactionManager aTxMgr = new DefaultTransactionManager(TxLogs.noOp(), DefaultTransactionStatus.FACTORY);

		// Redo or undo needs the logged changes: either the master reached prepare, or every
		// branch holds all its changes. Otherwise no resource is touched and the branches' state
		// is only checked.
		if (theTx.isPrepared() || branches(theTx).allMatch(HAS_ALL_CHANGES)) {
			// Both flags are read before any branch is joined, so they reflect the logged state.
			// They only choose the path when the policy is not RetryCommit.
			final boolean isAnyCommitted = branches(theTx).anyMatch(BRANCH_COMMITTED);
			final boolean isDirtyWithoutRollback = branches(theTx).anyMatch(BRANCH_DIRTY_WITHOUT_ROLLBACK);

			// we have prepared and we are waiting to commit the changes which potentially makes the branch transactions inconsistent
			com.selrobex.tx.api.Transaction aTx = aTxMgr.getTransaction();

			try {
				// TODO may do all the work in one transaction ie. if retry commit
				// Either:
				// - retry the commit, or
				// - Rollback if a committed branch transaction
				// - rollback any dirty, but uncommitted branches

				aTx.begin();
				// RetryCommit wins regardless of the flags. Every branch not yet committed is
				// redone, and all of them are committed together in one transaction.
				if (mCommitFailurePolicy == CommitFailurePolicy.RetryCommit) {
					// Re-try the commit, either commit failed without any commits, rollback failed, or we don't support rollback, either way just retry
					// commit any uncommitted txns
					for (Log.BranchTx branch : (Iterable<Log.BranchTx>) branches(theTx).filter(BRANCH_COMMITTED.negate())::iterator) {
						mContext.join(branch.getResourceId(), aTx);
						mContext.redo(branch.getResourceId(), branch.getChanges());
					}
					aTx.commit();
					return RecoverySuccess.Committed;

				} else if (isAnyCommitted || isDirtyWithoutRollback) {
					// rollback any committed branches, or any uncommitted dirty branches
					// Some committed, or some uncommitted and dirty
					// onto Rollback, probably only safe to rollback if all have some committed, or a dirty uncommitted commit
					for (Log.BranchTx branch : (Iterable<Log.BranchTx>) branches(theTx).filter(BRANCH_COMMITTED)::iterator) {
						mContext.join(branch.getResourceId(), aTx);
						mContext.undo(branch.getResourceId(), branch.getChanges());
					}

					// Committed branches were undone by the loop above and are excluded here, so
					// each branch is undone at most once.
					for (Log.BranchTx branch : (Iterable<Log.BranchTx>) branches(theTx).filter(BRANCH_DIRTY_WITHOUT_ROLLBACK.and(BRANCH_COMMITTED.negate()))::iterator) {
						mContext.join(branch.getResourceId(), aTx);
						mContext.undo(branch.getResourceId(), branch.getChanges());
					}
					aTx.commit();
					return RecoverySuccess.Rolledback;
				} else {
					// commit none are committed, and nothing is dirty:
					// not retry commit, and Strategy Rollback, but (none of the branches is committed)
					// rolled back already so nothing to worry about
					aTx.commit();
					return RecoverySuccess.Rolledback;
				}
			} catch (FatalException e) {
				forceRollback(aTx);
				throw new RecoveryException(RecoveryError.context(String.format("There was a fatal error while attempting the recovery transaction.  Recovery cannot be re-attempted and must be resolved manually.  The error message was: %s",
				                                                         e.getMessage())),
				                            e);
			} catch (HeuristicRollbackException e) {
				throw new RecoveryException(RecoveryError.noRecovery(String.format("There was an error while attempting the recovery transaction and the entire recovery transaction was rolled back.  Recovery can safely be re-attempted. The error message was: %s",
				                                                            e.getMessage())),
				                            e);
			} catch (IllegalTransactionStateException e) {
				forceRollback(aTx);
				throw new RecoveryException(RecoveryError.illegal(String.format("The recovery transaction fell into an invalid state and was not attempted. The Transaction was rolled back and can safely be re-attempted. The error message was: %s",
				                                                         e.getMessage())),
				                            e);
			} catch (HeuristicMixedException e) {
				throw new RecoveryException(RecoveryError.mixed(String.format("The recovery transaction produced mixed results leaving the state of the Transactional resources still in-doubt requiring manual resolution for recovery. The error message was: %s",
				                                                       e.getMessage())),
				                            e);
			} catch (Throwable e) {
				forceRollback(aTx);
				throw new RecoveryException(RecoveryError.context(String.format(
						"The recovery transaction potentially produced mixed results leaving the state of the Transactional resources still in-doubt requiring manual resolution for recovery. The error message was: %s",
						e.getMessage())),
				                            e);
			}
		} else {
			// so not all the participants prepared we can go ahead and rollback
			// then rollback something happened while attempting recovery.

			if (theTx.isRolledBack()) {
				// rollback logs indicates no rollback necessary
				return RecoverySuccess.Rolledback;
			} else {
				// validate to check that the state is rolled back.
				List<String> aErrors = Lists.newArrayList();
				// Every branch is checked so that all problems are reported together. A branch
				// that is not rolled back is accepted as long as its policy is not MustRollback.
				branches(theTx).forEach(aBranchTx1 -> {
					try {
						if (!aBranchTx1.isRolledBack() && BRANCH_DIRTY_WITHOUT_ROLLBACK.test(aBranchTx1)) {
							aErrors.add(String.format(
									"The branch transaction <%s> was not rolled back, and the transaction policy identifies it as dirty without rollback.  Sufficient information does not exist in the transaction log to recover the state of the resource, manual resolution is required.",
									aBranchTx1.getTxId()));
						}
					} catch (Throwable e1) {
						// A policy lookup that throws counts as an error for this branch instead
						// of stopping the check of the others.
						aErrors.add(String.format("The branch transaction <%s> was not rolled back, and the transaction policy could not be determined.  Sufficient information does not exist in the transaction log to recover the state of the resource, manual resolution is required.", aBranchTx1.getTxId()));
					}
				});

				if (!aErrors.isEmpty()) {
					// Any branch error fails the whole transaction as fatal and sends it to manual
					// resolution.
					throw new RecoveryException(RecoveryError.fatal(String.format(
							"The transaction <%s> was found to be in need of recovery.  A commit was initiated but neither prepare or rollback was successful.  The following errors were found in the branch transactions:\n%s",
							theTx.getTxId(), Joiner.on("\n").join(aErrors))));
				} else {
					return RecoverySuccess.Rolledback;
				}
			}
		}
	}

	private boolean allPrepared(final Log.MasterTx theTx) {
		return branches(theTx).allMatch(Log.Tx::isPrepared);
	}

	private
	Stream<Log.BranchTx> branches(final Log.MasterTx theTx) {
		// Each call builds a new single-use stream, so every check over the branches re-reads them
		// from mLog. A branch id that mLog cannot find makes Optional.get throw
		// NoSuchElementException. An entry that is not a BranchTx throws ClassCastException. Both
		// surface as unchecked exceptions in the caller's handlers.
		return theTx.getBranches().stream().map(theId -> (Log.BranchTx)mLog.get(theId.longValue()).get());
	}

	/**
	 * Turns a failed rollback into a fatal RecoveryException. Callers invoke this inside their own
	 * catch blocks, so its exception replaces the one they were about to throw.
	 */
	private void forceRollback(final com.selrobex.tx.api.Transaction theTx) throws RecoveryException {
		// roll back the transaction
		try {
			theTx.rollback();
		} catch (IllegalTransactionStateException | FatalException e) {
			throw new RecoveryException(RecoveryError.fatal(String.format(
					"There was a fatal error while attempting the recovery transaction.  Recovery cannot be re-attempted and must be resolved manually.  The error message was: %s",
					e.getMessage())),
			                            e);
		}
	}

	public static RecoveryBuilder initiate()  {
		return new RecoveryBuilder();
	}

	/**
	 * The builder for performing recovery.
	 * <p>
	 * Starts with default policies to perform the recovery, which can be customized if required to configure the policy, however some recovery processes can be short circuited by configuring
	 * the Commit, and Rollback policies.
	 * </p>
	 */
	public static final
	class RecoveryBuilder {

		/**
		 * Defaults: on a commit failure roll back rather than retry, and every resource without
		 * its own policy must be rolled back.
		 */
		private CommitFailurePolicy mCommitFailurePolicy = CommitFailurePolicy.RollbackCommit;
		private RollbackFailurePolicy mRollbackFailurePolicy = RollbackFailurePolicy.MustRollback;

		public RecoveryBuilder withCommitFailurePolicy(CommitFailurePolicy thePolicy) {
			mCommitFailurePolicy = thePolicy;
			return this;
		}

		public RecoveryBuilder withRollbackFailurePoliciy(RollbackFailurePolicy thePolicy) {
			mRollbackFailurePolicy = thePolicy;
			return this;
		}

		public RecoveryResult recover(final Log theLog, final com.selrobex.tx.api.logging.recovery.RecoveryContext theContext) {
			// Each call builds a new Recovery from the current settings, so one builder can be
			// reused. Later setter calls do not affect runs already made.
			return new Recovery(theLog, theContext, mCommitFailurePolicy, mRollbackFailurePolicy).recover();
		}

		public RecoveryResult replay(final Log theLog, final com.selrobex.tx.api.logging.recovery.RecoveryContext theContext) {
			return new Recovery(theLog, theContext, mCommitFailurePolicy, mRollbackFailurePolicy).replay();
		}
	}

}

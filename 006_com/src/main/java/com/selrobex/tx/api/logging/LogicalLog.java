/*
 * Rebuilds transaction state from a stream of log records and exposes it as an immutable log that
 * can be queried. Builder receives each TxLogRecord through handleRecord and keeps mutable master
 * and branch transactions in two insertion-ordered maps: masters by UUID, and every transaction by
 * numeric id. It collects errors instead of failing on a bad record. build or buildIncomplete then
 * turns every mutable transaction into an immutable one, deriving each master's prepared,
 * committed and rolled-back flags from its branches. The resulting log answers lookups by either
 * key, iterates masters in the order their Started records arrived, and filters the recoverable
 * ones.
 */
package com.selrobex.tx.api.logging;

import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Represents a complete or partial transaction log.
 */
public final class LogicalLog implements Iterable<LogicalLog.MasterTx>{

	/**
	 * Master transactions keyed by UUID; every value here is also present in mTxs under its
	 * numeric id.
	 */
	private final ImmutableMap<UUID, MasterTx> mMasterTxs;

	/**
	 * Every transaction, master and branch alike, keyed by numeric transaction id.
	 */
	private final ImmutableMap<Long, Tx> mTxs;

	LogicalLog(ImmutableMap<UUID, MasterTx> theMasterTxs, ImmutableMap<Long, Tx> theTxs) {
		mTxs = theTxs;
		mMasterTxs = theMasterTxs;
	}

	/**
	 * Builds a smaller log holding the named masters plus each of their branches. An id not in
	 * this log makes the lookup return null, so the next line throws NullPointerException. Naming
	 * the same master twice, or two masters that share a branch id, puts a duplicate key into a
	 * builder, and build then throws IllegalArgumentException.
	 */
	public LogicalLog subset(Iterable<UUID> theMasterTxIds) {

		ImmutableMap.Builder<UUID, MasterTx> aMasters = ImmutableMap.builder();
		ImmutableMap.Builder<Long, Tx> aTxs = ImmutableMap.builder();

		for (UUID aTxId : theMasterTxIds) {
			MasterTx aTx = mMasterTxs.get(aTxId);
			aMasters.put(aTx.getId(), aTx);
			// A master is stored under its numeric id as well, so get(long) in the subset finds it
			// just as in this log.
			aTxs.put(aTx.getTxId(), aTx);

			for (Long l : aTx.getBranches()) {
				aTxs.put(l, mTxs.get(l));
			}
		}

		return new LogicalLog(aMasters.build(), aTxs.build());
	}



	@Override
	public Iterator<MasterTx> iterator() {
		// Order follows the source map: in a log from Builder, the order in which Started records
		// were handled.
		return mMasterTxs.values().iterator();
	}

	public Optional<Tx> get(long theId) {
		Tx aTx = mTxs.get(theId);
		// Absent when the id is unknown; the map holds no null values, so a null lookup always
		// means the id is missing.
		return aTx == null ? Optional.<Tx>absent() : Optional.of(aTx);
	}

	public Optional<MasterTx> get(UUID theId) {
		MasterTx aTx = mMasterTxs.get(theId);
		return aTx == null ? Optional.<MasterTx>absent() : Optional.of(aTx);
	}

	/**
	 * Shared by both recoverable-transaction queries, so they always agree on which masters count.
	 */
	private static final Predicate<MasterTx> TxIsRecoverable = new Predicate<MasterTx>() {
		@Override
		public boolean apply(MasterTx theMasterTx) {
			return theMasterTx.isRecoverable();
		}
	};

	/**
	 * Checks masters only; a branch that is not complete is never looked at here.
	 */
	public boolean hasRecoverableTransactions() {
		return Iterables.any(mMasterTxs.values(), TxIsRecoverable);
	}

	public Iterable<MasterTx> getRecoverableTransactions() {
		// Iterables.filter returns a lazy view, so the predicate runs again on every iteration of
		// the result.
		return Iterables.filter(mMasterTxs.values(), TxIsRecoverable);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder implements LogHandler {

		/**
		 * Linked maps keep the order of arrival, which carries through to the built log's
		 * iteration order.
		 */
		private final Map<UUID, MutableMasterTx> mMasterTxs = Maps.newLinkedHashMap();

		private final Map<Long, AbstractMutableTx> mTxs = Maps.newLinkedHashMap();

		/**
		 * Only grows; build and buildIncomplete add to it as well, so a second build call repeats
		 * the incomplete-transaction messages.
		 */
		private Collection<Error> mErrors = Lists.newArrayList();

		protected Builder() {

		}

		@Override
		public void handleRecord(TxLogRecord theRecord) {
			// A record that names an unknown transaction, or one of the wrong kind, adds an Error
			// and is otherwise skipped. A null record is rejected outright.
			Preconditions.checkNotNull(theRecord, "Cannot pass null records to a handler");

			// Record types that no case handles fall to default and are ignored without an error.
			switch (theRecord.getType()) {
				case Done: {
					AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else {
						// Done is the only record that marks a master done, and build rejects any
						// master that is not done.
						aTx.done();
					}
				}
				break;
				case Rollback:
					// This variable is declared without braces, so its scope runs through the
					// later cases of the switch; those cases assign it before use instead of
					// declaring their own.
					AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else if (aTx instanceof MutableBranchTx) {
						((MutableBranchTx) aTx).rolledBack();
						// A rolled-back branch is treated as finished at once: it becomes complete
						// and done without needing a Complete or Done record.
						aTx.complete().done();
					}
					else {
						((MutableMasterTx) aTx).rollbackInitiated();
					}
					break;
				case Update:
					aTx = mTxs.get(theRecord.getTxId());
					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else if (aTx instanceof MutableBranchTx) {
						((MutableBranchTx) aTx).appendData(theRecord.getData().get());
					}
					else {
						mErrors.add(Error.notBranchTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					break;

				case Commit:
					aTx = mTxs.get(theRecord.getTxId());
					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else if (aTx instanceof MutableBranchTx) {
						((MutableBranchTx) aTx).committed();
						// Like rollback, a branch commit closes the branch at once. A master
						// commit only records that commit began, so the master stays unfinished
						// until Complete and Done arrive.
						aTx.complete().done();
					}
					else {
						((MutableMasterTx) aTx).commitInitated();
					}
					break;
				case Complete: {
					aTx = mTxs.get(theRecord.getTxId());
					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else {
						// For a master this sets only the complete flag, not done. For a branch,
						// isDone reads the complete flag, so the branch counts as done too.
						aTx.complete();
					}
				}
				break;
				case Join:
					aTx = mTxs.get(theRecord.getTxId());
					// The resource transaction may not exist yet; a Join both creates a branch and
					// links it, so no separate start record is needed for branches.
					AbstractMutableTx aResTx = mTxs.get(theRecord.getResourceTxId());

					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else if (!(aTx instanceof MutableMasterTx)) {
						mErrors.add(Error.notMasterTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else if (aResTx != null && !(aResTx instanceof  MutableBranchTx)) {
						mErrors.add(Error.notBranchTx(theRecord.getLogId(), theRecord.getResourceTxId()));
					}
					else {
						if (aResTx == null) {
							// The resource id is required here; getResourceId().get() throws if
							// the Join record has none.
							aResTx = new MutableBranchTx(theRecord.getResourceId().get(), theRecord.getResourceTxId());
							mTxs.put(aResTx.getTxId(), aResTx);
						}

						((MutableMasterTx) aTx).addBranch(aResTx.getTxId());
					}
					break;
				case Prepare: {
					aTx = mTxs.get(theRecord.getTxId());
					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else if (aTx instanceof MutableBranchTx) {
						((MutableBranchTx) aTx).prepared();
					}
					else {
						((MutableMasterTx) aTx).prepareInitiated();
					}
				}
				break;
				case Started: {
					// Duplicate starts are detected by UUID only; the numeric id is not checked
					// against mTxs.
					if (mMasterTxs.containsKey(theRecord.getUUID().get())) {
						mErrors.add(Error.alreadyStarted(theRecord.getLogId(), theRecord.getTxId()));
					}
					else {
						MutableMasterTx aMutableMasterTx = new MutableMasterTx(theRecord.getUUID().get(), theRecord.getTxId());
						// The new master goes into both maps, keeping the rule that every master
						// is also findable by numeric id.
						mMasterTxs.put(theRecord.getUUID().get(), aMutableMasterTx);
						mTxs.put(aMutableMasterTx.getTxId(), aMutableMasterTx);
					}	
				}
				break;
				case DataComplete: {
					aTx = mTxs.get(theRecord.getTxId());
					if (aTx == null) {
						mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
					}
					else if (aTx instanceof MutableBranchTx) {
						((MutableBranchTx) aTx).dataComplete();
					}
					else {
						mErrors.add(Error.notBranchTx(theRecord.getLogId(), theRecord.getTxId()));
					}
				}
				break;
				default:
					break;
			}
		}


		public LogicalLog build() throws IncompleteLogException {
			// A master counts as open unless a Done record arrived. Branches are skipped because
			// they cannot stop the build here.
			for (AbstractMutableTx aTx : mTxs.values()) {
				if (aTx instanceof MutableMasterTx && !aTx.isDone()) {
					mErrors.add(Error.incompleteTx(aTx.getTxId()));
				}
			}

			if (!mErrors.isEmpty()) {
				// Every collected error, including the ones from earlier records, is reported in
				// one exception message.
				throw create(mErrors);
			}

			return new LogicalLog(
				ImmutableMap.copyOf(Maps.transformValues(mMasterTxs, new Function<MutableMasterTx, MasterTx>() {
							public MasterTx apply(MutableMasterTx theMutableMasterTx) {
								// Branch flags are read from this builder's mTxs, so conversion
								// has to happen while the builder still holds every branch.
								return theMutableMasterTx.immutable(Builder.this);
							}
						})),
				ImmutableMap.copyOf(Maps.transformValues(mTxs, new Function<AbstractMutableTx, Tx>() {
							public Tx apply(AbstractMutableTx theAbstractMutableTx) {
								// Masters are converted a second time for this map. get(UUID) and
								// get(long) therefore return separate objects that compare equal.
								return theAbstractMutableTx instanceof MutableMasterTx
										? ((MutableMasterTx) theAbstractMutableTx).immutable(Builder.this) : ((MutableBranchTx) theAbstractMutableTx).immutable();
							}
						})));
		}

		/**
		 * Builds the log even if errors were found; the errors are printed instead of thrown.
		 */
		public LogicalLog buildIncomplete() {
			// Unlike build, a master that was never done still ends up in the log, with whatever
			// flags its records set.
			for (AbstractMutableTx aTx : mTxs.values()) {
				if (aTx instanceof MutableMasterTx && !aTx.isDone()) {
					mErrors.add(Error.incompleteTx(aTx.getTxId()));
				}
			}

			if (!mErrors.isEmpty()) {
				for (Error aError : mErrors) {
					System.out.println(aError);
				}
			}

			return new LogicalLog(
				ImmutableMap.copyOf(Maps.transformValues(mMasterTxs, new Function<MutableMasterTx, MasterTx>() {
							public MasterTx apply(MutableMasterTx theMutableMasterTx) {
								return theMutableMasterTx.immutable(Builder.this);
							}
						})),
				ImmutableMap.copyOf(Maps.transformValues(mTxs, new Function<AbstractMutableTx, Tx>() {
							public Tx apply(AbstractMutableTx theAbstractMutableTx) {
								return theAbstractMutableTx instanceof MutableMasterTx
										? ((MutableMasterTx) theAbstractMutableTx).immutable(Builder.this) : ((MutableBranchTx) theAbstractMutableTx).immutable();
							}
						})));
		}

	}

	/**
	 * Holds one preformatted message; toString returns it as is, and that text is what gets
	 * printed or joined into the exception.
	 */
	private static final class Error {

		private final String mError;

		private Error(String theError) {
			mError = theError;
		}

		public static Error of(String theMsg) {
			return new Error(theMsg);
		}

		public static Error missingTx(long theLogId, long theId) {
			return new Error(
					String.format("Transaction log record #%s referenced transaction <%s> but the transaction does not exist.", theLogId, theId));
		}

		public static Error notBranchTx(long theLogId, long theId) {
			return new Error(
					String.format("Transaction log record #%s referenced branch transaction <%s>; the transaction exists, but is not a branch transaction.", theLogId, theId));
		}

		public static Error notMasterTx(long theLogId, long theId) {
			return new Error(
					String.format("Transaction log record #%s referenced master transaction <%s>; the transaction exists, but is not a master transaction.", theLogId, theId));
		}
		
		public static Error alreadyStarted(long theLogId, long theId) {
			return new Error(
					String.format("Transaction log record #%s referenced start of master transaction <%s>; the transaction exists, but is already started.", theLogId, theId));
		}

		public static Error incompleteTx(long theTxId) {
			return new Error(
				String.format("Transaction log referenced transaction <%s>, but transaction was not closed.  Transaction log information may be incomplete.", theTxId));
		}

		@Override
		public String toString() {
			return mError;
		}
	}

	/**
	 * Joins the messages one per line with a trailing newline; for two errors the text is
	 * "a\nb\n".
	 */
	private static IncompleteLogException create(Collection<Error> theErrors) {
		StringBuilder aStringBuilder = new StringBuilder();

		for (Error aError : theErrors) {
			aStringBuilder.append(aError).append("\n");
		}

		return new IncompleteLogException(aStringBuilder.toString());
	}

	/**
	 * Shared state for mutable transactions. complete and done are separate flags: a master needs
	 * a Done record to pass build, while Complete drives its complete and recoverable status.
	 */
	private static abstract class AbstractMutableTx {

		private boolean mComplete = false;

		private boolean mDone = false;

		private final long mTxId;

		protected AbstractMutableTx(long theTxId) {
			mTxId = theTxId;
		}

		public AbstractMutableTx complete() {
			mComplete = true;
			return this;
		}

		public AbstractMutableTx done() {
			mDone = true;
			return this;
		}

		public boolean isDone() {
			return mDone;
		}

		public long getTxId() {
			return mTxId;
		}

		public boolean isComplete() {
			return mComplete;
		}

	}

	/**
	 * Mutable master transaction built from records. The initiated flags record which phase began,
	 * while the finished phase flags are derived from branches in immutable.
	 */
	private static final class MutableMasterTx extends AbstractMutableTx {

		private final UUID mId;

		/**
		 * Holds branch ids in Join order and may contain repeats.
		 */
		private List<Long> mBranches = Lists.newArrayList();

		/**
		 * handleRecord never calls timestamp, so masters built by this handler report a time of 0.
		 */
		private long mTimestamp = 0l;

		private boolean mCommitInit = false;

		private boolean mRollbackInit = false;

		private boolean mPrepareInit = false;

		private MutableMasterTx(UUID theId, long theTxId) {
			super(theTxId);
			mId = theId;
		}

		@Override
		public MutableMasterTx complete() {
			super.complete();
			return this;
		}

		public MutableMasterTx commitInitated() {
			mCommitInit = true;
			return this;
		}

		public MutableMasterTx rollbackInitiated() {
			mRollbackInit = true;
			return this;
		}

		public MutableMasterTx prepareInitiated() {
			mPrepareInit = true;
			return this;
		}

		public MutableMasterTx timestamp(long theTimestamp) {
			mTimestamp = theTimestamp;
			return this;
		}

		public MutableMasterTx addBranch(long theBranch) {
			mBranches.add(theBranch);
			return this;
		}

		public UUID getId() {
			return mId;
		}

		public ImmutableList<Long> getBranches() {
			return ImmutableList.copyOf(mBranches);
		}

		public long getTime() {
			return mTimestamp;
		}

		/**
		 * Derives each outcome flag by requiring it on every branch. For branches [5, 7] where
		 * only 5 committed, committed is false. Iterables.all is true for an empty list, so a
		 * master with no branches reports prepared, committed and rolled back all true. The cast
		 * relies on Join only linking ids that map to branch transactions.
		 */
		public ImmutableMasterTx immutable(final Builder theBuilder) {

			boolean aPrepared = Iterables.all(mBranches, new Predicate<Long>() {
				@Override
				public boolean apply(Long theValue) {
					return ((MutableBranchTx) theBuilder.mTxs.get(theValue)).isPrepared();
				}
			});

			boolean aCommitted = Iterables.all(mBranches, new Predicate<Long>() {
				@Override
				public boolean apply(Long theValue) {
					return ((MutableBranchTx) theBuilder.mTxs.get(theValue)).isCommitted();
				}
			});

			boolean aRolledBack = Iterables.all(mBranches, new Predicate<Long>() {
				@Override
				public boolean apply(Long theValue) {
					return ((MutableBranchTx) theBuilder.mTxs.get(theValue)).isRolledBack();
				}
			});

			return new ImmutableMasterTx(mId, getTxId(), mPrepareInit, mCommitInit, mRollbackInit, aPrepared, aCommitted, aRolledBack, isComplete(), mBranches, mTimestamp);
		}
	}

	/**
	 * Mutable branch transaction. It collects data changes in arrival order and tracks per-branch
	 * phase flags set by handleRecord.
	 */
	private static final class MutableBranchTx extends AbstractMutableTx {

		/**
		 * Stored as given; neither this class nor its immutable form copies the array.
		 */
		private final byte[] mResId;

		private final List<TransactionData> mChanges = Lists.newArrayList();

		private boolean mPrepared = false;

		private boolean mCommitted = false;

		private boolean mRolledBack = false;

		private boolean mDataComplete = false;

		private MutableBranchTx(byte[] theResId, long theTxId) {
			super(theTxId);
			mResId = theResId;
		}

		public MutableBranchTx appendData(TransactionData theData) {
			mChanges.add(theData);
			return this;
		}
		
		public boolean hasAllChanges() {
			return mDataComplete;
		}

		public MutableBranchTx dataComplete() {
			mDataComplete = true;
			return this;
		}
		
		@Override
		public MutableBranchTx complete() {
			super.complete();
			return this;
		}

		public AbstractMutableTx committed() {
			mCommitted = true;
			return this;
		}

		public AbstractMutableTx rolledBack() {
			mRolledBack = true;
			return this;
		}

		public AbstractMutableTx prepared() {
			mPrepared = true;
			return this;
		}

		public boolean isCommitted() {
			return mCommitted;
		}

		public boolean isPrepared() {
			return mPrepared;
		}

		public boolean isRolledBack() {
			return mRolledBack;
		}
		
		@Override
		public boolean isDone() {
			// A branch has no separate done state: it is done exactly when it is complete. Commit
			// and rollback records set this, as does a Complete record.
			return isComplete();
		}

		public Iterable<TransactionData> getChanges() {
			return ImmutableList.copyOf(mChanges);
		}

		public byte[] getResourceId() {
			return mResId;
		}

		public ImmutableBranchTx immutable() {
			// A branch needs no builder, since every one of its flags is held locally.
			return new ImmutableBranchTx(mResId, getTxId(), isPrepared(), isCommitted(), isRolledBack(), isComplete(), hasAllChanges(), mChanges);
		}
	}

	/**
	 * Immutable status fields shared by master and branch snapshots; the values are fixed when the
	 * snapshot is built.
	 */
	private static abstract class AbstractTx implements Tx {

		protected final boolean mPrepared;

		protected final boolean mCommitted;

		protected final boolean mRolledBack;

		protected final boolean mComplete;

		protected final long mTxId;

		protected AbstractTx(long theTxId, boolean thePrepared, boolean theCommitted, boolean theRolledBack, boolean theComplete) {
			mTxId = theTxId;
			mPrepared = thePrepared;
			mCommitted = theCommitted;
			mRolledBack = theRolledBack;
			mComplete = theComplete;
		}

		@Override
		public long getTxId() {
			return mTxId;
		}

		@Override
		public boolean isComplete() {
			return mComplete;
		}

		@Override
		public boolean isPrepared() {
			return mPrepared;
		}

		@Override
		public boolean isCommitted() {
			return mCommitted;
		}

		@Override
		public boolean isRolledBack() {
			return mRolledBack;
		}
	}

	/**
	 * Immutable snapshot of a master. It keeps both the initiated flags from its own records and
	 * the completed flags derived from its branches.
	 */
	private static final class ImmutableMasterTx extends AbstractTx implements MasterTx {

		private final UUID mId;

		private final ImmutableList<Long> mBranches;

		private final long mTimestamp;

		private final boolean mPrepareInitiated, mCommitInitiated, mRollbackInitiated;

		private ImmutableMasterTx(UUID theId, long theTxId, boolean thePrepareInit, boolean theCommitInit, boolean theRollbackInit, boolean thePrepared, boolean theCommitted, boolean theRolledBack, boolean theComplete, List<Long> theBranches, long theTimestamp) {
			super(theTxId, thePrepared, theCommitted, theRolledBack, theComplete);
			mId = theId;
			mBranches = ImmutableList.copyOf(theBranches);
			mTimestamp = theTimestamp;
			mPrepareInitiated = thePrepareInit;
			mCommitInitiated = theCommitInit;
			mRollbackInitiated = theRollbackInit;
		}

		@Override
		public String toString() {
			// The label keeps "id" but shows the numeric id, not the UUID. Each status reads the
			// initiated flag first: with prepare initiated but not all branches prepared it prints
			// "prepare initiated", and with nothing initiated it prints "not prepared" whatever
			// the derived flag says.
			return Objects.toStringHelper("MasterTx")
				.add("id", mTxId)
				.add("prepare status", mPrepareInitiated ? mPrepared ? "prepared" : "prepare initiated" : "not prepared")
				.add("commit status", mCommitInitiated ? mCommitted ? "committed" : "commit initiated" : "not committed")
				.add("rollback status", mRollbackInitiated ? mRolledBack ? "rolled back" : "rollback initiated" : "not rolled back")
					.toString();
		}

		@Override
		public int hashCode() {
			// Covers the same fields that equals compares, so equal masters hash alike.
			return Objects.hashCode(mId, mBranches, mTimestamp, mPrepared, mPrepareInitiated, mCommitInitiated, mCommitted, mRolledBack, mRollbackInitiated, mComplete, mTxId);
		}

		@Override
		public boolean equals(Object theObj) {
			if (theObj == null) {
				return false;
			}

			if (theObj == this) {
				return true;
			}

			if (theObj instanceof ImmutableMasterTx) {
				ImmutableMasterTx aTx = (ImmutableMasterTx)theObj;

				return (mId.equals(aTx.mId) &&
						        mTxId == aTx.mTxId &&
						        mTimestamp == aTx.mTimestamp &&
						        mPrepareInitiated == aTx.mPrepareInitiated &&
						        mPrepared == aTx.mPrepared &&
						        mCommitInitiated == aTx.mCommitInitiated &&
						        mCommitted == aTx.mCommitted &&
						        mRollbackInitiated == aTx.mRollbackInitiated &&
						        mRolledBack == aTx.mRolledBack &&
						        mComplete == aTx.mComplete &&
						        mBranches.equals(aTx.mBranches));
			}

			return false;
		}

		@Override
		public boolean isCommitInitiated() {
			return mCommitInitiated;
		}

		@Override
		public boolean isPrepareInitiated() {
			return mPrepareInitiated;
		}

		@Override
		public boolean isRollbackInitiated() {
			return mRollbackInitiated;
		}

		@Override
		public ImmutableList<Long> getBranches() {
			return mBranches;
		}

		@Override
		public UUID getId() {
			return mId;
		}

		@Override
		public long getTime() {
			return mTimestamp;
		}

		@Override
		public boolean isRecoverable() {
			// A master whose commit or rollback began but never got a Complete record. For
			// example, commit initiated without Complete is recoverable, and the same master after
			// Complete is not.
			return (isCommitInitiated() || isRollbackInitiated()) && !isComplete();
		}
	}

	/**
	 * Immutable snapshot of a branch with its ordered changes and resource id.
	 */
	private static final class ImmutableBranchTx extends AbstractTx implements BranchTx {

		private final byte[] mResId;

		private final ImmutableList<TransactionData> mChanges;

		private final boolean mHasAllChanges;

		private ImmutableBranchTx(byte[] theResId, long theTxId, boolean thePrepared, boolean theCommitted, boolean theRolledBack, boolean theComplete, boolean theHasAllChanges, List<TransactionData> theChanges) {
			super(theTxId, thePrepared, theCommitted, theRolledBack, theComplete);
			mChanges = ImmutableList.copyOf(theChanges);
			mResId = theResId;
			mHasAllChanges = theHasAllChanges;
		}
		
		@Override
		public boolean hasAllChanges() {
			return mHasAllChanges;
		}
		
		@Override
		public String toString() {
			return Objects.toStringHelper("BranchTx")
					.add("id", mTxId)
					.add("prepare status", mPrepared ? "prepared" : "not prepared")
					.add("commit status", mCommitted ? "committed" : "not committed")
					.add("rollback status", mRolledBack ? "rolled back" : "not rolled back")
					.add("data complete", mHasAllChanges)
					.toString();
		}

		@Override
		public int hashCode() {
			// The array is hashed by content to match Arrays.equals in equals; hashing the array
			// reference would break that agreement.
			return Objects.hashCode(Arrays.hashCode(mResId), mChanges, mPrepared, mCommitted, mRolledBack, mComplete, mHasAllChanges, mTxId);
		}

		@Override
		public boolean equals(Object theObj) {
			if (theObj == null) {
				return false;
			}

			if (theObj == this) {
				return true;
			}

			if (theObj instanceof ImmutableBranchTx) {
				ImmutableBranchTx aTx = (ImmutableBranchTx)theObj;

				return (Arrays.equals(mResId, aTx.mResId) &&
						        mTxId == aTx.mTxId &&
						        mPrepared == aTx.mPrepared &&
						        mCommitted == aTx.mCommitted &&
						        mRolledBack == aTx.mRolledBack &&
						        mComplete == aTx.mComplete &&
						        mHasAllChanges == aTx.mHasAllChanges &&
						        mChanges.equals(aTx.mChanges));
			}

			return false;
		}

		@Override
		public Iterable<TransactionData> getChanges() {
			return mChanges;
		}

		@Override
		public byte[] getResourceId() {
			return mResId;
		}

		@Override
		public boolean isRecoverable() {
			// Commit and rollback records already set complete, so only a branch that got neither,
			// and no Complete record, is recoverable.
			return !isComplete();
		}
	}

	/**
	 * Status view shared by master and branch transactions.
	 */
	public interface Tx {

		public boolean isPrepared();

		public boolean isCommitted();

		public boolean isRolledBack();

		public boolean isComplete();

		public boolean isRecoverable();

		public long getTxId();
	}

	/**
	 * Master view, adding the UUID key, initiated phases, time and branch ids as numeric ids that
	 * get(long) resolves.
	 */
	public interface MasterTx extends Tx {

		public UUID getId();

		public boolean isPrepareInitiated();

		public boolean isCommitInitiated();

		public boolean isRollbackInitiated();

		public long getTime();

		public ImmutableList<Long> getBranches();
	}

	/**
	 * Branch view, adding the resource id and the data changes recorded for it in order.
	 */
	public interface BranchTx extends Tx {
		
		public boolean hasAllChanges();

		public byte[] getResourceId();

		public Iterable<TransactionData> getChanges();
	}
}

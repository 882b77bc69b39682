/*
 * Turns a stream of transaction log records into an immutable model of master transactions and
 * their branches. Records go one at a time into Builder.handleRecord, which keeps mutable master
 * and branch state keyed by tx id and collects Error messages rather than failing at once. build()
 * then checks that every master reached done, and either throws an InconsistentLogException
 * listing all errors or, in lax mode, prints them. It then converts each mutable tx into an
 * immutable snapshot. The resulting DefaultLogicalLog maps master UUIDs and tx ids to those
 * snapshots, filter() narrows it into a new log over the same objects, and close() closes the
 * change data of the branches its masters reference.
 */
package com.selrobex.tx.api.logging;

import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A logical transaction log, in memory.  The logical log represents all of the transactions from a physical log.
 * <p/>
 * Default instances of this log are immutable, but filtered views of the log can be instantiated.  This
 * allows transactions to be filtered appropriately.
 * <p/>
 * In most cases, you should use a <code>Log.Builder</code> implementation to create instances of a log from a
 * a physical log.
 */
public final class DefaultLogicalLog implements Log {

    /**
     * Masters by UUID, filled from the builder's TreeMap, so iteration runs in ascending tx id
     * order.
     */
    private final ImmutableMap<UUID, MasterTx> mMasterTxs;
    /**
     * Every master and branch by tx id. A master whose changes sit in a branch under its own id is
     * not in this map; that id maps to the branch instead.
     */
    private final ImmutableMap<Long, Tx> mTxs;

    /**
     * Only build() and filter() call this; both maps are stored as given.
     */
    private DefaultLogicalLog(final ImmutableMap<UUID, MasterTx> theMasterTxs, final ImmutableMap<Long, Tx> theTxs) {
        mTxs = theTxs;
        mMasterTxs = theMasterTxs;
    }

    @Override
    public void close() {
        // Closes the change data of every branch reachable from a master; a master with no
        // branches closes nothing. filter() shares the same branch objects, so closing a filtered
        // view also closes data seen through the log it came from.
        for (MasterTx aTx : mMasterTxs.values()) {
            for (long aId : aTx.getBranches()) {
                // The cast holds because every id in a branch list was entered in mTxs as a
                // branch, with a master's own-id branch replacing the master at that key.
                for (TransactionData aData : (((BranchTx) mTxs.get(aId)).getChanges())) {
                    aData.close();
                }
            }
        }
    }

    @Override
    public Log filter(final Predicate<MasterTx> thePredicate) {
        // Builds a new log with only the matching masters and the txs they reference, reusing the
        // existing immutable objects rather than converting them again.
        final ImmutableMap.Builder<UUID, MasterTx> aMasters = ImmutableMap.builder();
        final ImmutableMap.Builder<Long, Tx> aTxs = ImmutableMap.builder();

        for (MasterTx aTx : mMasterTxs.values()) {
            if (!thePredicate.apply(aTx)) {
                continue;
            }

            aMasters.put(aTx.getId(), aTx);

            // A master with an own-id branch has that branch in mTxs at the same key. Putting the
            // master there too would give the builder a duplicate key, which ImmutableMap's
            // build() rejects.
            if (!aTx.getBranches().contains(aTx.getTxId())) {
                aTxs.put(aTx.getTxId(), aTx);
            }

            for (long aId : aTx.getBranches()) {
                // Branches come from this log's map, so each one keeps exactly the state it had
                // here.
                aTxs.put(aId, mTxs.get(aId));
            }
        }

        return new DefaultLogicalLog(aMasters.build(), aTxs.build());
    }

    @Override
    public Iterator<MasterTx> iterator() {
        // Order is ascending tx id, taken from the builder's TreeMap; filtered logs keep it.
        return mMasterTxs.values().iterator();
    }

    /**
     * The cast is unchecked. Asking for the wrong subtype, for example BranchTx for a master id,
     * does not fail here; it fails with a ClassCastException where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Tx> Optional<T> get(final long theId) {
        Tx aTx = mTxs.get(theId);
        
        return aTx == null ? Optional.<T>absent() : Optional.of((T) aTx);
    }

    @Override
    public Optional<MasterTx> get(final UUID theId) {
        MasterTx aTx = mMasterTxs.get(theId);

        return aTx == null ? Optional.<MasterTx>absent() : Optional.of(aTx);
    }

    /**
     * Each call returns a new builder with empty state and strict (non-lax) error handling.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A log builder that accepts records one at a time.  This builder will construct an internal representation of the associated information.
     */
    public static class Builder implements Log.Builder {

        /**
         * A flag indicating whether errors are only printed instead of failing the build.
         */
        private boolean mLax = false;

        /**
         * The set of internal master transactions being built
         */
        private final Map<Long, MutableMasterTx> mMasterTxs = Maps.newTreeMap(new Comparator<Long>() {
            // Orders ids exactly as Long's natural ordering. This fixes the order in which build()
            // converts masters and in which the built log iterates them.
            @Override
            public int compare(final Long theFirst, final Long theSecond) {
                return ComparisonChain.start()
                        .compare(theFirst, theSecond)
                        .result();
            }
        });

        /**
         * The set of transactions being built
         */
        private final Map<Long, AbstractMutableTx> mTxs = Maps.newLinkedHashMap();

        /**
         * The errors found
         */
        private Collection<Error> mErrors = Lists.newArrayList();

        protected Builder() {
        }

        /**
         * Nothing to release: the builder holds only in-memory state, and the TransactionData it
         * gathers is closed through the built log's close().
         */
        @Override
        public void close() {
        }

        @Override
        public Log.Builder lax() {
            // Lax mode changes only build(): errors are still collected for each record, and are
            // then printed to standard output instead of thrown.
            mLax = true;
            return this;
        }

        @Override
        public void handleRecord(final TxLogRecord theRecord) {
            // A null record fails at once with NullPointerException instead of being collected as
            // an Error.
            Preconditions.checkNotNull(theRecord, "Cannot pass null records to a handler");

            // Every case that looks up an unknown id adds a missingTx error, changes no state and
            // lets processing continue with the next record. Started, Join and Update are the only
            // cases that add txs.
            switch (theRecord.getType()) {
                case Complete: {
                    AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
                    if (aTx == null) {
                        mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
                    }
                    else {
                        // Complete is accepted for masters and branches alike and sets only the
                        // complete flag. For an own-id branch it reaches just the branch, never
                        // the master.
                        aTx.complete();
                    }
                    break;
                }
                case DataComplete: {
                    AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
                    if (aTx == null) {
                        mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
                    }
                    else if (!(aTx instanceof MutableBranchTx)) {
                        // Only branches accept DataComplete. A master id is rejected, including an
                        // id whose master has not yet had its first Update.
                        mErrors.add(Error.notBranchTx(theRecord.getLogId(), theRecord.getTxId()));
                    }
                    else {
                        ((MutableBranchTx)aTx).dataComplete();
                    }
                    break;
                }
                // On a branch, Commit is final: it marks the branch committed, complete and done
                // in one step. On a master it only records that commit began; immutable() later
                // folds the branch states into the master.
                case Commit: {
                    AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
                    if (aTx == null) {
                        mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
                    }
                    else if (aTx instanceof MutableBranchTx) {
                        ((MutableBranchTx) aTx)
                                .committed()
                                .complete()
                                .done();
                    }
                    else {
                        ((MutableMasterTx) aTx).commitInitated();
                    }
                    break;
                }
                // Mirrors Commit: a branch becomes rolled back, complete and done, while a master
                // only records that rollback began.
                case Rollback: {
                    AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
                    if (aTx == null) {
                        mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
                    }
                    else if (aTx instanceof MutableBranchTx) {
                        ((MutableBranchTx) aTx)
                                .rolledBack()
                                .complete()
                                .done();
                    }
                    else {
                        ((MutableMasterTx) aTx).rollbackInitiated();
                    }
                    break;
                }
                // Done sets only the done flag. On a branch it does not change isDone(), which
                // follows the complete flag.
                case Done: {
                    AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
                    if (aTx == null) {
                        mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
                    }
                    else {
                        aTx.done();
                    }
                    break;
                }
                // For a master, Prepare only records that prepare began; whether every branch
                // prepared is derived at build time. Prepare is not passed on to a master from its
                // own-id branch.
                case Prepare: {
                    AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
                    if (aTx == null) {
                        mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
                    }
                    else if (aTx instanceof MutableBranchTx) {
                        ((MutableBranchTx) aTx).prepared();
                    }
                    else {
                        ((MutableMasterTx) aTx).prepareInitiated();
                    }
                    break;
                }
                case Started: {
                    // Uniqueness is checked against masters only. A second Started for the same tx
                    // id is an error and leaves the first master untouched.
                    if (mMasterTxs.containsKey(theRecord.getTxId())) {
                        mErrors.add(Error.alreadyStarted(theRecord.getLogId(), theRecord.getTxId()));
                    }
                    else {
                        // A Started record must carry a UUID, since Guava's get() on an absent
                        // Optional throws IllegalStateException. The record's log timestamp
                        // becomes the master's time.
                        MutableMasterTx aMutableMasterTx = new MutableMasterTx(theRecord.getUUID().get(), theRecord.getTxId()).timestamp(theRecord.getLogTimestamp());

                        mMasterTxs.put(theRecord.getTxId(), aMutableMasterTx);
                        // Registered in both maps: mMasterTxs drives build(), and mTxs serves the
                        // lookups made by later records.
                        mTxs.put(aMutableMasterTx.getTxId(), aMutableMasterTx);
                    }
                    break;
                }
                case Join: {
                    AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());
                    // The resource tx may already exist if earlier records created it; a missing
                    // one is created below.
                    AbstractMutableTx aResTx = mTxs.get(theRecord.getResourceTxId());

                    if (aTx == null) {
                        mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
                    }
                    else if (!(aTx instanceof MutableMasterTx)) {
                        mErrors.add(Error.notMasterTx(theRecord.getLogId(), theRecord.getTxId()));
                    }
                    else if (aResTx != null && !(aResTx instanceof MutableBranchTx)) {
                        // Raised when the resource tx id names a master, for example the joining
                        // master's own id.
                        mErrors.add(Error.notBranchTx(theRecord.getLogId(), theRecord.getResourceTxId()));
                    }
                    else {
                        // An existing branch is reused rather than replaced, so it keeps its state
                        // and changes. A new branch needs the record's resource id, since get() on
                        // an absent Optional throws IllegalStateException.
                        if (aResTx == null) {
                            aResTx = new MutableBranchTx(theRecord.getResourceId().get(), theRecord.getResourceTxId());
                            mTxs.put(aResTx.getTxId(), aResTx);
                        }

                        ((MutableMasterTx) aTx).addBranch(aResTx.getTxId());
                    }
                    break;
                }
                case Update: {
                    // Changes are appended in record order. An Update record must carry data,
                    // since get() on an absent Optional throws IllegalStateException.
                    AbstractMutableTx aTx = mTxs.get(theRecord.getTxId());

                    if (aTx == null) {
                        mErrors.add(Error.missingTx(theRecord.getLogId(), theRecord.getTxId()));
                    }
                    else {
                        if (aTx instanceof MutableMasterTx) {
                            // A master that joined no branch (the database's log names a transaction by one id in
                            // all its records) has its changes in one branch of its own, under its id.
                            aTx = new MutableBranchTx(ResourceTransaction.META_TRANSACTION, aTx.getTxId());
                            // Replacing the master's entry in mTxs sends every later record for
                            // this id to the branch. LinkedHashMap keeps the key's original
                            // position, and the master stays reachable only through mMasterTxs.
                            // Example: Started 9, Update 9, Update 9 gives one branch 9 holding
                            // two changes.
                            mTxs.put(aTx.getTxId(), aTx);
                            mMasterTxs.get(aTx.getTxId()).addBranch(aTx.getTxId());
                        }
                        ((MutableBranchTx) aTx).appendData(theRecord.getData().get());
                    }
                    break;
                }
                case Incomplete: {
                    // Adds only an error. At build time it fails a strict build or is printed in
                    // lax mode.
                    mErrors.add(Error.incomplete());
                    break;
                }
                // Any other record type is ignored.
                default:
                    break;
            }

            // The master of a branch of its own (see Update) takes its branch's Commit or Rollback, and is complete
            // with its Done.
            final MutableMasterTx aMaster = mMasterTxs.get(theRecord.getTxId());
            // The identity test is true only after Update has replaced the master in mTxs with its
            // own-id branch; for an ordinary master the entry is the master itself. Prepare and
            // Complete are not passed on. Example: Started 9, Update 9, Commit 9, Done 9 leaves
            // branch 9 committed, complete and done, and master 9 commit-initiated, complete and
            // done.
            if (aMaster != null && aMaster != mTxs.get(theRecord.getTxId())) {
                if (theRecord.getType() == TxLogRecord.RecordType.Commit) {
                    aMaster.commitInitated();
                }
                else if (theRecord.getType() == TxLogRecord.RecordType.Rollback) {
                    aMaster.rollbackInitiated();
                }
                else if (theRecord.getType() == TxLogRecord.RecordType.Done) {
                    aMaster.complete().done();
                }
            }
        }


        /**
         * Errors collected by handleRecord and those found by the unfinished-master check below
         * are reported together.
         */
        @Override
        public DefaultLogicalLog build() throws InconsistentLogException {
            // check for master transactions that are not done
            for (MutableMasterTx aTx : mMasterTxs.values()) {
                // Only masters need a Done record; a branch counts as done once complete.
                if (!aTx.isDone()) {
                    // An ordinary master is done only through its own Done record. A master with
                    // an own-id branch becomes done through the Done that the handler passes on to
                    // it.
                    mErrors.add(Error.incompleteTx(aTx.getTxId()));
                }
            }

            // error out
            if (!mErrors.isEmpty()) {
                if (!mLax) {
                    // Strict mode throws one exception listing every error, one per line, and
                    // builds nothing.
                    throw create(mErrors);
                }
                else {
                    // Lax mode prints the errors and carries on, so the log may hold masters that
                    // never finished.
                    for (Error aError : mErrors) {
                        System.out.println(aError);
                    }    
                }
            }
                        
            // Keyed by UUID, so two masters started with the same UUID make ImmutableMap's build()
            // throw IllegalArgumentException, even in lax mode.
            final ImmutableMap.Builder<UUID, MasterTx> aMasterTxs = ImmutableMap.builder();

            for (MutableMasterTx aMasterTx : mMasterTxs.values()) {
                // Converted in ascending tx id order from the TreeMap, which fixes the log's
                // iteration order.
                aMasterTxs.put(aMasterTx.getId(), aMasterTx.immutable(DefaultLogicalLog.Builder.this));
            }

            // transformValues is a lazy view; copyOf forces it once and keeps mTxs's insertion
            // order. Masters are converted a second time here, giving objects equal to, but
            // distinct from, those in the UUID map.
            ImmutableMap<Long, Tx> aTxs = ImmutableMap.copyOf(Maps.transformValues(mTxs, new Function<AbstractMutableTx, Tx>() {
                @Override
                public Tx apply(final AbstractMutableTx theAbstractMutableTx) {
                    // An own-id branch is the mTxs entry for its id, so it converts as a branch
                    // here, and its master appears only in the UUID map.
                    return theAbstractMutableTx instanceof MutableMasterTx
                            ? ((MutableMasterTx) theAbstractMutableTx).immutable(Builder.this)
                            : ((MutableBranchTx) theAbstractMutableTx).immutable();
                }
            }));

            return new DefaultLogicalLog(aMasterTxs.build(), aTxs);
        }
    }

    /**
     * An error while reading a log of transaction records.
     */
    private static final class Error {
        /**
         * The message text returned by toString(), which both create() and lax printing use.
         */
        private final String mError;

        private Error(final String theError) {
            mError = theError;
        }

        public static Error of(final String theMsg) {
            return new Error(theMsg);
        }

        /**
         * The first id is the record's log id and the second the tx id that record named.
         */
        public static Error missingTx(final long theLogId, final long theId) {
            return new Error(String.format("Transaction log record #%s referenced transaction <%s> but the transaction does not exist.",
                    theLogId,
                    theId));
        }

        public static Error notBranchTx(final long theLogId, final long theId) {
            return new Error(String.format("Transaction log record #%s referenced branch transaction <%s>; the transaction exists, but is not a branch transaction.",
                    theLogId,
                    theId));
        }

        public static Error notMasterTx(final long theLogId, final long theId) {
            return new Error(String.format("Transaction log record #%s referenced master transaction <%s>; the transaction exists, but is not a master transaction.",
                    theLogId,
                    theId));
        }

        public static Error alreadyStarted(final long theLogId, final long theId) {
            return new Error(String.format("Transaction log record #%s referenced start of master transaction <%s>; the transaction exists, but is already started.",
                    theLogId,
                    theId));
        }

        /**
         * Carries no record number, as build() raises it for each master that never reached done.
         */
        public static Error incompleteTx(final long theTxId) {
            return new Error(String.format("Transaction log referenced transaction <%s>, but transaction was not closed.  Transaction log information may be incomplete.", theTxId));
        }

        public static Error incomplete() {
            return new Error("Transaction log contains one or more incomplete records");
        }

        @Override
        public String toString() {
            return mError;
        }
    }

    /**
     * Create an exception which contains each of the specified errors.
     *
     * @param theErrors the errors found
     * @return an exception representing all of the errors found.
     */
    private static InconsistentLogException create(final Collection<Error> theErrors) {
        // Each error is followed by a newline, so the message ends with one. build() calls this
        // only when at least one error exists.
        StringBuilder aStringBuilder = new StringBuilder();
        for (Error aError : theErrors) {
            aStringBuilder.append(aError).append("\n");
        }

        return new InconsistentLogException(aStringBuilder.toString());
    }

    /**
     * Abstract implementation of a mutable tx
     */
    private static abstract class AbstractMutableTx {

        /**
         * Complete and done are separate flags. On a branch, Commit or Rollback sets both, a
         * Complete record sets only complete, and a Done record sets only done.
         */
        private boolean mComplete = false;
        private boolean mDone = false;
        private final long mTxId;

        protected AbstractMutableTx(final long theTxId) {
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
     * A mutable representation of a master transaction
     */
    private static final class MutableMasterTx extends AbstractMutableTx {

        private final UUID mId;
        /**
         * Branch ids in the order Join and Update records added them.
         */
        private List<Long> mBranches = Lists.newArrayList();
        /**
         * Stays 0 unless timestamp() is called; the Started case always calls it.
         */
        private long mTimestamp = 0;
        /**
         * The three init flags record that the master began a phase; whether every branch finished
         * that phase is computed in immutable().
         */
        private boolean mCommitInit = false;
        private boolean mRollbackInit = false;
        private boolean mPrepareInit = false;

        private MutableMasterTx(final UUID theId, final long theTxId) {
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

        public MutableMasterTx timestamp(final long theTimestamp) {
            mTimestamp = theTimestamp;
            return this;
        }

        public MutableMasterTx addBranch(final long theBranch) {
            mBranches.add(theBranch);
            return this;
        }

        public UUID getId() {
            return mId;
        }

        /**
         * Returns a copy, so callers cannot change the live list.
         */
        public ImmutableList<Long> getBranches() {
            return ImmutableList.copyOf(mBranches);
        }

        public long getTime() {
            return mTimestamp;
        }

        /**
         * Folds branch state into the master. Each branch id must map to a MutableBranchTx in the
         * builder's mTxs, as Join and Update ensure when they add ids. Iterables.all is true for
         * an empty list, so a master with no branches reports prepared, committed and rolled back
         * all true. Example: branches 5 and 7 both prepared, only 5 committed, gives prepared
         * true, committed false, rolled back false.
         */
        public ImmutableMasterTx immutable(final Builder theBuilder) {

            boolean aPrepared = Iterables.all(mBranches, new Predicate<Long>() {
                @Override
                public boolean apply(final Long theValue) {
                    return ((MutableBranchTx) theBuilder.mTxs.get(theValue)).isPrepared();
                }
            });

            boolean aCommitted = Iterables.all(mBranches, new Predicate<Long>() {
                @Override
                public boolean apply(final Long theValue) {
                    return ((MutableBranchTx) theBuilder.mTxs.get(theValue)).isCommitted();
                }
            });

            boolean aRolledBack = Iterables.all(mBranches, new Predicate<Long>() {
                @Override
                public boolean apply(final Long theValue) {
                    return ((MutableBranchTx) theBuilder.mTxs.get(theValue)).isRolledBack();
                }
            });

            // Complete comes from the master's own flag, not from its branches. The constructor
            // copies the live branch list.
            return new ImmutableMasterTx(mId, getTxId(), mPrepareInit, mCommitInit, mRollbackInit, aPrepared, aCommitted, aRolledBack, isComplete(), mBranches, mTimestamp);
        }
    }

    /**
     * A mutable representation of a branch
     */
    private static final class MutableBranchTx extends AbstractMutableTx {

        /**
         * Kept as given and passed to the immutable branch by the same reference, with no copy.
         */
        private final byte[] mResId;
        private final List<TransactionData> mChanges = Lists.newArrayList();
        private boolean mPrepared = false;
        private boolean mCommitted = false;
        private boolean mRolledBack = false;
        /**
         * Set only by a DataComplete record; reported as hasAllChanges.
         */
        private boolean mDataComplete = false;

        private MutableBranchTx(final byte[] theResId, final long theTxId) {
            super(theTxId);
            mResId = theResId;
        }

        public MutableBranchTx appendData(final TransactionData theData) {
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

        /**
         * Returns the base type, so the Commit and Rollback chains go on through complete() (still
         * the override) and done().
         */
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

        /**
         * A branch counts as done once it is complete.
         */
        @Override
        public boolean isDone() {
            return isComplete();
        }

        /**
         * A snapshot copy; later appends are not seen through it.
         */
        public Iterable<TransactionData> getChanges() {
            return ImmutableList.copyOf(mChanges);
        }

        public byte[] getResourceId() {
            return mResId;
        }

        public ImmutableBranchTx immutable() {
            // The constructor copies the change list but keeps the same TransactionData objects,
            // which the log's close() later closes.
            return new ImmutableBranchTx(mResId, getTxId(), isPrepared(), isCommitted(), isRolledBack(), isComplete(), hasAllChanges(), mChanges);
        }
    }

    /**
     * Common base implementation for log transactions
     */
    private static abstract class AbstractTx implements Tx {

        /**
         * Shared by both kinds of tx. For a master, prepared, committed and rolled back mean every
         * branch reached that state; for a branch they come from its own records.
         */
        protected final boolean mPrepared;
        protected final boolean mCommitted;
        protected final boolean mRolledBack;
        protected final boolean mComplete;
        protected final long mTxId;

        protected AbstractTx(final long theTxId, final boolean thePrepared, final boolean theCommitted, final boolean theRolledBack, final boolean theComplete) {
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
     * The complete transaction log for a master transaction.  This contains references
     * to child transactions which may participate in the prepare/commit/rollback cycle.
     */
    private static final class ImmutableMasterTx extends AbstractTx implements MasterTx {

        private final UUID mId;
        private final ImmutableList<Long> mBranches;
        private final long mTimestamp;
        private final boolean mPrepareInitiated;
        private final boolean mCommitInitiated;
        private final boolean mRollbackInitiated;

        private ImmutableMasterTx(final UUID theId,
                                  final long theTxId,
                                  final boolean thePrepareInit,
                                  final boolean theCommitInit,
                                  final boolean theRollbackInit,
                                  final boolean thePrepared,
                                  final boolean theCommitted,
                                  final boolean theRolledBack,
                                  final boolean theComplete,
                                  final List<Long> theBranches,
                                  final long theTimestamp) {
            super(theTxId, thePrepared, theCommitted, theRolledBack, theComplete);

            mId = theId;
            // Copied because immutable() passes the builder's live branch list.
            mBranches = ImmutableList.copyOf(theBranches);
            mTimestamp = theTimestamp;
            mPrepareInitiated = thePrepareInit;
            mCommitInitiated = theCommitInit;
            mRollbackInitiated = theRollbackInit;
        }

        @Override
        public String toString() {
           // Each phase prints one of three states. Initiated with every branch finished gives,
           // for example, "committed"; initiated alone gives "commit initiated". Not initiated
           // gives "not committed" even when the branch-derived flag is true, as for a master with
           // no branches.
           return MoreObjects.toStringHelper("MasterTx")
                      .add("id", mTxId)
                      .add("prepare status", mPrepareInitiated
                              ? mPrepared
                                ? "prepared"
                                : "prepare initiated"
                              : "not prepared")
                      .add("commit status", mCommitInitiated
                              ? mCommitted
                                ? "committed"
                                : "commit initiated"
                              : "not committed")
                      .add("rollback status", mRollbackInitiated
                              ? mRolledBack
                                ? "rolled back"
                                : "rollback initiated"
                              : "not rolled back")
                      .toString();
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields that equals compares, which keeps the two consistent.
            return Objects.hashCode(mId, mBranches, mTimestamp, mPrepared, mPrepareInitiated, mCommitInitiated, mCommitted, mRolledBack, mRollbackInitiated, mComplete, mTxId);
        }

        @Override
        public boolean equals(final Object theObj) {
            if (theObj == null) {
                return false;
            }
            else if (theObj == this) {
                return true;
            }
            else if (theObj instanceof ImmutableMasterTx) {
                ImmutableMasterTx aTx = (ImmutableMasterTx) theObj;
                return mId.equals(aTx.mId)
                        && mTxId == aTx.mTxId
                        && mTimestamp == aTx.mTimestamp
                        && mPrepareInitiated == aTx.mPrepareInitiated
                        && mPrepared == aTx.mPrepared
                        && mCommitInitiated == aTx.mCommitInitiated
                        && mCommitted == aTx.mCommitted
                        && mRollbackInitiated == aTx.mRollbackInitiated
                        && mRolledBack == aTx.mRolledBack
                        && mComplete == aTx.mComplete
                        && mBranches.equals(aTx.mBranches);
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
            // True when a commit or rollback began but no completion was seen. Example: Started,
            // Join, then Commit on the master with no Complete record gives true. An ordinary
            // master needs a Complete record, not just Done, to make this false.
            return (isCommitInitiated() || isRollbackInitiated()) && !isComplete();
        }
    }

    /**
     * An implementation of a log transaction which does not have any child transactions.
     */
    private static final class ImmutableBranchTx extends AbstractTx implements BranchTx {

        /**
         * The same array the mutable branch held; getResourceId returns it without copying, so
         * callers must not modify it.
         */
        private final byte[] mResId;
        private final ImmutableList<TransactionData> mChanges;
        private final boolean mHasAllChanges;

        private ImmutableBranchTx(final byte[] theResId,
                                  final long theTxId,
                                  final boolean thePrepared,
                                  final boolean theCommitted,
                                  final boolean theRolledBack,
                                  final boolean theComplete,
                                  final boolean theHasAllChanges,
                                  final List<TransactionData> theChanges) {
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
            return MoreObjects.toStringHelper("BranchTx")
                          .add("id", mTxId)
                          .add("prepare status", mPrepared
                                ? "prepared"
                                : "not prepared")
                          .add("commit status", mCommitted
                                ? "committed"
                                : "not committed")
                          .add("rollback status", mRolledBack
                                ? "rolled back"
                                : "not rolled back")
                          .add("data complete", mHasAllChanges)
                          .toString();
        }

        @Override
        public int hashCode() {
            // Arrays.hashCode hashes the resource id by content, matching Arrays.equals in equals;
            // the array's own hashCode is identity-based.
            return Objects.hashCode(Arrays.hashCode(mResId), mChanges, mPrepared, mCommitted, mRolledBack, mComplete, mHasAllChanges, mTxId);
        }

        @Override
        public boolean equals(final Object theObj) {
            if (theObj == null) {
                return false;
            }
            else if (theObj == this) {
                return true;
            }
            else if (theObj instanceof ImmutableBranchTx) {
                ImmutableBranchTx aTx = (ImmutableBranchTx) theObj;
                return Arrays.equals(mResId, aTx.mResId)
                        && mTxId == aTx.mTxId
                        && mPrepared == aTx.mPrepared
                        && mCommitted == aTx.mCommitted
                        && mRolledBack == aTx.mRolledBack
                        && mComplete == aTx.mComplete
                        && mHasAllChanges == aTx.mHasAllChanges
                        && mChanges.equals(aTx.mChanges);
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
            // Any branch that has had no Commit, Rollback or Complete record is recoverable,
            // whatever its prepare state.
            return !isComplete();
        }
    }
}

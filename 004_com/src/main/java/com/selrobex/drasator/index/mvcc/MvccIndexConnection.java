/*
 * Runs an MVCC index's transaction lifecycle for one connection. begin() takes a transaction from
 * the oracle, captures the index state, and snapshots the index data, and the readers and writer
 * it hands out all work on that snapshot. Creating a writer upgrades the transaction to writable
 * and takes the index's shared mode once. commit() prepares the writer, closes it to collect an
 * IndexDataCommit, commits the transaction, then applies one commit or merges several into one.
 * Every transition is gated by the TxnStateManager, and doTxCleanup clears the shared
 * per-transaction fields.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.SimpleIndexState;
import com.selrobex.drasator.index.BaseIndexConnection;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexDataCommit;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexState;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class MvccIndexConnection<MvccIndexT extends MvccIndex> extends BaseIndexConnection<MvccIndexT, MvccIndexWriter> {
    /**
     * Issues, upgrades, commits and rolls back every transaction this connection uses.
     */
    private final TransactionOracle mTxnOracle;

    /**
     * Each public transition asks this manager first. Failures are reported back to it through its
     * abort methods so its state stays consistent.
     */
    private final TxnStateManager state = new TxnStateManager();

    /**
     * Null outside a transaction. Set in begin, replaced when upgraded to writable, and cleared by
     * doTxCleanup.
     */
    private Txn currentTxn = null;
    /**
     * Snapshot taken in begin for currentTxn; every reader and writer of the transaction is built
     * on it.
     */
    private MvccIndexData currentIndexData = null;
    /**
     * True while this connection holds the index's shared mode. This limits acquisition to once
     * per transaction and lets commit, rollback and close release it exactly once in their finally
     * blocks.
     */
    private volatile boolean mIsWriterAcquired = false;

    /**
     * One entry per writer close that produced a non-null commit. commit applies a single entry
     * directly or merges several, and every terminal path clears the list.
     */
    private final List<IndexDataCommit> commitData = new ArrayList<>(0);
    /**
     * State captured at begin. Readers take statistics and mappings from it, and doTxCleanup
     * releases its statistics.
     */
    private IndexState mIdxState = null;

    MvccIndexConnection(final MvccIndexT theIndex, final TransactionOracle theTxnOracle) {
        super(theIndex);

        mTxnOracle = theTxnOracle;
    }

    private IndexDataCommit getFirstCommitData() {
        // Callers check the list is non-empty first; an empty ArrayList would throw
        // IndexOutOfBoundsException.
        return commitData.get(0);
    }

    private IndexDataCommit getLastCommitData() {
        return commitData.get(commitData.size() - 1);
    }

    @Override
    public MvccIndexReader getReader() {
        Preconditions.checkState(isInTransaction(), "Cannot create a reader outside of a transaction!");

        return newReader();
    }

    @Override
    protected final MvccIndexWriter newWriter(final IndexState idxState) throws IndexException {
        Preconditions.checkState(isInTransaction(), "Cannot create a writer outside of a transaction!");

        // Upgrade happens before shared mode is taken, so a failed upgrade leaves nothing to
        // release.
        ensureTransactionWritable();

        // Since we'll obtain the writer, we need to acquire the index in shared mode
        if (!mIsWriterAcquired) {
            ((MvccIndex)getIndex()).acquireSharedMode();
            mIsWriterAcquired = true;
        }

        // The cast requires the base class to pass a SimpleIndexState.
        MvccIndexWriter aWriter = createWriter((SimpleIndexState) idxState);

        // Starting from the begin snapshot means the writer's changes are computed against the
        // same data the transaction's readers see.
        aWriter.init(currentIndexData);

        return aWriter;
    }

    @Override
    public boolean isInTransaction() {
        return state.isInTransaction();
    }

    @Override
    public MvccIndexReader newReader() {
        Preconditions.checkState(isInTransaction(), "Cannot create a reader without calling begin() first");

        // Registered in mOpenReaders so doTxCleanup or close can close it when the transaction
        // ends.
        MvccIndexReader aReader = new MvccIndexReader(this, currentIndexData, this.mIdxState.getStatistics(), this.mIdxState.getMappings());

        mOpenReaders.add(aReader);

        return aReader;
    }

    void closeWriter(final MvccIndexWriter theWriter) throws IndexException {
        // Cleared before commitWrites, so the connection stops handing out this writer even if
        // committing its writes fails.
        this.mWriter = null;

        final IndexDataCommit cr;

        try {
            cr = theWriter.commitWrites();
        }
        catch (IOException theE) {
            throw new IndexException(theE);
        }

        // A null result (the writer had no data map) contributes nothing to the merge.
        if (cr != null) {
            commitData.add(cr);
        }
    }

    @Override
    public void begin() throws IndexException {
        Preconditions.checkState(!((MvccIndex) getIndex()).isClosed(), "Cannot begin a transaction on a closed index");
        // When the state manager refuses the beginning transition, begin is a no-op rather than an
        // error.
        if (!state.markBeginning()) {
            return;
        }

        try {
            currentTxn = mTxnOracle.beginTransaction(false);
            mIdxState = ((MvccIndex) this.mIndex).getState();

            currentIndexData = snapshotIndexData(currentTxn);
        } catch (Throwable t) {
            // Undo in reverse order. Each cleanup failure is attached as suppressed so the
            // original cause surfaces; an IndexException is rethrown as is and anything else is
            // wrapped.
            try {
                state.abortBegin();
            } catch (Throwable t2) {
                t.addSuppressed(t2);
            }
            if (currentTxn != null) {
                try {
                    mTxnOracle.rollback(currentTxn);
                } catch (Throwable t2) {
                    t.addSuppressed(t2);
                }
            }
            if (mIdxState != null) {
                try {
                    mIdxState.getStatistics().release();
                } catch (Throwable t2) {
                    t.addSuppressed(t2);
                }
            }
            currentTxn = null;
            mIdxState = null;
            currentIndexData = null;
            Throwables.propagateIfPossible(t, IndexException.class);
            throw new IndexException(t);
        }
        // Marked active only after the transaction, state and snapshot are all in place.
        state.markActive();
    }

    @Override
    public void prepare() throws IndexException {
        // commit calls this unconditionally, so a refused transition simply skips preparing again.
        if (!state.markPreparing()) {
            return;
        }

        try {
            MvccIndexWriter writer = (MvccIndexWriter) mWriter;
            if (writer != null) {
                // Waits for pending updates, computes the IndexDataCommit and checks the size
                // limit before any commit happens.
                writer.prepareWrites();
            }
        } catch (Throwable t) {
            try {
                state.abortPrepare();
            } catch (Throwable t2) {
                t.addSuppressed(t2);
            }
            Throwables.propagateIfPossible(t, IndexException.class);
            throw new IndexException(t);
        }
        state.markPrepared();
    }

    @Override
    public CommitResult commit() throws IndexException {
        // Ensure we've prepared....
        prepare();

        state.markCommitting();

        boolean success = false;
        try {
            // A transaction still read-only here never had a writer, because newWriter always
            // upgrades it first.
            final boolean isWritable = !currentTxn.isReadOnly();

            final CommitResult cr;
            if (isWritable) {
                // If we may have changes, then always close our writer.
                MvccIndexWriter aWriter = (MvccIndexWriter) mWriter;
                if (aWriter != null) {
                    // Adds the writer's commit to commitData, and must run before the merge below
                    // reads that list.
                    closeWriter(aWriter);
                }

                mTxnOracle.commit(currentTxn);

                // now update the index with the results of the transaction
                // if there's only one commit result entry, then we don't need to do any merging

                if (this.commitData.isEmpty()) {
                    // Writable but nothing written, so the index is left untouched.
                    cr = CommitResult.EMPTY;
                }
                else if (this.commitData.size() == 1) {
                    ((MvccIndex) getIndex()).commit(getFirstCommitData());
                    cr = getFirstCommitData().getResult();
                }
                else {
                    // need to do that merging, so find the base and the final states

                    IndexData start = getFirstCommitData().getBaseData();
                    IndexData end = getLastCommitData().getNewData();
                    Metadata metadataChanges = getLastCommitData().getMetadataChanges();

                    long added = 0;
                    long removed = 0;

                    for (IndexDataCommit idc : commitData) {
                        added  += idc.getResult().getAdded();
                        removed += idc.getResult().getRemoved();
                    }

                    cr = new CommitResult(added, removed);
                    IndexDataCommit aCommit = new IndexDataCommit(start, end, metadataChanges, cr);

                    ((MvccIndex) getIndex()).commit(aCommit);
                }

                mWriter = null;
            }
            else {
                mTxnOracle.commit(currentTxn);
                cr = CommitResult.EMPTY;
            }

            // Closes readers, releases the statistics and nulls the transaction fields.
            doTxCleanup();
            success = true;
            return cr;
        } catch (Throwable t) {
            try {
                // Any failure after markCommitting is reported as an aborted termination instead
                // of markTerminated.
                state.abortTerminate();
            } catch (Throwable t2) {
                t.addSuppressed(t2);
            }
            Throwables.propagateIfPossible(t, IndexException.class);
            throw new IndexException(t);
        } finally {
            // Terminated only on success, while commitData and the shared mode are cleared on both
            // paths so the next transaction starts fresh.
            if (success) {
                state.markTerminated();
            }
            commitData.clear();
            if (mIsWriterAcquired) {
                ((MvccIndex) getIndex()).releaseSharedMode();
                mIsWriterAcquired = false;
            }
        }
    }

    @Override
    public void rollback() throws IndexException {
        state.markRollingBack();
        try {
            doRollback();
        } catch (Throwable t) {
            try {
                state.abortTerminate();
            } catch (Throwable t2) {
                t.addSuppressed(t2);
            }
            Throwables.propagateIfPossible(t, IndexException.class);
            throw new IndexException(t);
        } finally {
            commitData.clear();
            if (mIsWriterAcquired) {
                ((MvccIndex) getIndex()).releaseSharedMode();
                mIsWriterAcquired = false;
            }
        }

        // Reached only when doRollback succeeded; a failure leaves the state at abortTerminate.
        state.markTerminated();
    }

    private void doRollback() throws IOException, IndexException {
        // The oracle rolls back first, then any pending writes of a writable transaction are
        // discarded.
        mTxnOracle.rollback(currentTxn);

        if (!currentTxn.isReadOnly()) {
            MvccIndexWriter aWriter = (MvccIndexWriter) mWriter;
            if (aWriter != null) {
                aWriter.abortWrites();
                // Runs the writer's own close path, which reports back through closeWriter and
                // clears mWriter.
                aWriter.close();
                mWriter = null;
            }
        }

        doTxCleanup();
    }

    @Override
    public void close() throws IndexException {
        // Only the first close does any work; later calls return at once.
        if (mIsOpen.compareAndSet(true, false)) {
            state.markClosing();
            try {
                // With a live transaction, rollback closes the readers and writer; otherwise they
                // are closed here directly.
                if (currentTxn != null) {
                    doRollback();
                }
                else {
                    IndexWriter aIndexWriter = mWriter;
                    if (aIndexWriter != null) {
                        aIndexWriter.close();
                    }

                    Iterator<IndexReader> readerIter = mOpenReaders.iterator();
                    while (readerIter.hasNext()) {
                        readerIter.next().close();
                        readerIter.remove();
                    }
                }
            } catch (Throwable t) {
                Throwables.propagateIfPossible(t, IndexException.class);
                throw new IndexException(t);
            } finally {
                commitData.clear();
                if (mIsWriterAcquired) {
                    ((MvccIndex) getIndex()).releaseSharedMode();
                    mIsWriterAcquired = false;
                }
                // Marked closed even when closing failed, so the connection is never left
                // half-open in the state manager.
                state.markClosed();
            }
        }
    }

    private void doTxCleanup() throws IndexException {
        // Requires mIdxState to be set, which holds between a successful begin and the end of the
        // transaction.
        closeOpenReaders();

        // now release any statistics that we've held onto
        this.mIdxState.getStatistics().release();

        currentTxn = null;
        mIdxState = null;
        currentIndexData = null;
    }

    private void closeOpenReaders() throws IndexException {
        for (IndexReader reader : mOpenReaders) {
            reader.close();
        }
        mOpenReaders.clear();
    }

    public Txn getTransaction() {
        // Null when no transaction is active.
        return currentTxn;
    }

    /**
     * Subclasses build the snapshot that begin stores as currentIndexData for the given
     * transaction.
     */
    protected abstract MvccIndexData snapshotIndexData(Txn theTxn) throws IndexException;

    protected abstract MvccIndexWriter createWriter(SimpleIndexState theState);

    public String getState() {
        // Name of the state manager's current state enum constant.
        return state.currentState().name();
    }

    private void ensureTransactionWritable() throws IndexException {
        try {
            final Txn cTxn = currentTxn;

            if (cTxn.isReadOnly()) {
                // The upgraded transaction replaces currentTxn, so later commit or rollback act on
                // it; an IOException becomes IndexException.
                currentTxn = mTxnOracle.upgradeToWritable(cTxn);
            }
        } catch (IOException ioe) {
            throw new IndexException(ioe);
        }
    }
}

/*
 * Runs a resource's side of a two-phase commit: the final prepare, commit and rollback methods
 * that take a TxLog check the lifecycle flags, write the log records, and hand the real work to
 * the protected abstract prepare, commit and rollback. Subclasses collect TransactionData through
 * append until the first prepare, which freezes the change list. Prepare runs the subclass only
 * once and caches its result. Commit is allowed only after a successful prepare. Commit or
 * rollback then ends the transaction. A meta transaction follows the same steps but writes no log
 * records.
 */
package com.selrobex.tx.api;

import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

public abstract class BaseResourceTransaction implements ResourceTransaction {

    private boolean mPrepared = false;

    /**
     * The last result of a prepared transaction
     */
    private PrepareResult mPrepareResponse = PrepareResult.failure();

    private boolean mDone = false;

    /**
     * Fixed at construction; getId returns it, and it tags each log record this transaction
     * writes.
     */
    private final long mTxId = TxIdGenerator.nextId();

    private final List<TransactionData> mChanges = Lists.newArrayList();

    private final byte[] mId;

    private final boolean mPrepareBeforeRollback = false;

    protected final boolean mIsMeta;

    protected BaseResourceTransaction(byte[] theId) {
        mId = theId;
        // This is a reference comparison, so only a caller passing the very META_TRANSACTION array
        // gets a meta transaction; a fresh array holding the same byte does not.
        mIsMeta = mId == META_TRANSACTION;
    }

    /**
     * Prepare this tx for commit
     *
     * @return
     *
     * @throws ResourceTransactionException
     */
    protected abstract PrepareResult prepare() throws ResourceTransactionException;

    /**
     * Commit this tx
     *
     * @throws ResourceTransactionException
     */
    protected abstract void commit() throws ResourceTransactionException;

    /**
     * Rollback this tx
     *
     * @throws ResourceTransactionException
     */
    protected abstract void rollback() throws ResourceTransactionException;

    /**
     * Append a change to the set of transaction data
     *
     * @param theTransactionData
     */
    protected final void append(TransactionData theTransactionData) {
        // Once prepare has started, the data set is frozen; a late append fails with
        // IllegalStateException.
        Preconditions.checkState(!mPrepared, "Cannot append data, tx already prepared");
        mChanges.add(theTransactionData);
    }

    /**
     * Return the set of data changes in this transaction, for iteration
     *
     * @return
     */
    protected final List<TransactionData> getChanges() {
        return mChanges;
    }

    /**
     * Close any resources held after the transaction is completed
     */
    @Override
    public void close() {
        // Closes each collected change, which releases any closeable payload it holds.
        mChanges.forEach(TransactionData::close);
    }

    @Override
    public final byte[] getResourceId() {
        return mId;
    }

    @Override
    public final long getId() {
        return mTxId;
    }

    @Override
    public final PrepareResult prepare(TxLog theLog) throws ResourceTransactionException, IOException {
        if (mDone) {
            throw new ResourceTransactionException("Cannot prepare, tx already complete");
        }

        // Later calls skip this block and return the cached result, so repeated prepares do not
        // write duplicate log records.
        if (!mPrepared) {
            // The flag is set before the subclass runs, so if prepare() throws, a retry returns
            // the initial failure result instead of preparing again.
            mPrepared = true;

            if (!mIsMeta) {
                theLog.append(TxLogRecord.dataComplete(getId()));
            }

            mPrepareResponse = prepare();

            // The prepared record is written only on success; a failed prepare leaves just the
            // dataComplete record.
            if (!mIsMeta && mPrepareResponse.isSuccess()) {
                theLog.append(TxLogRecord.prepared(getId()));
            }
        }

        return mPrepareResponse;
    }

    @Override
    public final void commit(TxLog theLog) throws ResourceTransactionException, IOException {
        if (mDone) {
            throw new ResourceTransactionException("Cannot commit, tx already complete");
        }
        if (!mPrepared) {
            throw new ResourceTransactionException("Cannot commit, not prepared");
        }
        // This blocks commit after a prepare that returned failure, or after one that threw,
        // because the cached result then stays the initial failure.
        if (!mPrepareResponse.isSuccess()) {
            throw new ResourceTransactionException("Cannot commit, prepare did not succeed");
        }

        // If the subclass commit throws, mDone stays false and no commit record is written, so
        // rollback can still be called.
        commit();

        try {
            if (!mIsMeta) {
                theLog.append(TxLogRecord.commit(getId()));
            }
        }
        finally {
            // The transaction counts as done even when the log append fails, so it cannot be
            // committed twice.
            mDone = true;
        }
    }

    @Override
    public final void rollback(TxLog theLog) throws ResourceTransactionException, IOException {
        if (mDone) {
            throw new ResourceTransactionException("Cannot rollback, tx already complete");
        }

        if (!mIsMeta && !mPrepared) {
            // DISCUSS: is this ever actually the case?
        }

        try {
            rollback();

            if (!mIsMeta) {
                theLog.append(TxLogRecord.rollback(getId()));
            }
        }
        finally {
            // Rollback ends the transaction even when the subclass rollback or the log append
            // throws.
            mDone = true;
        }
    }

    public final boolean isDone() {
        return mDone;
    }
}

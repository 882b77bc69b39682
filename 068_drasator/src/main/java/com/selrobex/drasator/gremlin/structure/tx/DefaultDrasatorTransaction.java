/*
 * A transaction that runs directly on each thread's Connection. Opening begins a transaction on
 * it, commit and rollback are forwarded to it, and close closes it and drops it from the thread.
 * The transaction counts as open only while the thread holds an open connection and its
 * in-transaction flag is set.
 */
package com.selrobex.drasator.gremlin.structure.tx;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.graph.util.Pawprints;
import com.selrobex.drasator.gremlin.structure.DrasatorGraph;
import com.google.common.annotations.VisibleForTesting;

import org.apache.tinkerpop.gremlin.structure.util.AbstractTransaction;

/**
 * A Drasator Transaction based on the Drasator Connections.
 */
public final class DefaultDrasatorTransaction extends AbstractDrasatorTransaction {

    @VisibleForTesting
    public DefaultDrasatorTransaction(DrasatorGraph theGraph) {
        super(theGraph);
    }

    @Override
    protected void doOpen() {
        try {
            // connection() may open and track a new connection if this thread has none, or only a
            // closed one.
            Connection aTransactionConnection = connection();
            // begin is sent once per thread until commit, rollback or close clears the flag.
            if (!mInTransaction.get()) {
                aTransactionConnection.begin();
                mInTransaction.set(true);
            }
        } catch (DrasatorException e) {
            Pawprints.logOrThrow("Error trying to begin Transaction", e);
        }
    }

    @Override
    protected void doCommit() throws AbstractTransaction.TransactionException {
        try {
            // Uses the thread's connection from doOpen. The finally clears the flag whether the
            // commit succeeds or logOrThrow throws.
            mThreadLocalConns.get().commit();
        } catch (DrasatorException e) {
            Pawprints.logOrThrow("Error trying to commit Transaction", e);
        } finally {
            mInTransaction.set(false);
        }
    }

    @Override
    protected void doRollback() throws AbstractTransaction.TransactionException {
        try {
            // The flag is cleared in finally here too, so a failed rollback still leaves the
            // transaction closed.
            mThreadLocalConns.get().rollback();
        } catch (DrasatorException e) {
            Pawprints.logOrThrow("Error trying to rollback Transaction", e);
        } finally {
            mInTransaction.set(false);
        }
    }

    @Override
    public boolean isOpen() {
        return mThreadLocalConns.get() != null &&
                mThreadLocalConns.get().isOpen() &&
                mInTransaction.get();
    }

    @Override
    public void close() {
        super.close();
        doClose();
    }

    protected void doClose() {
        // The flag is cleared first, so isOpen reports closed even if closing the connection
        // fails. Because remove runs in finally, the next connection() call opens a fresh one; the
        // old connection stays in the tracked list.
        mInTransaction.set(false);
        try {
            if (mThreadLocalConns.get() != null && mThreadLocalConns.get().isOpen()) {
                mThreadLocalConns.get().close();
            }
        } catch (DrasatorException e) {
            Pawprints.logOrThrow("Exception trying to close a transaction", e);
        } finally {
            mThreadLocalConns.remove();
        }
    }

}

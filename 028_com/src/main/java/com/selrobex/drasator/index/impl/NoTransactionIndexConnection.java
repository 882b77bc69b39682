/*
 * Wraps an index connection so that each call to getWriter returns the delegate's writer inside a
 * new wrapper whose begin, commit, rollback and close do nothing; other writer calls go through
 * the delegating base class.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexWriter;

/**
 * <p>A connection implementation which does not use any kind of transactions.</p>
 *
 */
public final class NoTransactionIndexConnection extends DelegatingIndexConnection {

    public NoTransactionIndexConnection(IndexConnection theConnection) {
        super(theConnection);
    }

    @Override
    public IndexWriter getWriter() {
        // The wrapper holds no state, so a fresh one per call costs little.
        return new NoTransactionsIndexWriter(super.getWriter());
    }

    private static final class NoTransactionsIndexWriter extends DelegatingIndexWriter {
        protected NoTransactionsIndexWriter(IndexWriter theWriter) {
            super(theWriter);
        }

        /**
         * Closing the wrapper leaves the wrapped writer open.
         */
        @Override
        public void close() throws IndexException {
            // no-op
        }

        @Override
        public void begin() throws IndexException {
            // no-op
        }

        /**
         * With begin and commit empty, no writes are grouped, and rollback cannot undo them.
         */
        @Override
        public void commit() throws IndexException {
            // no-op
        }

        @Override
        public void rollback() throws IndexException {
            // no-op
        }
    }
}

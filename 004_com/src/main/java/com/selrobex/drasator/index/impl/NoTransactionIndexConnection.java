/*
 * Wraps a connection so that each writer it hands out ignores close. Callers can then close
 * writers freely while the underlying writer stays open.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexWriter;

/**
 * <p>An {@link IndexConnection} which returns a {@link IndexWriter} for which the close method is a no-op.</p>
 *
 */
public final class NoTransactionIndexConnection extends DelegatingIndexConnection {

    public NoTransactionIndexConnection(IndexConnection theConnection) {
        super(theConnection);
    }

    @Override
    public IndexWriter getWriter() throws IndexException {
        // Wraps a new decorator around the delegate's writer on each call.
        return new NoTransactionsIndexWriter(super.getWriter());
    }

    private static final class NoTransactionsIndexWriter extends DelegatingIndexWriter {
        protected NoTransactionsIndexWriter(IndexWriter theWriter) {
            super(theWriter);
        }

        /**
         * Closing is swallowed here, and every other call is forwarded to the real writer.
         */
        @Override
        public void close() throws IndexException {
            //no-op
        }
    }
}

/*
 * Splits one large statement source into chunks of at most 256 statements so that a consumer can
 * process a big transaction batch piece by piece. apply opens the wrapped source's iterator and
 * wraps this object in a new TransactionData with the same change type and format. It then hands
 * that data to the consumer repeatedly while statements remain. Each time the consumer iterates
 * statements(), the inner iterator reads from the shared root iterator until it has read 256
 * statements or the root runs out.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.tx.api.TransactionData;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * <p>A {@code StatementSource} which allows more efficient batch processing on a large batch.</p>
 * 
 * <p>The {@link #apply(java.util.function.Consumer)} method should be called, which takes a function to be applied to transaction data
 * once per chunk of statements.</p>
 * 
 */
public class StatementSourceChunkProcessor extends AbstractStatementSource {

    /**
     * Upper bound on statements per consumer call: with 600 statements, the consumer sees chunks
     * of 256, 256 and 88.
     */
    private static final int CHUNK_SIZE = 256;

    private TransactionData<Change<IndexChange,StatementSource>, TxFormats.RDF> mData;

    private Namespaces mNamespaces;

    private final AtomicBoolean mClosed = new AtomicBoolean(false);

    private com.selrobex.common.rdf.StatementIterator mRootStatementIterator;

    private final StatementIterator mStatementIterator = new StatementIterator();

    public StatementSourceChunkProcessor(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) {
        mData = theData;
    }

    @Override
    public com.selrobex.common.rdf.StatementIterator statements() {
        // Resetting the counter lets a consumer that calls statements() again start a fresh chunk,
        // but statements already taken from the root are not replayed.
        mStatementIterator.mIndex = 0;
        return mStatementIterator;
    }

    public void apply(Consumer<TransactionData<Change<IndexChange,StatementSource>, TxFormats.RDF>> theFunction) {
        if (mData == null) {
            // With no data the consumer still runs once and receives null.
            theFunction.accept(null);
            return;
        }

        final Change<IndexChange,StatementSource> aChange = mData.getData();
        final StatementSource aStatementSource = aChange.getChange();

        if (aStatementSource == null) {
            return;
        }

        try (com.selrobex.common.rdf.StatementIterator aStatementIterator = aStatementSource.statements()) {
            mNamespaces = aStatementIterator.namespaces();
            mRootStatementIterator = aStatementIterator;

            final Change<IndexChange,StatementSource> aStatementChange = Change.of(aChange.getChangeType(), this);
            TransactionData<Change<IndexChange,StatementSource>, TxFormats.RDF> aTransactionData = TransactionData.create(mData.getFormat(), aStatementChange);

            // The loop only advances when the consumer reads through statements(), so each call
            // must take at least one statement for the root iterator to move on.
            while (mRootStatementIterator.hasNext()) {
                theFunction.accept(aTransactionData);
                mStatementIterator.mIndex = 0;
            }
        }
    }


    @Override
    public void close() {
        // compareAndSet lets the body run only once, so the wrapped source is closed at most once.
        if (mClosed.compareAndSet(false, true)) {
            mNamespaces = null;
            try {
                final StatementSource aStatementSource = mData == null ? null : mData.getData().getChange();
                if (aStatementSource != null) {
                    aStatementSource.close();
                }
            }
            catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }
    }

    class StatementIterator implements com.selrobex.common.rdf.StatementIterator {

        private int mIndex = 0;

        @Override
        public Namespaces namespaces() {
            return mNamespaces;
        }

        @Override
        public void close() throws RuntimeException {
            // Closing the chunk iterator only resets its counter; the root iterator stays open and
            // is closed by the try-with-resources in apply.
            mIndex = 0;
        }

        @Override
        public boolean hasNext() {
            return mIndex < CHUNK_SIZE && mRootStatementIterator.hasNext();
        }

        @Override
        public Statement next() {
            try {
                return mRootStatementIterator.next();
            }
            finally {
                // Counting in finally means a next() that throws still uses up a slot in the
                // current chunk.
                mIndex++;
            }
        }
    }
}

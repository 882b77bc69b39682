/*
 * Feeds a large statement source to a consumer in chunks of at most 256 statements, by presenting
 * itself as the source and capping how far its iterator may advance the real one. apply opens the
 * delegate's iterator, wraps this object in a new change of the same type, and calls the consumer
 * repeatedly until the delegate is drained. Each call sees the shared inner iterator, whose
 * counter is reset before every chunk, so each chunk continues where the previous one stopped. The
 * consumer must be called from within apply, because the delegate iterator only lives for that
 * call; close closes the delegate source exactly once.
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
 * An implementation of StatementSource that only returns chunks of statements from its delegate
 */
public class StatementSourceChunkProcessor extends AbstractStatementSource {

    /**
     * Upper bound on statements handed out per consumer call; for example 600 statements are seen
     * as chunks of 256, 256 and 88 if each call reads its chunk to the end.
     */
    private static final int CHUNK_SIZE = 256;

    /**
     * Namespaces of the delegate iterator, captured in apply and served by the chunk iterator;
     * cleared on close.
     */
    private Namespaces mNamespaces;
    /**
     * Guards close so the delegate source is closed only on the first call, even under concurrent
     * calls.
     */
    private final AtomicBoolean mClosed = new AtomicBoolean(false);
    /**
     * The delegate's iterator, shared by every chunk; set only while apply is running.
     */
    private com.selrobex.common.rdf.StatementIterator mRootStatementIterator;
    /**
     * A single chunk iterator is reused for every chunk rather than created per call.
     */
    private final StatementIterator mStatementIterator = new StatementIterator();

    private TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> mData;

    public StatementSourceChunkProcessor(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) {
        mData = theData;
    }

    @Override
    public com.selrobex.common.rdf.StatementIterator statements() {
        // Keep the rootStatementIterator to the side so it can be used by all the new StatementSources.
        mStatementIterator.mIndex = 0;
        // Callers get the same iterator instance each time, so two open iterations would share one
        // counter and one position.
        return mStatementIterator;
    }

    /**
     * When there is no transaction data the consumer is still called once, with null; when the
     * change carries no statement source it is not called at all.
     */
    public void apply(Consumer<TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF>> theFunction) {
        if (mData == null) {
            theFunction.accept(null);
            return;
        }

        Change<IndexChange,StatementSource> aChange = mData.getData();

        StatementSource aStatementSource = aChange.getChange();

        if (aStatementSource == null) {
            return;
        }

        // The delegate iterator is closed when apply returns, so the wrapped change must not be
        // used for iteration afterwards.
        try (com.selrobex.common.rdf.StatementIterator aStatementIterator = aStatementSource.statements()) {
            mNamespaces = aStatementIterator.namespaces();
            mRootStatementIterator = aStatementIterator;

            // The consumer receives this object in place of the real source, so every statements()
            // call it makes is capped at one chunk.
            Change<IndexChange,StatementSource> aStatementChange = Change.of(aChange.getChangeType(), this);

            // Keeps the original transaction format so only the statement source differs from the
            // incoming data.
            TransactionData<Change<IndexChange,StatementSource>,TxFormats.RDF> aTransactionData = TransactionData.create(mData.getFormat(), aStatementChange);

            // do the applying work, which may not iterate over all statements the first time
            while (mRootStatementIterator.hasNext()) {
                // The loop continues only while the delegate still has statements, so a consumer
                // that reads nothing from its chunk leaves the delegate where it was.
                theFunction.accept(aTransactionData);
                // Resets the counter so the next call gets a fresh allowance of up to 256
                // statements.
                mStatementIterator.mIndex = 0;
            }
        }
    }

    @Override
    public void close() {
        if (mClosed.compareAndSet(false, true)) {
            mNamespaces = null;
            try {
                // Closes the source carried by the original change, not this wrapper.
                StatementSource aStatementSource = mData == null ? null : mData.getData().getChange();
                if (aStatementSource != null) {
                    aStatementSource.close();
                }
            }
            catch (IOException theE) {
                // Turns the checked IOException into an unchecked one because close does not
                // declare it.
                throw Utilities.rethrow(theE);
            }
        }
    }

    /**
     * Inner class, so it reads the enclosing object's delegate iterator and namespaces directly.
     */
    class StatementIterator implements com.selrobex.common.rdf.StatementIterator {

        private int mIndex = 0;

        @Override
        public Namespaces namespaces() {
            return mNamespaces;
        }

        @Override
        public void close() throws RuntimeException {
            // Closing a chunk only resets its counter; the delegate iterator stays open for later
            // chunks.
            mIndex = 0;
        }

        @Override
        public boolean hasNext() {
            // Stops at the chunk limit even when the delegate has more, so the consumer sees the
            // end of a chunk as the end of the source.
            return mIndex < CHUNK_SIZE && mRootStatementIterator.hasNext();
        }

        @Override
        public Statement next() {
            try {
                Statement aStatement = mRootStatementIterator.next();
                return aStatement;
            }
            finally {
                // The counter advances in a finally block, so an exception from the delegate still
                // uses up one slot of the chunk.
                mIndex = mIndex + 1;
            }
        }
    }

}

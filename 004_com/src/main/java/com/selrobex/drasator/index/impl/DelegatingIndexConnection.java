/*
 * Wraps an existing index connection and forwards every interface method to it unchanged. It adds
 * no state of its own, so a subclass overrides only the calls it wants to alter.
 * NoTransactionIndexConnection does this for getWriter.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;

/**
 * <p>An {@link IndexConnection} which delegates method calls to an existing {@link IndexConnection}.</p>
 *
 */
public class DelegatingIndexConnection implements IndexConnection {

    /**
     * Protected so that subclasses can reach the wrapped connection directly.
     */
    protected final IndexConnection mConnection;

    public DelegatingIndexConnection(IndexConnection theConnection) {
        mConnection = theConnection;
    }

    @Override
    public Metadata getOptions() {
        return mConnection.getOptions();
    }

    @Override
    public boolean isOpen() {
        return mConnection.isOpen();
    }

    @Override
    public IndexReader getReader() {
        return mConnection.getReader();
    }

    @Override
    public IndexWriter getWriter() throws IndexException {
        // Subclasses override this to wrap or replace the writer handed out by the underlying
        // connection.
        return mConnection.getWriter();
    }

    @Override
    public PlanCache getPlanCache() {
        return mConnection.getPlanCache();
    }

    @Override
    public void close() throws IndexException {
        // Closes the underlying connection itself, not just this wrapper.
        mConnection.close();
    }

    @Override
    public IndexReader newReader() {
        return mConnection.newReader();
    }

    @Override
    public Index getIndex() {
        return mConnection.getIndex();
    }

    @Override
    public void begin() throws IndexException {
        // Transaction calls pass straight through, so transaction state lives only in the wrapped
        // connection. isInTransaction reports that state.
        mConnection.begin();
    }

    @Override
    public void rollback() throws IndexException {
        mConnection.rollback();
    }

    @Override
    public void prepare() throws IndexException {
        mConnection.prepare();
    }

    @Override
    public boolean isInTransaction() {
        return mConnection.isInTransaction();
    }

    @Override
    public CommitResult commit() throws IndexException {
        return mConnection.commit();
    }
}

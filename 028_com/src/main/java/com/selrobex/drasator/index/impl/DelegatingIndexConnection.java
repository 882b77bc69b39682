/*
 * Forwards every IndexConnection call unchanged to a wrapped connection, so a subclass overrides
 * only the calls it wants to change and inherits the rest. The wrapper keeps no state besides the
 * delegate.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;

/**
 * <p>Suitable for delegation for {@code IndexConnection}s which wish to implement additional functionality or wrap the delegate in some way</p>
 */
public class DelegatingIndexConnection implements IndexConnection {

    /**
     * Protected so subclasses can call the underlying connection directly, bypassing their own
     * overrides.
     */
    protected final IndexConnection mConnection;

    public DelegatingIndexConnection(final IndexConnection theConnection) {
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
        return mConnection.getWriter();
    }

    @Override
    public PlanCache getPlanCache() {
        return mConnection.getPlanCache();
    }

    /**
     * Closes the underlying connection; UncloseableIndexConnection overrides this to do nothing.
     */
    @Override
    public void close() throws IndexException {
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

    /**
     * Transaction steps begin, prepare, commit and rollback pass straight through, and
     * isInTransaction and getTransaction report the delegate's state, so the wrapper tracks no
     * transaction of its own.
     */
    @Override
    public void begin() throws IndexException {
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

    /**
     * Lets callers unwrap one layer; a connection wrapped several times needs one call per layer
     * to reach the innermost.
     */
    public IndexConnection getDelegate() {
        return mConnection;
    }

    @Override
    public Txn getTransaction() {
        return mConnection.getTransaction();
    }
}

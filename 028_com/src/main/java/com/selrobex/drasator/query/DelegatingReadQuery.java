/*
 * Adds the read-only parts of ReadQuery on top of DelegatingQuery. The type flags, limit and
 * offset are forwarded to the wrapped query. dataset and timeout return this wrapper typed as
 * ReadQuery, so read-specific calls can follow in a chain.
 */
package com.selrobex.drasator.query;

import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.QueryResult;

/**
 * Simple class to delegate methods to another query
 */
public class DelegatingReadQuery<T extends QueryResult> extends DelegatingQuery<T> implements ReadQuery<T> {
    public DelegatingReadQuery(ReadQuery<T> theQuery) {
        super(theQuery);
    }

    /**
     * The constructor only accepts a ReadQuery, so this cast of the stored query holds.
     */
    @Override
    protected ReadQuery<T> delegate() {
        return (ReadQuery<T>) super.delegate();
    }

    @Override
    public ReadQuery<T> dataset(Dataset theDataset) {
        super.dataset(theDataset);
        return this;
    }

    @Override
    public ReadQuery<T> timeout(long theTimeout) {
        super.timeout(theTimeout);
        return this;
    }

    @Override
    public boolean isAsk() {
        return delegate().isAsk();
    }

    @Override
    public boolean isGraph() {
        return delegate().isGraph();
    }

    @Override
    public boolean isSelect() {
        return delegate().isSelect();
    }

    @Override
    public boolean isPlan() {
        return delegate().isPlan();
    }

    @Override
    public boolean isPath() {
        return delegate().isPath();
    }

    @Override
    public long limit() {
        return delegate().limit();
    }

    /**
     * Forwards the limit and returns the wrapper, not the wrapped query; offset(long) below works
     * the same way.
     */
    @Override
    public ReadQuery<T> limit(long theLimit) {
        delegate().limit(theLimit);
        return this;
    }

    @Override
    public long offset() {
        return delegate().offset();
    }

    @Override
    public ReadQuery<T> offset(long theOffset) {
        delegate().offset(theOffset);
        return this;
    }
}

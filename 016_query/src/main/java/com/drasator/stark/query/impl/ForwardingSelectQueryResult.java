/*
 * Wraps another SelectQueryResult and passes variables, hasNext, next and close on unchanged. Each
 * method goes through delegate() rather than the field, so a subclass can override one method and
 * keep the rest. Closing this wrapper closes the wrapped result.
 */
package com.drasator.stark.query.impl;

import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A {@link SelectQueryResult} passing every call to another; subclasses override the calls they change.
 */
public class ForwardingSelectQueryResult implements SelectQueryResult {

    private final SelectQueryResult mDelegate;

    public ForwardingSelectQueryResult(@Nonnull final SelectQueryResult theDelegate) {
        // A null delegate fails here, at construction, rather than at the first call.
        mDelegate = Objects.requireNonNull(theDelegate);
    }

    protected SelectQueryResult delegate() {
        return mDelegate;
    }

    @Nonnull
    @Override
    public List<String> variables() {
        return delegate().variables();
    }

    @Override
    public boolean hasNext() {
        return delegate().hasNext();
    }

    @Override
    public BindingSet next() {
        return delegate().next();
    }

    @Override
    public void close() {
        delegate().close();
    }
}

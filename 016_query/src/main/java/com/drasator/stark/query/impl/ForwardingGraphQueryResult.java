/*
 * Wraps another GraphQueryResult and passes each of its four calls on unchanged. Every method
 * reaches the wrapped result through delegate() rather than the field, so a subclass that
 * overrides delegate() redirects all of them. Closing this wrapper closes the wrapped result.
 */
package com.drasator.stark.query.impl;

import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.query.GraphQueryResult;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A {@link GraphQueryResult} passing every call to another; subclasses override the calls they change.
 */
public class ForwardingGraphQueryResult implements GraphQueryResult {

    private final GraphQueryResult mDelegate;

    public ForwardingGraphQueryResult(@Nonnull final GraphQueryResult theDelegate) {
        // A null delegate fails here, at construction, rather than at the first call.
        mDelegate = Objects.requireNonNull(theDelegate);
    }

    protected GraphQueryResult delegate() {
        return mDelegate;
    }

    @Nonnull
    @Override
    public Namespaces namespaces() {
        return delegate().namespaces();
    }

    @Override
    public boolean hasNext() {
        return delegate().hasNext();
    }

    @Override
    public Statement next() {
        return delegate().next();
    }

    @Override
    public void close() {
        delegate().close();
    }
}

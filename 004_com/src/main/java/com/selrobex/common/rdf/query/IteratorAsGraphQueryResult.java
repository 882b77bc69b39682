/*
 * Wraps a plain statement iterator as a GraphQueryResult, passing iteration through and reporting
 * any failure as QueryExecutionFailure. Namespaces come from a provider, which is
 * Namespaces.DEFAULT unless one is given, and are copied once on first request. Closing reaches
 * the underlying iterator only when it is AutoCloseable.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.AutoCloser;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Adapts a Iterator of Statements into a GraphQueryResult
 *
 *
 */
public final class IteratorAsGraphQueryResult implements GraphQueryResult {

    private final Iterator<Statement> mIter;
    private final Iterable<Namespace> mNamespacesProvider;
    private Namespaces mNamespaces;

    public IteratorAsGraphQueryResult(final Iterator<Statement> theIter) {
        this(theIter, Namespaces.DEFAULT);
    }

    public IteratorAsGraphQueryResult(final Iterator<Statement> theIter, final Iterable<Namespace> theNamespacesProvider) {
        mIter = theIter;
        mNamespacesProvider = theNamespacesProvider;
    }

    @Nonnull
    @Override
    public Namespaces namespaces() {
        // The copy is made lazily and cached, so later changes in the provider are not seen. If
        // copying throws, the partial copy is dropped and an empty immutable set is cached
        // instead.
        if (mNamespaces == null) {
            try {
                mNamespaces = new NamespacesImpl();
                mNamespacesProvider.forEach(NamespacesImpl.class.cast(mNamespaces)::add);
            }
            catch (Exception e) {
                mNamespaces = ImmutableNamespaces.empty();
            }
        }
        return mNamespaces;
    }

    @Override
    public void close() {
        try {
            if (mIter instanceof AutoCloseable) {
                AutoCloser.close((AutoCloseable) mIter);
            }
        }
        catch (Exception e) {
            // Wrapping keeps the cause and reuses its message.
            throw new QueryExecutionFailure(e.getMessage(), e);
        }
    }

    @Override
    public boolean hasNext() throws QueryExecutionFailure {
        try {
            return mIter.hasNext();
        }
        catch (Exception e) {
            throw new QueryExecutionFailure(e.getMessage(), e);
        }
    }

    @Override
    public Statement next() throws QueryExecutionFailure {
        try {
            return mIter.next();
        }
        catch (Exception e) {
            throw new QueryExecutionFailure(e.getMessage(), e);
        }
    }

    @Override
    public void remove() throws QueryExecutionFailure {
        // Removal is not supported, and this UnsupportedOperationException passes straight out
        // rather than being wrapped.
        throw new UnsupportedOperationException();
    }
}

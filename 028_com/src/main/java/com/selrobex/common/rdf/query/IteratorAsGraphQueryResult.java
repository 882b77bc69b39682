/*
 * Adapts a closeable iterator of statements to a graph query result by passing hasNext and next
 * straight through and mapping their failures with mOnError. Namespaces come from an Iterable
 * provider and are copied into a Namespaces object only on the first namespaces() call, then
 * cached. Only the constructors that take theOnEnd pass the iterator through closeAfterLast.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.function.Function;

import javax.annotation.Nonnull;

public final class IteratorAsGraphQueryResult implements GraphQueryResult {

    private final CloseableIterator<Statement> mIter;
    private final Iterable<Namespace> mNamespacesProvider;
    private final Function<? super Exception, ? extends RuntimeException> mOnError;
    private Namespaces mNamespaces;

    /**
     * Uses Namespaces.DEFAULT as the provider and the default error mapping.
     */
    public IteratorAsGraphQueryResult(final CloseableIterator<Statement> theIter, final Runnable theOnEnd) {
        this(theIter, Namespaces.DEFAULT, theOnEnd);
    }

    public IteratorAsGraphQueryResult(final CloseableIterator<Statement> theIter) {
        this(theIter, Namespaces.DEFAULT);
    }

    /**
     * Keeps theIter exactly as given, without closeAfterLast, so no end action is attached.
     */
    public IteratorAsGraphQueryResult(final CloseableIterator<Statement> theIter, final Iterable<Namespace> theNamespacesProvider) {
        mIter = theIter;
        mNamespacesProvider = theNamespacesProvider;
        // The default mapping keeps the original message and the exception as the cause.
        mOnError = e -> new QueryExecutionFailure(e.getMessage(), e);
    }

    public IteratorAsGraphQueryResult(final CloseableIterator<Statement> theIter, final Iterable<Namespace> theNamespacesProvider, final Runnable theOnEnd) {
        this(theIter, theNamespacesProvider, theOnEnd, e -> new QueryExecutionFailure(e.getMessage(), e));
    }

    /**
     * A failure of hasNext or next is thrown as theOnError maps it (e.g. to the error the server reported).
     */
    public IteratorAsGraphQueryResult(final CloseableIterator<Statement> theIter, final Iterable<Namespace> theNamespacesProvider, final Runnable theOnEnd,
                                      final Function<? super Exception, ? extends RuntimeException> theOnError) {
        mIter = CloseableIterator.closeAfterLast(theIter, theOnEnd);
        mNamespacesProvider = theNamespacesProvider;
        mOnError = theOnError;
    }

    @Nonnull
    @Override
    public Namespaces namespaces() {
        // Built once and cached. If the provider throws partway, the partly filled set is replaced
        // by an empty immutable one, and that empty result stays cached for later calls.
        if (mNamespaces == null) {
            try {
                mNamespaces = new NamespacesImpl();

                // The cast holds because mNamespaces was just assigned a NamespacesImpl on the
                // line above.
                mNamespacesProvider.forEach(((NamespacesImpl) mNamespaces)::add);
            } catch (Exception e) {
                mNamespaces = ImmutableNamespaces.empty();
            }
        }

        return mNamespaces;
    }

    @Override
    public void close() {
        try {
            mIter.close();
        } catch (Exception e) {
            // Close failures always become QueryExecutionFailure and do not go through mOnError.
            throw new QueryExecutionFailure(e.getMessage(), e);
        }
    }

    @Override
    public boolean hasNext() throws QueryExecutionFailure {
        try {
            return mIter.hasNext();
        } catch (Exception e) {
            // hasNext and next failures are translated by mOnError, so callers see whatever
            // exception it builds.
            throw mOnError.apply(e);
        }
    }

    @Override
    public Statement next() throws QueryExecutionFailure {
        try {
            return mIter.next();
        } catch (Exception e) {
            throw mOnError.apply(e);
        }
    }

    @Override
    public void remove() throws QueryExecutionFailure {
        // Removal is always rejected.
        throw new UnsupportedOperationException();
    }
}

/*
 * Exposes an iterator of paths as a PathQueryResult, pairing it with the start, end and edge
 * variable name lists supplied by the caller, which are returned as given without copying.
 * Iteration calls are delegated and their exceptions converted to QueryExecutionFailure. Close
 * reaches the iterator only when it is a CloseableIterator.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;
import com.google.common.base.Throwables;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Iterator;
import java.util.List;

/**
 * <p>Adapter class that turns an {@link Iterator} over {@link Path} instances into a {@link PathQueryResult}.</p>
 *
 *
 */
public final class IteratorAsPathQueryResult implements PathQueryResult {

    private final Iterator<Path> mIter;
    private final List<String> mStartVars;
    private final List<String> mEndVars;
    private final List<String> mEdgeVars;

    public IteratorAsPathQueryResult(final Iterator<Path> theIter, final List<String> theStartVars, final List<String> theEndVars, final List<String> theEdgeVars) {
        mIter = theIter;
        mStartVars = theStartVars;
        mEndVars = theEndVars;
        mEdgeVars = theEdgeVars;
    }

    @Override
    public List<String> getPathStartVariableNames() {
        return mStartVars;
    }

    @Override
    public List<String> getPathEndVariableNames() {
        return mEndVars;
    }

    @Override
    public List<String> getEdgeVariableNames() {
        return mEdgeVars;
    }

    @Override
    public void close() throws QueryExecutionFailure {
        try {
            if (mIter instanceof CloseableIterator) {
                ((CloseableIterator<?>)mIter).close();
            }
        }
        catch (Exception e) {
            throw new QueryExecutionFailure(e);
        }
    }

    @Override
    public boolean hasNext() throws QueryExecutionFailure {
        try {
            return mIter.hasNext();
        }
        catch (Exception e) {
            // A QueryExecutionFailure from the iterator is rethrown unchanged; other exceptions
            // are wrapped with their message.
            Throwables.propagateIfInstanceOf(e, QueryExecutionFailure.class);
            throw new QueryExecutionFailure(e.getMessage(), e);
        }
    }

    @Override
    public Path next() throws QueryExecutionFailure {
        try {
            return mIter.next();
        }
        catch (Exception e) {
            // Unlike hasNext, every exception is wrapped here, including a NoSuchElementException
            // past the end and a QueryExecutionFailure, which ends up nested.
            throw new QueryExecutionFailure(e);
        }
    }

    @Override
    public void remove() throws QueryExecutionFailure {
        throw new UnsupportedOperationException();
    }

}

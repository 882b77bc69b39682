/*
 * Exposes an iterator of binding sets as a SelectQueryResult with a fixed list of variable names.
 * Iteration is delegated and its exceptions converted to QueryExecutionFailure. Close reaches the
 * iterator only when it is a CloseableIterator.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;
import com.google.common.base.Throwables;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Iterator;
import java.util.List;

/**
 * <p>Adapter class that turns an {@link Iterator} over {@link BindingSet} instances into a {@link SelectQueryResult}.</p>
 * 
 *
 */
public final class IteratorAsTupleQueryResult implements SelectQueryResult {

    private final Iterator<BindingSet> mIter;
    private final List<String> mBindingNames;

    public IteratorAsTupleQueryResult(final BindingSetIterator theIter) {
        // The names are read only once, here. IOBindingSetIterator, for one, returns an empty list
        // until iteration starts its parser, so a result built from it before iterating reports no
        // variables.
        this(theIter, theIter.variables());
    }

    public IteratorAsTupleQueryResult(final Iterator<BindingSet> theIter, final List<String> theBindingNames) {
        mIter = theIter;
        mBindingNames = theBindingNames;
    }

    @Override
    public List<String> variables() {
        return mBindingNames;
    }

    @Override
    public void close() throws QueryExecutionFailure {
        try {
            if(mIter instanceof CloseableIterator) {
                ((CloseableIterator<?>)mIter).close();
            }
        }
        catch(Exception e) {
            throw new QueryExecutionFailure(e);
        }
    }

    @Override
    public boolean hasNext() throws QueryExecutionFailure {
        try {
            return mIter.hasNext();
        }
        catch (Exception e) {
            // A QueryExecutionFailure passes through unchanged and other exceptions are wrapped
            // with their message, while next wraps every exception without copying the message.
            Throwables.propagateIfInstanceOf(e, QueryExecutionFailure.class);
            throw new QueryExecutionFailure(e.getMessage(), e);
        }
    }

    @Override
    public BindingSet next() throws QueryExecutionFailure {
        try {
            return mIter.next();
        }
        catch (Exception e) {
            throw new QueryExecutionFailure(e);
        }
    }

    @Override
    public void remove() throws QueryExecutionFailure {
        throw new UnsupportedOperationException();
    }
}

/*
 * Adapts a closeable iterator of binding sets to a select query result whose variable names are
 * fixed when the result is built. Elements are pulled lazily through AbstractIterator.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;

/**
 * An implementation QueryResult which is backed by an iterator.
 */
public final class IteratorAsTupleQueryResult extends AbstractIterator<BindingSet> implements SelectQueryResult {

    private final CloseableIterator<BindingSet> mIter;

    private final List<String> mBindingNames;

    public IteratorAsTupleQueryResult(final BindingSetIterator theIter, final Runnable theOnEnd) {
        // variables() is read once, at construction. If the iterator reports its names only later,
        // this result keeps the list it got here.
        this(theIter, theIter.variables(), theOnEnd);
    }

    public IteratorAsTupleQueryResult(final BindingSetIterator theIter) {
        this(theIter, theIter.variables());
    }

    /**
     * Stores the iterator as given, with no closeAfterLast wrapping and no end action.
     */
    public IteratorAsTupleQueryResult(final CloseableIterator<BindingSet> theIter, final List<String> theBindingNames) {
        mIter = theIter;
        mBindingNames = theBindingNames;
    }

    public IteratorAsTupleQueryResult(final CloseableIterator<BindingSet> theIter, final List<String> theBindingNames, final Runnable theOnEnd) {
        // Only the constructors that take theOnEnd wrap the iterator with closeAfterLast.
        mIter = CloseableIterator.closeAfterLast(theIter, theOnEnd);
        mBindingNames = theBindingNames;
    }

    @Override
    public List<String> variables() {
        return mBindingNames;
    }

    @Override
    public void close() throws QueryExecutionFailure {
        try {
            mIter.close();
        } catch (Exception e) {
            throw new QueryExecutionFailure(e);
        }
    }

    @Override
    protected BindingSet computeNext() {
        try {
            // Exhaustion maps to endOfData. Any exception from hasNext or next is rethrown wrapped
            // in a new QueryExecutionFailure.
            return mIter.hasNext() ? mIter.next() : endOfData();
        } catch (Exception e) {
            throw new QueryExecutionFailure(e);
        }
    }
}

package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.List;

/**
 * Path results are read from a closeable iterator. The start, end and edge name lists are returned
 * exactly as passed in.
 */
public final class IteratorAsPathQueryResult extends AbstractIterator<Path> implements PathQueryResult {

    /**
     * The underlying iterator of results
     */
    private final CloseableIterator<Path> mIter;
    /**
     * The start binding names
     */
    private final List<String> mStartVars;
    /**
     * The end binding names
     */
    private final List<String> mEndVars;
    /**
     * The edge binding names
     */
    private final List<String> mEdgeVars;

    /**
     * Constructor
     *
     * @param theIter the iterator of paths
     * @param theStartVars the names of the start variables
     * @param theEndVars the names of the end variables
     * @param theEdgeVars the list of edge binding variable names
     * @param theOnEnd the runnable to invoke when iteration is done
     */
    public IteratorAsPathQueryResult(final CloseableIterator<Path> theIter, final List<String> theStartVars, final List<String> theEndVars, final List<String> theEdgeVars, final Runnable theOnEnd) {
        mIter = CloseableIterator.closeAfterLast(theIter, theOnEnd);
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
            mIter.close();
        } catch (Exception e) {
            throw new QueryExecutionFailure(e);
        }
    }

    @Override
    protected Path computeNext() {
        try {
            return mIter.hasNext() ? mIter.next() : endOfData();
        } catch (Exception e) {
            // A QueryExecutionFailure is rethrown as is, so it is not wrapped twice. Any other
            // failure is wrapped once.
            Throwables.throwIfInstanceOf(e, QueryExecutionFailure.class);
            throw new QueryExecutionFailure(e);
        }
    }
}

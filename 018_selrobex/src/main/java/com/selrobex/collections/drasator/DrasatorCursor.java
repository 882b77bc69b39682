package com.selrobex.collections.drasator;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.util.Collection;
import java.util.Iterator;

import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResult;
import org.openrdf.repository.RepositoryConnection;

/**
 * Non scrollable cursor to achieve iteration to do iteration on the internal cursor being queried
 *
 * @param <T> the cursor type being queried
 * @param <S> type of the values being retrieved
 */
public final class DrasatorCursor<T extends QueryResult<S>, S> implements Iterator<S>, Iterable<S>, Closeable {

    /**
     * Owns both the result and the connection it came from. Closing the cursor releases both.
     */
    private T mResultsCursor;

    private RepositoryConnection mRepoConn;

    public DrasatorCursor(RepositoryConnection theRepoConn, T theResults) {

        mRepoConn = theRepoConn;
        mResultsCursor = theResults;
    }

    /**
     * Release cursor and associated resources
     */
    @Override
    public void close() {

        try {

            // The connection is closed before the result. If that throws, the result is not
            // closed.
            mRepoConn.close();

            mResultsCursor.close();

        }catch (Throwable t) { Throwables.propagate(t); }
    }

    /**
     * Iterator method
     * @return iterator of current type to iterate results
     */
    @Override
    public Iterator<S> iterator() {

        // Drains the remaining results into memory, so afterwards hasNext() is false. Results
        // already taken by next() are not included.
        Collection<S> aResList = Lists.newArrayList();

        try {

            while (mResultsCursor.hasNext()) {

                aResList.add(mResultsCursor.next());
            }

        }catch (Throwable t) {
            Throwables.propagate(t);
        }

        return aResList.iterator();
    }

    /**
     * if there is a next element to be iterated
     * @return boolean indicating if there is a next element in the cursor
     */
    @Override
    public boolean hasNext() {

        try {

            return mResultsCursor.hasNext();

        }catch (QueryEvaluationException qe) { Throwables.propagate(qe); }

        // Only reached if propagate returns, and it always throws.
        return false;
    }

    /**
     * Return and advance iteration to the next element of the cursor
     * @return next element in the cursor
     */
    @Override
    public S	next() {

        try {
            return mResultsCursor.next();
        } catch (QueryEvaluationException qe) { Throwables.propagate(qe); }

        // Only reached if propagate returns, and it always throws.
        return null;
    }

    /**
     * Removes current element from the cursor.
     */
    @Override
    public void remove() {

        try {

            mResultsCursor.remove();

        } catch (Throwable t) { Throwables.propagate(t); }
    }
}

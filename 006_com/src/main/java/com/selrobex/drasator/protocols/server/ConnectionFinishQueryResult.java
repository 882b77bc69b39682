/*
 * Pairs a query result with the database connection that produced it, and closes that connection
 * when the result is closed or its last element has been read. The Shiro subject that is current
 * at construction is bound to the calling thread around next and close, so both run as that
 * subject on any thread.
 */
package com.selrobex.drasator.protocols.server;

import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.drasator.db.DatabaseConnection;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResult;

public class ConnectionFinishQueryResult<T> implements QueryResult<T> {
    private final QueryResult<T> mResult;

    private final DatabaseConnection mConn;

    /**
     * Set only after the connection closes without error, so if a close fails, a later call tries
     * again.
     */
    private boolean mIsClosed = false;

    /**
     * Captured on the constructing thread, because next and close may run on threads that have no
     * subject bound.
     */
    private final Subject mSubject;

    public ConnectionFinishQueryResult(QueryResult<T> theResult, DatabaseConnection theConn) {
        mResult = theResult;
        mConn = theConn;
        mSubject = SecurityUtils.getSubject();
    }

    protected QueryResult<T> getResult() {
        return mResult;
    }

    @Override
    public boolean hasNext() throws QueryEvaluationException {
        return mResult.hasNext();
    }

    @Override
    public final T next() throws QueryEvaluationException {
        ThreadContext.bind(mSubject);

        try {
            T aNext = mResult.next();

            // attempt to close eagerly rather than waiting for a call to hasNext
            if (!hasNext()) {
                AdunaIterations.closeQuietly(this);
            }

            return aNext;
        }
        finally {
            // Unbinding in finally leaves the thread without a subject even when next throws.
            ThreadContext.unbindSubject();
        }
    }

    @Override
    public void remove() throws QueryEvaluationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void close() throws QueryEvaluationException {
        if (mIsClosed) {
            return;
        }
        try {
            ThreadContext.bind(mSubject);

            // A null connection is allowed, and then only the wrapped result is closed.
            if (mConn != null) {
                mConn.close();
            }
            mIsClosed = true;
        }
        catch (Exception e) {
            throw new QueryEvaluationException(e);
        }
        finally {
            // The wrapped result is closed even when closing the connection fails, and the subject
            // is unbound even when that close throws.
            try {
                mResult.close();
            }
            finally {
                ThreadContext.unbindSubject();
            }
        }
    }
}

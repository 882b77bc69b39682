/*
 * Wraps a query result so that iteration runs under the security subject of the thread that
 * created it, and the database connection closes along with it. Each hasNext and next call first
 * checks that the connection is open, then binds the captured subject, delegates, and unbinds.
 * Reading the final element, or calling close, closes the wrapped result, then the connection,
 * then the onClose callback, and does so once.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.drasator.db.DatabaseConnection;
import com.google.common.util.concurrent.Runnables;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResult;

class ConnectionFinishQueryResult<T> implements QueryResult<T> {

    private final Subject mSubject;

    private final QueryResult<T> mResult;

    private final DatabaseConnection mConn;

    /**
     * Only one callback is kept; a later onClose call replaces the earlier one.
     */
    private Runnable mOnClose = Runnables.doNothing();

    private boolean mIsClosed = false;

    public ConnectionFinishQueryResult(QueryResult<T> theResult, DatabaseConnection theConn) {
        mResult = theResult;
        mConn = theConn;
        mSubject = SecurityUtils.getSubject();
    }

    public ConnectionFinishQueryResult<T> onClose(Runnable theRunnable) {
        mOnClose = theRunnable;

        return this;
    }

    protected QueryResult<T> getResult() {
        return mResult;
    }

    @Override
    public boolean hasNext() throws QueryEvaluationException {
        if (mIsClosed) {
            return false;
        }

        // A closed connection also closes this wrapper before throwing, so the wrapped result and
        // the callback are still released.
        if (!mConn.isOpen()) {
            AdunaIterations.closeQuietly(this);
            throw new IllegalStateException("Connection must be open for query");
        }

        ThreadContext.bind(mSubject);

        try {
            return mResult.hasNext();
        }
        finally {
            ThreadContext.unbindSubject();
        }
    }

    @Override
    public final T next() throws QueryEvaluationException {
        if (!mConn.isOpen()) {
            AdunaIterations.closeQuietly(this);
            throw new IllegalStateException("Connection must be open for query");
        }

        ThreadContext.bind(mSubject);

        try {
            T aValue = mResult.next();

            // close once the last result has been read
            if (!hasNext()) {
                AdunaIterations.closeQuietly(this);
            }

            return aValue;
        }
        finally {
            ThreadContext.unbindSubject();
        }

    }

    /**
     * @throws UnsupportedOperationException
     */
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
            // This is set before the calls below, so a second close, including one triggered from
            // within them, returns early.
            mIsClosed = true;

            try {
                mResult.close();
            }
            finally {
                // The nested finally blocks make the connection close and the callback run even if
                // an earlier step throws.
                try {
                    if (mConn != null) {
                        mConn.close();
                    }
                }
                finally {
                    mOnClose.run();
                }
            }
        }
        catch (Exception e) {
            // Any failure, including one from the connection or the callback, surfaces as a
            // QueryEvaluationException.
            throw new QueryEvaluationException(e);
        }
    }
}

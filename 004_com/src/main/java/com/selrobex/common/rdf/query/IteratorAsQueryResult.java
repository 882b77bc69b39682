package com.selrobex.common.rdf.query;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.function.Function;

/**
 * A closable (wrapped) {@link Iterator} and {@link QueryResult}.
 * <p>
 * Not all clients will consume the result fully, so {@link #mOnSuccess} is run at the first opportunity:
 * when the iteration finishes, or on {@link #close()} if it did not.
 * Though, in the edge case where a client never attempts to iterate and never calls {@link #close()}, we never run our code.
 * </p>
 * <p>
 * {@link #mOnClose} is code we always run when this object is closed.
 * <p>
 * {@link #mOnError} is what to do when we encounter an exception.
 * This produces a particular type of {@link RuntimeException} error
 * </p>
 * <p>
 * {@link #close()} may throw a {@link QueryExecutionFailure}. There's little clients can do to recover from that.
 * But the resources will be reclaimed.
 * </p>
 *
 * @param <T> the element type
 */
public abstract class IteratorAsQueryResult<T> extends AbstractIterator<T> implements CloseableIterator<T> {

    final CloseableIterator<T> mIter;
    private boolean mClosed = false;
    final Runnable mOnClose;
    final Runnable mOnSuccess;

    final Function<Exception, RuntimeException> mOnError;
    /**
     * Set once the wrapped iterator is exhausted or has failed. close() then skips mOnSuccess, so
     * it runs at most once and never after a failure.
     */
    boolean mConsumed = false;

    /**
     * @param theIter      the iterator
     * @param theOnClose   special code to run when this is closed
     * @param theOnSuccess code to run when consumed
     */
    public IteratorAsQueryResult(final CloseableIterator<T> theIter, final Runnable theOnClose, final Runnable theOnSuccess) {
        // The default mapping passes a QueryExecutionFailure through unchanged and wraps every
        // other exception in one.
        this(theIter, theOnClose, theOnSuccess, err -> {
            if (err instanceof QueryExecutionFailure) {
                return ((QueryExecutionFailure) err);
            }
            else {
                return new QueryExecutionFailure(err);
            }
        });
    }

    /**
     * @param theIter      the iterator
     * @param theOnClose   special code to run when this is closed
     * @param theOnSuccess code to run when consumed
     * @param theOnError   special code to run when an error occurs
     */
    public IteratorAsQueryResult(final CloseableIterator<T> theIter, final Runnable theOnClose, final Runnable theOnSuccess, final Function<Exception, RuntimeException> theOnError) {
        mIter = theIter;
        mOnClose = theOnClose;
        mOnSuccess = theOnSuccess;
        mOnError = theOnError;
    }

    @Override
    public void close() throws QueryExecutionFailure {
        if (mClosed) {
            return;
        }

        // Set before running callbacks, so a throwing mOnSuccess cannot lead to a second attempt
        // on a later close().
        mClosed = true;
        try {
            if (!mConsumed) {
                mOnSuccess.run();
            }
        } catch (Exception e) {
            throw new QueryExecutionFailure(e);
        } finally {
            // Runs in finally, so the iterator and mOnClose are released even when mOnSuccess
            // throws.
            AutoCloser.close(mIter, mOnClose::run);
        }
    }

    @Override
    protected T computeNext() {
        try {
            if (mIter.hasNext()) {
                return mIter.next();
            }

            // Marked consumed before mOnSuccess runs, so close() does not run it a second time.
            mConsumed = true;
            mOnSuccess.run();

            return endOfData();
        } catch (Exception e) {
            // Any failure, including one thrown by mOnSuccess, goes through mOnError. Marking
            // consumed keeps close() from reporting success afterwards.
            mConsumed = true;

            throw mOnError.apply(e);
        }
    }

}

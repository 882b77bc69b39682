/*
 * Wraps a closeable iterator as a Guava AbstractIterator that runs a success callback once the
 * source is exhausted and maps failures through an error function. Guava calls computeNext for
 * each element. close runs the success callback only if neither exhaustion nor a failure has been
 * recorded, then always releases the source along with its close callback.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.function.Function;

/**
 * Default implementation.
 */
abstract class IteratorAsQueryResult<T> extends AbstractIterator<T>
		implements CloseableIterator<T> {
	final CloseableIterator<T> mIter;
	private boolean mClosed = false;
	final Runnable mOnClose;
	final Runnable mOnSuccess;
	final Function<Exception, RuntimeException> mOnError;
	/**
	 * Set on exhaustion or on any failure, so close never runs the success callback after either
	 * of them.
	 */
	boolean mConsumed = false;

	public IteratorAsQueryResult(final CloseableIterator<T> theIter, final Runnable theOnClose, final Runnable theOnSuccess) {
		// The default mapper passes a QueryExecutionFailure through unchanged and wraps any other
		// exception in one.
		this(theIter, theOnClose, theOnSuccess,
		     (err) -> { if(err instanceof QueryExecutionFailure) { return (QueryExecutionFailure) err; } else { return new QueryExecutionFailure(err); } });
	}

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

		mClosed = true;

		try {
			if (! mConsumed) {
				mOnSuccess.run();
			}
		}
		catch (Exception e) {
			throw new QueryExecutionFailure(e);
		}
		finally {
			AutoCloser.close(mIter, mOnClose::run);
		}
	}

	@Override
	protected T computeNext() {
		try {
			if (mIter.hasNext()) {
				return mIter.next();
			}
			else {
				mConsumed = true;
				mOnSuccess.run();
				return endOfData();
			}
		}
		catch (Exception e) {
			mConsumed = true;
			throw mOnError.apply(e);
		}
	}
}

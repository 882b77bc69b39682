/*
 * Wraps a query result together with the connection it came from, so that reading it runs as the
 * subject that created it and closing it also closes the connection. next() closes everything
 * itself once no rows remain. close() does its work only once and runs the onClose callback even
 * when closing the result or the connection fails, reporting any failure as QueryExecutionFailure.
 */
package com.selrobex.drasator.api;

import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.util.concurrent.Runnables;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;

import java.util.function.Supplier;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

class ConnectionFinishQueryResult<T> implements QueryResult<T> {

	private final DatabaseConnection mConn;

	private boolean mIsClosed = false;

	private boolean mConnLost = false;

	/**
	 * Captured on the constructing thread so that later calls, from any thread, run with the same
	 * security context.
	 */
	private final Subject mSubject;

	private final QueryResult<T> mResult;

	private Runnable mOnClose = Runnables.doNothing();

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
	public boolean hasNext() throws QueryExecutionFailure {
		if (mIsClosed || mConnLost) {
			return false;
		}

		if (!mConn.isOpen()) {
			// Remembers the lost connection, so later hasNext calls return false instead of throwing again.
			mConnLost = true;

			throw new IllegalStateException("Connection must be open for query");
		}

		return ShiroUtils.executeAs(mSubject,
			(Supplier<Boolean>) mResult::hasNext);
	}

	@Override
	public final T next() throws QueryExecutionFailure {
		// todo: check if closed and then throw noSuchElementException?
		if (!mConn.isOpen()) {
			mConnLost = true;

			throw new IllegalStateException("Connection must be open for query");
		}

		return ShiroUtils.executeAs(mSubject,
			() -> {
				T aNext = mResult.next();
				// Closing after the last row frees the connection without an explicit close; once
				// closed, the nested hasNext returns false.
				if (!hasNext()) {
					close();
				}

				return aNext;
			});
	}

	@Override
	public void remove() throws QueryExecutionFailure {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void close() throws QueryExecutionFailure {
		if (mIsClosed) {
			return;
		}

		ShiroUtils.executeAs(mSubject,
			() -> {
				try {
					// Marked closed before any cleanup, so a close that fails is never retried.
					mIsClosed = true;
					try {
						mResult.close();
					}
					finally {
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
					throw new QueryExecutionFailure(e);
				}
			});
	}
}

/*
 * Wraps a query result so that the connection's transaction is rolled back once iteration runs
 * out, the result is closed, or the delegate throws a QueryExecutionFailure. All calls pass to the
 * delegate. hasNext and next detect exhaustion, call closeTx and set mDone, and closeTx rolls back
 * only while the connection reports an active transaction. The nested subclasses add the typed
 * result interfaces by casting the shared delegate field, and the casts hold because each
 * constructor accepts only the matching delegate type.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.rdf.query.Path;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;

/**
 * <p>
 * {@link QueryResult}, {@link BooleanQueryResult}, etc wrapper that will roll back the current transaction at the moment
 * all results have been iterated, the result is closed or an error occurs.
 * </p>
 */
public class TransactionManagedQueryResult<T> implements QueryResult<T> {

	/**
	 * Connection whose transaction this result ends; the code here only rolls it back and never
	 * closes it.
	 */
	private final TransactionalConnectableConnection mConn;
	protected final QueryResult<T> delegate;

	/**
	 * Set once the results are exhausted and rolled back; after that hasNext() no longer
	 * consults the delegate.
	 */
	private boolean mDone = false;

	TransactionManagedQueryResult(final TransactionalConnectableConnection theConn, final QueryResult<T> theDelegate) {
		mConn = theConn;
		delegate = theDelegate;
	}

	@Override
	public void close() throws QueryExecutionFailure {
		// The delegate is closed before the rollback, so if delegate.close throws, closeTx is not
		// reached.
		delegate.close();
		closeTx();
	}

	private void closeTx() {
		if (mConn.isTransactionActive()) {
			mConn.rollback();
		}
	}

	@Override
	public boolean hasNext() throws QueryExecutionFailure {
		// This is checked before the assertion because after exhaustion the rollback has already
		// run, and the transaction may no longer be active.
		if (mDone) {
			return false;
		}
		assert mConn.isTransactionActive();
		try {
			final boolean aHasNext = delegate.hasNext();
			if (!aHasNext) {
				closeTx();
				mDone = true;
			}
			return aHasNext;
		} catch (final QueryExecutionFailure qee) {
			// A rollback failure is attached as suppressed, so the query failure stays the one
			// that is thrown.
			try {
				closeTx();
			} catch (final RuntimeException se) {
				qee.addSuppressed(se);
			}
			throw qee;
		}
	}

	@Override
	public T next() throws QueryExecutionFailure {
		assert mConn.isTransactionActive();
		try {
			final T aNext = delegate.next();
			// Looking ahead after each element rolls back as soon as the last one is returned.
			// With one row, the first next returns it, sees no more rows and rolls back without
			// waiting for a later hasNext call.
			if (!delegate.hasNext()) {
				closeTx();
				mDone = true;
			}
			return aNext;
		} catch (final QueryExecutionFailure qee) {
			try {
				closeTx();
			} catch (final RuntimeException se) {
				qee.addSuppressed(se);
			}
			throw qee;
		}
	}

	@Override
	public void remove() throws QueryExecutionFailure {
		assert mConn.isTransactionActive();
		try {
			// remove never marks the result done; only a failure triggers the rollback here.
			delegate.remove();
		} catch (final QueryExecutionFailure qee) {
			try {
				closeTx();
			} catch (final RuntimeException se) {
				qee.addSuppressed(se);
			}
			throw qee;
		}
	}

	static class BooleanResult extends TransactionManagedQueryResult<Boolean> implements BooleanQueryResult {
		BooleanResult(final TransactionalConnectableConnection theConn, final BooleanQueryResult theDelegate) {
			super(theConn, theDelegate);
		}
	}

	public static class TupleResult extends TransactionManagedQueryResult<BindingSet> implements SelectQueryResult {

		TupleResult(final TransactionalConnectableConnection theConn, final SelectQueryResult theDelegate) {
			super(theConn, theDelegate);
		}

		@Override
		public List<String> variables() throws QueryExecutionFailure {
			return ((SelectQueryResult) delegate).variables();
		}
	}

	static class PathResult extends TransactionManagedQueryResult<Path> implements PathQueryResult {

		PathResult(final TransactionalConnectableConnection theConn, final PathQueryResult theDelegate) {
			super(theConn, theDelegate);
		}

		@Override
		public List<String> getPathStartVariableNames() {
			return ((PathQueryResult) delegate).getPathStartVariableNames();
		}

		@Override
		public List<String> getPathEndVariableNames() {
			return ((PathQueryResult) delegate).getPathEndVariableNames();
		}

		@Override
		public List<String> getEdgeVariableNames() {
			return ((PathQueryResult) delegate).getEdgeVariableNames();
		}
	}

	static class GraphResult extends TransactionManagedQueryResult<Statement> implements GraphQueryResult {

		GraphResult(final TransactionalConnectableConnection theConn, final GraphQueryResult theDelegate) {
			super(theConn, theDelegate);
		}

		@Override
		public Namespaces namespaces() throws QueryExecutionFailure {
			return ((GraphQueryResult) delegate).namespaces();
		}
	}
}

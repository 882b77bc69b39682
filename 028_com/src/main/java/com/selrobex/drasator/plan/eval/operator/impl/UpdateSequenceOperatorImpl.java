/*
 * Runs a fixed sequence of update operators as one operator that produces no solutions of its own.
 * On the first call to computeNext it calls CloseableIterator.size on each update in the iteration
 * order of mUpdates, discards the counts, and then signals end of data. Any failure along the way
 * reaches the caller as an OperatorException. Closing closes this operator first and then every
 * update, and reset is refused.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.UpdateOperator;
import com.selrobex.drasator.plan.eval.operator.update.UpdateSequenceOperator;
import com.google.common.base.Throwables;

import java.util.Collections;
import java.util.Set;

final class UpdateSequenceOperatorImpl extends AbstractOperator implements UpdateSequenceOperator {

	private final Iterable<UpdateOperator> mUpdates;

	public UpdateSequenceOperatorImpl(final ExecutionContext theConn, final Iterable<UpdateOperator> theUpdates) {
		super(theConn, SortType.UNSORTED);
		mUpdates = theUpdates;
	}

	@Override
	protected TransactionalConnectableRWConnection getConnection() {
		// The cast throws ClassCastException if the context's connection is not a transactional
		// read-write one.
		return (TransactionalConnectableRWConnection) super.getConnection();
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public void close() {
		super.close();

		// The updates are closed after the base operator, whether or not computeNext ever ran
		// them.
		AutoCloser.close(mUpdates);
	}

	@Override
	public Set<Integer> getVars() {
		return Collections.emptySet();
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		try {
			for (final UpdateOperator aOp : mUpdates) {
				CloseableIterator.size(aOp);
			}
		}
		catch (Exception e) {
			// An OperatorException is rethrown unchanged; any other exception falls through to be
			// wrapped once.
			Throwables.propagateIfInstanceOf(e, OperatorException.class);
			throw new OperatorException(e);
		}

		return endOfData();
	}

	@Override
	public Iterable<UpdateOperator> getUpdates() {
		return mUpdates;
	}

	@Override
	protected void performReset() {
		throw new UnsupportedOperationException("Update operators cannot be reset");
	}
}

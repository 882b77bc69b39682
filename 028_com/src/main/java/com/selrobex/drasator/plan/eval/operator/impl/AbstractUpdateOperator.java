/*
 * Base for update operators that run against a writable transactional connection. Their output is
 * unsorted and binds no variables, and any skip or reset request throws
 * UnsupportedOperationException, so such an operator only moves forward, with subclasses doing the
 * update in computeNext. A query factory built from the connection, memory context and
 * cancellation supplier is available to subclasses.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.UpdateOperator;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.QueryFactory;
import com.drasator.stark.Resource;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

abstract class AbstractUpdateOperator extends AbstractOperator implements UpdateOperator {

	protected final QueryFactory mQueryFactory;

	AbstractUpdateOperator(ExecutionContext theConn) {
		super(theConn, SortType.UNSORTED);
		 mQueryFactory = new DefaultQueryFactory(getConnection(), theConn.getMemoryContext(), theConn.getCancellationPointSupplier());
	}

	@Override
	protected TransactionalConnectableRWConnection getConnection() {
		// The cast fails with ClassCastException if the context holds a connection of another
		// type.
		return (TransactionalConnectableRWConnection) super.getConnection();
	}

	TransactionalConnectableRWConnection getConnectionToIndex() throws OperatorException {
		// Unlike getConnection, this asks the connection for a writable view and raises an
		// OperatorException when none exists.
		return getConnection()
				.as(TransactionalConnectableRWConnection.class)
				.orElseThrow(() -> new OperatorException("Could not perform update, a writable connection to the index is required, but was not found."));
	}

	protected StatementSource export(Resource... theNamedGraphs) {
		// If export gives no source, an empty statement source is returned, so callers never
		// handle an absent value.
		return mExecutionContext.getConnection().export(Arrays.asList(theNamedGraphs)).orElse(StatementSources.empty());
	}

	@Override
	protected abstract Solution computeNext() throws OperatorException;

	@Override
	protected Solution computeSkipTo(final Solution theTarget) throws OperatorException {
		throw new UnsupportedOperationException("Update operations cannot skip");
	}

	@Override
	protected void performReset() throws OperatorException {
		throw new UnsupportedOperationException("Update operations cannot be reset");
	}

	@Override
	public Set<Integer> getVars() {
		return Collections.emptySet();
	}
}

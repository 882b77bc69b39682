/*
 * Base for update operators. They are always UNSORTED and get a query factory built on the
 * execution context's connection. getConnection narrows that connection to
 * TransactionalConnectableConnection, so the context must supply that type or the cast fails.
 * getConnectionToIndex adds a check that a writable index connection is available.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.Optionals;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.UpdateOperator;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.QueryFactory;

abstract class AbstractUpdateOperator extends AbstractOperator implements UpdateOperator {

	protected final QueryFactory mQueryFactory;

	public AbstractUpdateOperator(ExecutionContext theConn) {
		super(theConn, SortType.UNSORTED);

		mQueryFactory = new DefaultQueryFactory(theConn.getConnection());
	}

	@Override
	protected TransactionalConnectableConnection getConnection() {
		return (TransactionalConnectableConnection) super.getConnection();
	}

	protected ConnectableIndexRWConnection getConnectionToIndex() throws OperatorException {
		// If the connection cannot be viewed as ConnectableIndexRWConnection, this throws an
		// OperatorException with the message shown instead of returning null.
		return Optionals.require(getConnection().as(ConnectableIndexRWConnection.class), OperatorException.class, "Could not perform update, a writable connection to the index is required, but was not found.");
	}

	/**
	 * Redeclared abstract so every update subclass must do its work in computeNext.
	 */
	@Override
	protected abstract Solution computeNext() throws OperatorException;
}

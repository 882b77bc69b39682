/*
 * Runs a sequence of update operators inside one transaction on the first computeNext call, then
 * reports no results. Each update operator is drained in turn and the transaction is committed
 * once all finish. On any exception, an active transaction is rolled back, errors from the
 * rollback are swallowed, and the original exception is rethrown as an OperatorException.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.UpdateOperator;
import com.selrobex.drasator.plan.eval.operator.update.UpdateSequenceOperator;
import com.google.common.base.Throwables;

final class UpdateSequenceOperatorImpl extends AbstractOperator implements UpdateSequenceOperator {

	private final Iterable<UpdateOperator> mUpdates;

	public UpdateSequenceOperatorImpl(ExecutionContext theConn, Iterable<UpdateOperator> theUpdates) {
		super(theConn, SortType.UNSORTED);

		mUpdates = theUpdates;
	}

	@Override
	protected TransactionalConnectableConnection getConnection() {
		// The cast requires the execution context's connection to be transactional; any other
		// connection type throws ClassCastException here.
		return (TransactionalConnectableConnection) super.getConnection();
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

    @Override
    protected Solution computeNext() throws OperatorException {
        TransactionalConnectableConnection aConnection = getConnection();

        try {
            aConnection.begin();

            for (UpdateOperator aOp : mUpdates) {
                // Draining each operator is what performs its update, in the iteration order of
                // mUpdates.
                Iterations.consume(aOp);
            }

            aConnection.commit();
        }
        catch (Exception e) {
            try {
                // The failure may come from begin or commit themselves, so rollback is attempted
                // only while a transaction is still active.
                if (aConnection.isTransactionActive()) {
                    aConnection.rollback();
                }
            }
            catch (Exception f) {
                // ignore
            }

            // An OperatorException is rethrown unchanged, and any other exception is wrapped in a
            // new one.
            Throwables.propagateIfInstanceOf(e, OperatorException.class);

            throw new OperatorException(e);
        }

        // no more results
        return endOfData();
    }
}

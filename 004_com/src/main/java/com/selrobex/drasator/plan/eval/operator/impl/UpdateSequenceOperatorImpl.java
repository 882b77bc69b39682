/*
 * Runs a sequence of update operators in order and yields no solutions. The first computeNext call
 * passes each update to CloseableIterator.size and then returns end of data. close closes all
 * updates, and reset is refused.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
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

    public UpdateSequenceOperatorImpl(ExecutionContext theConn, Iterable<UpdateOperator> theUpdates) {
        super(theConn, SortType.UNSORTED);
        mUpdates = theUpdates;
    }

    @Override
    protected TransactionalConnectableConnection getConnection() {
        // Narrows the connection type. The execution context must hold a
        // TransactionalConnectableConnection, or this cast fails.
        return (TransactionalConnectableConnection) super.getConnection();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public void close() {
        super.close();
        AutoCloser.close(mUpdates);
    }

    @Override
    public Set<Integer> getVars() {
        // Produces no bindings, so it declares no variables.
        return Collections.emptySet();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        try {
            for (UpdateOperator aOp : mUpdates) {
                CloseableIterator.size(aOp);
            }
        } catch (Exception e) {
            // An OperatorException is rethrown unchanged and any other exception is wrapped. In
            // both cases the updates after the failing one are not run.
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

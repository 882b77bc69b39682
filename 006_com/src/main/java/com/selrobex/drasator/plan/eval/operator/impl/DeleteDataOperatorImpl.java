/*
 * Removes the statements of the graph given at construction from the index, passing them in one
 * remove call through a MemoryStatementSource. It produces no solutions and rethrows any failure
 * as an OperatorException.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.DeleteDataOperator;

import org.openrdf.model.Graph;

final class DeleteDataOperatorImpl extends AbstractDataUpdateOperator implements DeleteDataOperator {

    public DeleteDataOperatorImpl(ExecutionContext theConn, Graph theGraph) {
        super(theConn, theGraph);
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        ConnectableIndexRWConnection aIdxConn = getConnectionToIndex();

        try {
            // Removal happens on the first computeNext; the call then signals end of data.
            aIdxConn.remove(MemoryStatementSource.of(getGraph()));
        }
        catch (Exception e) {
            throw new OperatorException(e);
        }

        return endOfData();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

}

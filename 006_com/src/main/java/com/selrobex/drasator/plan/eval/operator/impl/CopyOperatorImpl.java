/*
 * Copies the source graph into the destination graph through the index read-write connection. The
 * source must exist, copying a graph onto itself does nothing, and otherwise the destination is
 * cleared and then the statements from update() are added. No solutions are produced.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.CopyOperator;

import org.openrdf.model.Resource;

final class CopyOperatorImpl extends AbstractGraphUpdateOperator implements CopyOperator {

    public CopyOperatorImpl(ExecutionContext theConn, boolean theSilent, Resource theSourceGraph, Resource theDestGraph) {
        super(theConn, theSilent, theSourceGraph, theDestGraph);
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        ConnectableIndexRWConnection aIdxConn = getConnectionToIndex();

        // This check precedes the same-graph test, so a missing source still fails even when
        // source equals destination.
        assertSourceExists();

        // If the source and destination graph are the same just return
        if (getSourceGraph().equals(getDestinationGraph())) {
            return endOfData();
        }

        try {
            // Clearing first means the add starts from an empty destination context.
            aIdxConn.clearContext(getDestinationGraph());
            aIdxConn.add(update());
        }
        catch (Exception e) {
            // Failures from clearing or adding are rethrown as OperatorException.
            throw new OperatorException(e);
        }

        return endOfData();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}

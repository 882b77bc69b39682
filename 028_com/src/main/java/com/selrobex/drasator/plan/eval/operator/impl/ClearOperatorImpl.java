/*
 * Runs a SPARQL CLEAR as a single step that yields no solutions. After checking the source graph,
 * it empties either the whole index, every named graph the caller can write, or the one given
 * graph, depending on the source graph value.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.update.ClearOperator;
import com.selrobex.drasator.security.ActionType;
import com.drasator.stark.Resource;

/**
 * Implementation of an operator to clear data via SPARQL Update
 *
 */
final class ClearOperatorImpl extends AbstractGraphUpdateOperator implements ClearOperator {

    /**
     * A clear involves no destination graph, so null is passed for it.
     */
    public ClearOperatorImpl(ExecutionContext theConn, boolean theSilent, Resource theSourceGraph) {
        super(theConn,
              theSilent,
              theSourceGraph,
              null);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        final TransactionalConnectableRWConnection aIdxConn = getConnectionToIndex();

        // Runs before any deletion, so a failed check leaves the data untouched.
        assertSourceExists();

        try {
            if (Contexts.isAllOrLocal(getSourceGraph())) {
                aIdxConn.clearAll();
            }
            else if (Contexts.NAMED.equals(getSourceGraph())) {
                // Only graphs returned for WRITE access are cleared, and try-with-resources closes
                // the iterator even when a clear fails.
                try (CloseableIterator<Resource> aIter = getNamedGraphs(ActionType.WRITE)) {
                    while (aIter.hasNext()) {
                        aIdxConn.clearContext(aIter.next());
                    }
                }
            }
            else {
                aIdxConn.clearContext(getSourceGraph());
            }
        } catch (Exception e) {
            // Any failure from the connection or the graph iterator is rethrown wrapped in an
            // OperatorException.
            throw new OperatorException(e);
        }

        return endOfData();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return StringRenderer.toString(this);
    }
}

/*
 * Deletes a fixed set of statements from the index and yields no solutions. The statements held by
 * the base class are wrapped as an in-memory statement source. They are then removed once for each
 * graph in the active dataset's default remove graphs. The default graph gets the statements as
 * they are, and a named graph gets them wrapped with that graph as a fallback context.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.DeleteDataOperator;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Set;

final class DeleteDataOperatorImpl extends AbstractDataUpdateOperator implements DeleteDataOperator {

    public DeleteDataOperatorImpl(final ExecutionContext theConn, final Set<Statement> theGraph, final UpdateQueryDataset theDataset) {
        super(theConn, theGraph, theDataset);
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        // Obtained before the try block, so a failure to get the connection is not wrapped by the
        // catch below.
        final TransactionalConnectableConnection aIdxConn = getConnectionToIndex();

        try {
            final StatementSource aSource = new MemoryStatementSource(getGraph());
            // If this set is empty the loop does nothing and no statement is removed.
            final Set<Resource> aContexts = getActiveGraph().getDefaultRemoveGraphs();
            for (Resource aContext : aContexts) {
                if (!Values.isDefaultGraph(aContext)) {

                    // A named graph: the source is wrapped with this context as its fallback
                    // before removal.
                    aIdxConn.remove(StatementSources.withFallbackContext(aSource, aContext));
                }
                else {
                    // The default graph: the statements are removed with no fallback context
                    // applied.
                    aIdxConn.remove(aSource);
                }
            }

        }
        catch (Exception e) {
            // Any failure from the removal calls is rethrown as an OperatorException, with the
            // original as its cause.
            throw new OperatorException(e);
        }

        // The delete happens only as a side effect here, so the operator yields no rows.
        return endOfData();
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

}

package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.InsertDataOperator;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Set;

/**
 * Insert data operatorImpl is responsible performing a single insert data action.  On execution, it will
 * simply add all of the statements derived from the associated graph pattern to the underlying knowledge base.
 */
final class InsertDataOperatorImpl extends AbstractDataUpdateOperator implements InsertDataOperator {

    public InsertDataOperatorImpl(final ExecutionContext theConn, final Set<Statement> theGraph, final UpdateQueryDataset theDataset) {
        super(theConn, theGraph, theDataset);
    }

    /**
     * The whole insert runs on the first call, which then reports end of data, so this operator
     * never yields a solution.
     */
    @Override
    protected Solution computeNext() throws OperatorException {
        final TransactionalConnectableRWConnection aIdxConn = getConnectionToIndex();

        try {
            StatementSource aSource = new MemoryStatementSource(getGraph());

            final Resource aContext = getActiveGraph().getDefaultInsertGraph();

            // The fallback context is applied only when the active dataset names a non-default
            // insert graph; with the default graph the statements are added unchanged.
            if (!Values.isDefaultGraph(aContext)) {
                // this is okay because this statement source is only used locally
                aSource = StatementSources.withFallbackContext(aSource, aContext);
            }

            // All statements go in through one add call; any failure, checked or unchecked,
            // surfaces as an OperatorException.
            aIdxConn.add(aSource);
        } catch (Exception e) {
            throw new OperatorException(e);
        }

        // We are at the end, there is technically no more data so we return end of data.
        return endOfData();
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}

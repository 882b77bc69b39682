/*
 * Inserts a fixed set of statements into the index through the transactional connection and
 * produces no solutions. computeNext wraps the graph's statements in an in-memory source and may
 * wrap that again with a fallback context. It hands the source to the connection in one add call
 * and then ends the sequence. Any failure while adding is rethrown as an OperatorException.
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
import com.selrobex.drasator.plan.eval.operator.update.InsertDataOperator;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Set;

final class InsertDataOperatorImpl extends AbstractDataUpdateOperator implements InsertDataOperator {

    public InsertDataOperatorImpl(ExecutionContext theConn, Set<Statement> theGraph, UpdateQueryDataset theDataset) {
		super(theConn, theGraph, theDataset);
	}

	@Override
    protected Solution computeNext() throws OperatorException {
        final TransactionalConnectableConnection aIdxConn = getConnectionToIndex();

        try {
            StatementSource aSource = new MemoryStatementSource(getGraph());

            // If the default insert graph is anything other than the default graph then
            // we construct a source which provides a fallback context for statements.
            Resource aContext = getActiveGraph().getDefaultInsertGraph();

            // When the insert graph is a named graph, statements without a context are placed
            // there. Statements already in the default graph need no wrapping.
            if (!Values.isDefaultGraph(aContext)) {
                aSource = StatementSources.withFallbackContext(aSource, aContext);
            }

            aIdxConn.add(aSource);
        }
        catch (Exception e) {
            throw new OperatorException(e);
        }

        // The operator reports end of data straight after the add, so callers see an empty
        // solution sequence; the update itself is the result.
        return endOfData();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}

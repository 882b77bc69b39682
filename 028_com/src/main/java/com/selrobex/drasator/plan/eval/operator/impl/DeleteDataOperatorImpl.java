/*
 * Removes a fixed set of statements from each graph that the active dataset lists as a default
 * remove graph, using a read-write connection to the index. All the work happens in a single
 * computeNext call, which then ends the stream, so the operator yields no solutions.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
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

	/**
	 * Create a new Delete operator
	 * 
	 * @param theContext the connection to use to delete the data.
	 * @param theGraph the graph to delete
	 */
	public DeleteDataOperatorImpl(ExecutionContext theContext, Set<Statement> theGraph, UpdateQueryDataset theDataset) {
		super(theContext, theGraph, theDataset);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		final TransactionalConnectableRWConnection aIdxConn = getConnectionToIndex();

		try {
			// One in-memory source over the statements is reused for every target graph.
			final StatementSource aSource = new MemoryStatementSource(getGraph());
			// An empty set of graphs removes nothing.
			final Set<Resource> aContexts = getActiveGraph().getDefaultRemoveGraphs();
			for(Resource aContext : aContexts) {
				// For a named graph the source is wrapped with that graph as its fallback context;
				// for the default graph the source is removed as it is.
				if (!Values.isDefaultGraph(aContext)) {
					aIdxConn.remove(StatementSources.withFallbackContext(aSource, aContext));
				}
				else {
					aIdxConn.remove(aSource);
				}
			}
		}  catch (Exception e) {
            // Any failure, even one partway through the graphs, is rethrown as an
            // OperatorException; graphs already handled are not undone here.
            throw new OperatorException(e);
        }
		// Reached only after every target graph has been processed.
		return endOfData();
	}

    @Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

}

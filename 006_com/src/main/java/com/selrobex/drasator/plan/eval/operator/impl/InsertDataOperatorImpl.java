/*
 * Inserts the statements of a graph held by the superclass into the index through a read-write
 * connection and yields no solutions. The constructor hands the context and graph to the
 * superclass; computeNext does the whole insert in one add call and then signals end of data.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.InsertDataOperator;

import org.openrdf.model.Graph;

/**
 * <p>
 * Implementation of {@link InsertDataOperator}.
 * </p>
 * 
 */
final class InsertDataOperatorImpl extends AbstractDataUpdateOperator 
	implements InsertDataOperator {
	
	public InsertDataOperatorImpl (final ExecutionContext theConn, final Graph theGraph) {
		super (theConn, theGraph);
	}
	
	@Override
	protected Solution computeNext() throws OperatorException {
		ConnectableIndexRWConnection aIdxConn = getConnectionToIndex();
		// Any failure from the add, checked or not, is rethrown wrapped in OperatorException.
		try {
			aIdxConn.add(MemoryStatementSource.of(getGraph()));
		}
		catch (final Exception e) {
			throw new OperatorException(e);
		}
	    // Reached only after a successful add; the operator then reports end of data instead of
	    // returning a solution.
	    return endOfData();
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
}

/*
 * Runs a graph CLEAR as an operator that produces no solutions. All of the work happens in the
 * first computeNext, which then returns endOfData. Depending on the source graph, it clears
 * everything, each named graph returned by getNamedGraphs for the WRITE action, or the one given
 * graph.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.update.ClearOperator;
import com.selrobex.drasator.security.ActionType;
import com.drasator.stark.Resource;

final class ClearOperatorImpl extends AbstractGraphUpdateOperator implements ClearOperator {

	public ClearOperatorImpl(final ExecutionContext theConn, final boolean theSilent, final Resource theSourceGraph) {
		super(theConn, theSilent, theSourceGraph, null);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		TransactionalConnectableConnection aIdxConn = getConnectionToIndex();
		// Runs before any clearing, so the source check happens first.
		assertSourceExists();
		try {
			if (Contexts.ALL.equals(getSourceGraph())) {
				aIdxConn.clearAll();
			}
			else if (Contexts.NAMED.equals(getSourceGraph())) {
				// Try-with-resources closes the graph iterator even if clearing one context
				// throws.
				try (CloseableIterator<Resource> aIter = getNamedGraphs(ActionType.WRITE)) {
					while (aIter.hasNext()) {
						aIdxConn.clearContext(aIter.next());
					}
				}
			}
			else {
				aIdxConn.clearContext(getSourceGraph());
			}
		}
		catch (Exception e) {
			// Any failure from the connection or the iteration surfaces as an OperatorException.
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

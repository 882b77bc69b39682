/*
 * Clears graphs through the index read-write connection when evaluated. Contexts.ALL clears
 * everything, Contexts.NAMED clears each context returned by listContexts, and any other source
 * graph clears just that context. No solutions are produced: computeNext does the work and returns
 * end of data.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.update.ClearOperator;

import org.openrdf.model.Resource;

final class ClearOperatorImpl extends AbstractGraphUpdateOperator implements ClearOperator {

    public ClearOperatorImpl(ExecutionContext theConn, boolean theSilent, Resource theSourceGraph) {
        // Clearing acts only on a source, so no destination graph is passed.
        super(theConn, theSilent, theSourceGraph, null);
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        ConnectableIndexRWConnection aIdxConn = getConnectionToIndex();

        // The existence check runs before anything is cleared, so a failing check removes no data.
        assertSourceExists();

        try {
            if (Contexts.ALL.equals(getSourceGraph())) {
                aIdxConn.clearAll();
            }
            else if (Contexts.NAMED.equals(getSourceGraph())) {
                Iteration<Resource, Exception> aIter = listContexts();
                try {
                    while (aIter.hasNext()) {
                        aIdxConn.clearContext(aIter.next());
                    }
                }
                finally {
                    // Closed in finally so the context listing is released even when clearing one
                    // context throws.
                    aIter.close();
                }
            }
            else {
                aIdxConn.clearContext(getSourceGraph());
            }
        }
        catch (Exception e) {
            // Any failure from the index or the listing reaches callers as an OperatorException.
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

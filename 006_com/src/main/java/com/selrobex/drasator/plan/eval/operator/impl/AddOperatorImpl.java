/*
 * Runs a graph ADD from a source graph to a destination graph. On the first computeNext it gets a
 * writable index connection, checks that the source exists, adds the statements built by update(),
 * and then reports end of data, so it never emits solutions.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.AddOperator;

import org.openrdf.model.Resource;

final class AddOperatorImpl extends AbstractGraphUpdateOperator implements AddOperator {

	public AddOperatorImpl(ExecutionContext theConn,
                           boolean theSilent,
                           Resource theSourceGraph,
                           Resource theDestGraph) {
		super(theConn, theSilent, theSourceGraph, theDestGraph);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		ConnectableIndexRWConnection aIdxConn = getConnectionToIndex();

		// Runs after the connection lookup, so a missing writable connection fails before the
		// source is checked.
		assertSourceExists();

		try {
			aIdxConn.add(update());
		}
		catch (Exception e) {
			// Any failure during the add is wrapped in an OperatorException.
			throw new OperatorException(e);
		}

		// An update yields no rows; the caller sees end of data right after the add succeeds.
		return endOfData();
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
}

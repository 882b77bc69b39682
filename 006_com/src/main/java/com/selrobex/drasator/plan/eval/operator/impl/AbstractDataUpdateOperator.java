/*
 * Base for update operators that insert or delete a fixed set of statements; it only holds that
 * graph of statements and does no work itself.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.update.DataUpdateOperator;

import org.openrdf.model.Graph;

/**
 * <p>A generic {@link DataUpdateOperator} that doesn't perform any of the work.</p>
 */

abstract class AbstractDataUpdateOperator extends AbstractUpdateOperator implements DataUpdateOperator {

	/**
	 * The statements given at construction, returned unchanged by getGraph.
	 */
	private final Graph mGraph;

	public AbstractDataUpdateOperator(ExecutionContext theConn, Graph theGraph) {
		super(theConn);
		mGraph = theGraph;
	}

	@Override
	public Graph getGraph() {
		return mGraph;
	}
}

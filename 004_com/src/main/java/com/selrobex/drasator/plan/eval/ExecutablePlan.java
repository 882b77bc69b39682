package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.drasator.stark.Namespace;

public interface ExecutablePlan {

	/**
	 * Return the {@link ConnectableConnection} this plan uses.
	 */
	public ConnectableConnection getConnection();

	/**
	 * Execute the plan and return a {@link SolutionIterator} over the resulting solutions.
	 */
	public SolutionIterator<Solution> execute() throws ExecutionException;

	/**
	 * Execute the plan of an operator nested inside another query. Like {@link #execute()}, it reports nothing
	 * to the monitor.
	 */
	public default SolutionIterator<Solution> executeChild() throws ExecutionException {
		return execute();
	}

	/**
	 * Return the plan that was the input to this executable plan
	 */
	public Plan getPlan();

	/**
	 * Returns the execution context holding the connection, reader and plan this executable plan
	 * was built from.
	 */
	public ExecutionContext getExecutionContext();

    /**
     * Renders the plan as text, with prefixes taken from the given namespaces.
     */
    public String explain(final Iterable<Namespace> theNamespaces);
}

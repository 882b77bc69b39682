/*
 * Declares what a runnable query plan exposes: its connection, plan, context and projection
 * variable names, a cost-annotated text explanation, and two ways to run it and iterate the
 * resulting solutions.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.drasator.stark.Namespace;

import java.util.List;

public interface ExecutablePlan {
    ConnectableConnection getConnection();

    SolutionIterator<Solution> execute() throws ExecutionException;

    /**
     * Runs the plan as an auxiliary operator for use inside another query rather than as a
     * top-level query.
     */
    SolutionIterator<Solution> executeChild() throws ExecutionException;

    Plan getPlan();

    ExecutionContext getExecutionContext();

    String explain(Iterable<Namespace> theNamespaces, boolean theVerbose);

    List<String> getProjectionVariables();
}

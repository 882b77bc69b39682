package com.selrobex.drasator.plan.eval;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.query.IterationAsBooleanQueryResult;
import com.selrobex.common.rdf.query.IterationAsGraphQueryResult;
import com.selrobex.common.rdf.query.IterationAsTupleQueryResult;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedBindingSetIteration;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedStatementIteration;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

/**
 * Utility class for working with {@link ExecutablePlan}
 *
 */
public final class ExecutablePlans {

    private ExecutablePlans() {
        // Throwing here also stops instantiation through reflection.
        throw new AssertionError();
    }

    /**
     * Create a physical plan that can be executed from a logical plan which has not been optimized
     *
     * @param theConnection     the connection the plan will be executed over and potentially optimized for
     * @param thePlan           the plan to create the execution plan for
     * @return the executable plan
     */
    public static ExecutablePlan create(final ConnectableConnection theConnection, final Plan thePlan) {
        // A null monitor makes ExecutionContext fall back to its silent monitor.
        return ExecutablePlanFactory.Instance.create(theConnection, thePlan, null);
    }

    /**
     * Create a physical plan that can be executed from a logical plan, optimizing the logical plan first
     *
     * @param theConnection     the connection the plan will be executed over and potentially optimized for
     * @param thePlan           the plan to create the execution plan for
     * @return the executable plan
     */
    public static ExecutablePlan createOptimized(final ConnectableConnection theConnection, final Plan thePlan) throws ExecutionException {
        return ExecutablePlanFactory.Instance.createOptimized(theConnection, thePlan, null);
    }

    /**
     * Execute the plan and transform the results using a function
     *
     * @param thePlan       the plan to execute
     * @param theFunction   the transforming function
     * @param <T>           the new type
     * @return an iteration of transformed results
     * @throws ExecutionException thrown if there is an error during execution
     */
    public static <T> Iteration<T, ExecutionException> execute(final ExecutablePlan thePlan, final Function<Solution, T> theFunction) throws ExecutionException {
        // Failures while producing solutions keep the ExecutionException type through the
        // transformation.
        return Iterations.transform(thePlan.execute(), theFunction);
    }

    /**
     * Execute the plan as a select query
     *
     * @param thePlan       the plan to execute
     * @return the tuple query result
     * @throws ExecutionException thrown when execution fails
     */
    public static TupleQueryResult executeSelect(final ExecutablePlan thePlan) throws ExecutionException {

        // Fails with IllegalStateException on a closed connection before any operators are built.
        Preconditions.checkState(thePlan.getConnection().isOpen());

        // Computed once so the binding iteration and the result report the same column list.
        final ImmutableList<String> aProjectionVariables = getProjectionVariables(thePlan);

        // get() requires the connection to offer an IndexReader view; an absent one fails here
        // instead of during iteration.
        return new IterationAsTupleQueryResult(new OpBasedBindingSetIteration(thePlan.execute(),
                                                                              aProjectionVariables,
                                                                              thePlan.getConnection().as(IndexReader.class).get().getMappings(),
                                                                              thePlan.getPlan().getVarInfo()), aProjectionVariables);
    }

    /**
     * Execute the plan as a construct or describe query
     *
     * @param thePlan       the plan to execute
     * @return the graph query result
     * @throws ExecutionException thrown when execution fails
     */
    public static GraphQueryResult executeGraph(final ExecutablePlan thePlan) throws ExecutionException {

        // Same open-connection precondition as executeSelect.
        Preconditions.checkState(thePlan.getConnection().isOpen());
        return new IterationAsGraphQueryResult(new OpBasedStatementIteration(thePlan.execute(),  thePlan.getConnection().as(IndexReader.class).get().getMappings(), thePlan.getPlan().getVarInfo()));
    }

    /**
     * Execute the plan as an ask query
     *
     * @param thePlan       the plan to execute
     * @return the result
     * @throws ExecutionException thrown when execution fails
     */
    public static BooleanQueryResult executeAsk(final ExecutablePlan thePlan) throws ExecutionException {

        Preconditions.checkState(thePlan.getConnection().isOpen());

        // Each solution becomes true when its multiplicity is positive; the boolean result is
        // built from that iteration.
        return new IterationAsBooleanQueryResult(execute(thePlan, new Function<Solution, Boolean>() {
            @Override
            public Boolean apply(Solution theSolution) {
                return theSolution.getMultiplicity() > 0;
            }
        }));
    }

    /**
     * Get the projection variable from a plan
     * @param thePlan   the plan to examine
     * @return          the projection variables
     */
    public static ImmutableList<String> getProjectionVariables(final ExecutablePlan thePlan) {

        // for the tuple and graph results we need to create a projection variable list
        final Optional<Projection> aProj = PlanNodes.projectionOf(thePlan.getPlan().getNode());
        // Without a projection node the list is empty, so a select over such a plan reports no
        // columns.
        if (aProj.isPresent()) {
            return ImmutableList.copyOf(aProj.get().getProjectedVariableNames(thePlan.getPlan().getVarInfo()));
        }
        else {
            return ImmutableList.of();
        }
    }
}

/*
 * Static entry points that create executable plans and run them as select, graph or ask queries.
 * The create overloads differ only in how the ExecutionContext is built before it is handed to the
 * factory singleton. Each execute method first requires the plan's connection to be open and
 * throws IllegalStateException otherwise. Select results are bound to the root projection's
 * variable names and resolved through the index reader's mapping dictionary.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.IteratorAsGraphQueryResult;
import com.selrobex.common.rdf.query.IteratorAsTupleQueryResult;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedBindingSetIteration;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedStatementIterator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.impl.BooleanQueryResultImpl;

import java.util.Optional;

public final class ExecutablePlans {

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private ExecutablePlans() {
        throw new AssertionError();
    }


    public static ExecutablePlan create(ConnectableConnection theConnection, Plan thePlan) {
        return ExecutablePlanFactory.Instance.create(ExecutionContext.create(theConnection, thePlan));
    }


    public static ExecutablePlan create(ConnectableConnection theConnection, Plan thePlan, Options theOptions) {
        return ExecutablePlanFactory.Instance.create(ExecutionContext.create(theConnection, thePlan, theOptions));
    }


    /**
     * Unlike the other overloads, this one attaches an active-graph cache for the plan's dataset
     * and the caller's memory context to the execution context.
     */
    public static ExecutablePlan create(ConnectableConnection theConnection, Plan thePlan, Options theOptions, MemoryContext theMemCxt) {
        return ExecutablePlanFactory.Instance.create(ExecutionContext.builder(theConnection, thePlan)
                                                              .setAll(theOptions)
                                                              .activeGraphCache(CachedActiveGraph.of(thePlan.getQueryDataset()))
                                                              .memoryContext(theMemCxt)
                                                              .build());
    }

    /**
     * Goes through the connection's plan cache and may reuse an earlier optimization.
     */
    public static ExecutablePlan createOptimized(ConnectableConnection theConnection, Plan thePlan) throws ExecutionException {
        return ExecutablePlanFactory.Instance.createOptimized(ExecutionContext.create(theConnection, thePlan));
    }

    public static SelectQueryResult executeSelect(ExecutablePlan thePlan) throws ExecutionException {
        Preconditions.checkState(thePlan.getConnection().isOpen());
        // The same immutable list feeds both the binding-set iteration and the result header. A
        // plan with no projection yields an empty list.
        ImmutableList<String> aProjectionVariables = getProjectionVariables(thePlan);
        return new IteratorAsTupleQueryResult(new OpBasedBindingSetIteration(thePlan.execute(),
                                                                             aProjectionVariables,
                                                                             getMappings(thePlan),
                                                                             thePlan.getPlan().getVarInfo()),
                                              aProjectionVariables);
    }

    public static GraphQueryResult executeGraph(ExecutablePlan thePlan) throws ExecutionException {
        Preconditions.checkState(thePlan.getConnection().isOpen());
        return new IteratorAsGraphQueryResult(OpBasedStatementIterator.fromExecutablePlan(thePlan));
    }


    /**
     * Solutions with multiplicity zero do not count, so an iterator that yields only such
     * solutions answers false. The loop stops at the first solution with a positive multiplicity,
     * and try-with-resources closes the iterator on every path.
     */
    public static BooleanQueryResult executeAsk(ExecutablePlan thePlan) throws ExecutionException {
        Preconditions.checkState(thePlan.getConnection().isOpen());
        try (SolutionIterator<?> aIter = thePlan.execute()) {
            //check for a solution with multiplicity > 0, not just hasNext
            while (aIter.hasNext()) {
                if (((Solution) aIter.next()).getMultiplicity() > 0) {
                    return new BooleanQueryResultImpl(true);
                }
            }
            return new BooleanQueryResultImpl(false);
        }
    }

    /**
     * Unlike the factory's version, this returns an immutable copy. It uses the plan currently
     * held by the executable plan.
     */
    private static ImmutableList<String> getProjectionVariables(ExecutablePlan thePlan) {
        Optional<Projection> aProj = PlanNodes.projectionOf(thePlan.getPlan().getNode());

        if (aProj.isPresent()) {
            return ImmutableList.copyOf(aProj.get().getProjectedVariableNames(thePlan.getPlan().getVarInfo()));
        }

        return ImmutableList.of();
    }

    /**
     * Requires the connection to expose an IndexConnection view. If it does not, an
     * IllegalStateException is thrown rather than null being returned.
     */
    public static MappingDictionary getMappings(ExecutablePlan theExecutablePlan) {
        Optional<IndexConnection> aIdxConn = theExecutablePlan.getConnection().as(IndexConnection.class);
        if (aIdxConn.isPresent()) {
            return aIdxConn.get().getReader().getMappings();
        }
        else {
            throw new IllegalStateException("Cannot obtain an index connection to access the mapping dictionary");
        }
    }
}

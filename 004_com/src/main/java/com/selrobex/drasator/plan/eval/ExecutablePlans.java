package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.IteratorAsGraphQueryResult;
import com.selrobex.common.rdf.query.IteratorAsTupleQueryResult;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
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

/**
 * Utility methods for quickly and easily creating {@link ExecutablePlan}
 * instances.
 */
public final class ExecutablePlans {

   /**
    * Static utility holder; throwing here stops instantiation even through reflection.
    */
   private ExecutablePlans() {
      throw new AssertionError();
   }

   /**
    * Return a new {@link ExecutablePlan} instance using the provided Connection
    * and Plan.
    *
    * @param theConnection the Connection
    * @param thePlan       the Plan to be executed
    * @return The newly created {@link ExecutablePlan}
    */
   public static ExecutablePlan create(final ConnectableConnection theConnection, final Plan thePlan) {
      // Uses empty Options and an active graph cache for the plan's dataset.
      return ExecutablePlanFactory.Instance.create(ExecutionContext.create(theConnection, thePlan));
   }

   /**
    * Return a new {@link ExecutablePlan} instance using the provided Connection,
    * Plan, and Options to configure the Plan execution.
    *
    * @param theConnection the Connection
    * @param thePlan       the Plan
    * @param theOptions    optional configuration parameters
    * @return The newly created {@link ExecutablePlan}
    */
   public static ExecutablePlan create(final ConnectableConnection theConnection,
                                       final Plan thePlan, final Options theOptions) {
      return ExecutablePlanFactory.Instance.create(ExecutionContext.create(theConnection, thePlan, theOptions));
   }

   /**
    * Return a new {@link ExecutablePlan} instance using the provided Connection,
    * Plan, Options to configure the Plan execution, and a {@link MemoryContext}
    * for allocating buffers.
    *
    * @param theConnection the Connection
    * @param thePlan       the Plan
    * @param theOptions    optional configuration parameters
    * @param theMemCxt     an optional memory context
    * @return The newly created {@link ExecutablePlan}
    */
   public static ExecutablePlan create(final ConnectableConnection theConnection,
                                       final Plan thePlan, final Options theOptions,
                                       final MemoryContext theMemCxt) {
      // Builds the context explicitly so a memory context can be attached. theMemCxt may be null,
      // in which case sequences stay on the heap. The active graph cache is made from this plan's
      // dataset, as ExecutionContext.create does.
      return ExecutablePlanFactory.Instance.create(ExecutionContext.builder(theConnection, thePlan)
                                                               .setAll(theOptions)
                                                               .activeGraphCache(CachedActiveGraph.of(thePlan.getQueryDataset()))
                                                               .memoryContext(theMemCxt)
                                                               .build());
   }

   /**
    * Obtain an optimized {@link ExecutablePlan}
    *
    * @param theConnection   the Connection to use
    * @param theLogicalPlan  the logical plan to optimize and build an execution
    *                        tree for.
    * @return an optimized {@link ExecutablePlan} for use in Plan execution.
    * @throws ExecutionException if the plan cannot be created
    */
   public static ExecutablePlan createOptimized(final ConnectableConnection theConnection,
                                                final Plan theLogicalPlan) throws ExecutionException {
      // Same context as the two-argument create; only the factory call differs.
      return ExecutablePlanFactory.Instance.createOptimized(ExecutionContext.create(theConnection, theLogicalPlan));
   }

   /**
    * Evaluate the provided Plan, returning a {@link SelectQueryResult}, making
    * the results available (e.g. select query result).  Execution is delegated
    * to {@link ExecutablePlan#execute()}.
    *
    * @param thePlan the plan to evaluate
    * @return the result of the execution of the {@link ExecutablePlan}
    * @throws ExecutionException if there is an exception during execution
    */
   public static SelectQueryResult executeSelect(final ExecutablePlan thePlan) throws ExecutionException {
      // Fails with IllegalStateException on a closed connection before anything is executed.
      // executeGraph and executeAsk make the same check.
      Preconditions.checkState(thePlan.getConnection().isOpen());

      // Computed once and given to both the iteration and the result, so binding names and column
      // order agree. The list is empty when the plan has no projection node.
      final ImmutableList<String> aProjectionVariables = getProjectionVariables(thePlan);
      return new IteratorAsTupleQueryResult(new OpBasedBindingSetIteration(thePlan.execute(),
                                                                           aProjectionVariables,
                                                                           thePlan.getConnection().as(IndexReader.class).get().getMappings(),
                                                                           thePlan.getPlan().getVarInfo()),
                                            aProjectionVariables);
   }

   /**
    * Evaluate the provided Plan, returning a {@link GraphQueryResult}, making
    * the results available (e.g. construct or describe query result).  Execution
    * is delegated to {@link ExecutablePlan#execute()}.
    *
    * @param thePlan the plan to evaluate
    * @return the result of the execution of the {@link ExecutablePlan}
    * @throws ExecutionException if there is an exception during execution
    * @see OpBasedStatementIterator
    */
   public static GraphQueryResult executeGraph(final ExecutablePlan thePlan) throws ExecutionException {
      Preconditions.checkState(thePlan.getConnection().isOpen());

      // Statements are produced lazily by the iterator built from the plan.
      return new IteratorAsGraphQueryResult(OpBasedStatementIterator.fromExecutablePlan(thePlan));
   }

   /**
    * Evaluate the provided Plan, returning a {@link BooleanQueryResult}, making
    * the results available (e.g. ask query result).  Execution is delegated to
    * {@link ExecutablePlan#execute()}.
    * <p>
    * Note that even though we return a {@link BooleanQueryResult} the ask
    * result is implemented by checking if there are any solutions.
    * </p>
    *
    * @param thePlan the plan to evaluate
    * @return the result of the execution of the {@link ExecutablePlan}
    * @throws ExecutionException if there is an exception during execution
    */
   public static BooleanQueryResult executeAsk(final ExecutablePlan thePlan) throws ExecutionException {
      Preconditions.checkState(thePlan.getConnection().isOpen());
      try (SolutionIterator<?> aIter = thePlan.execute()) {
         while (aIter.hasNext()) {
            Solution aSol = aIter.next();
            // A solution with multiplicity zero does not count as a match, so scanning continues
            // past it. The first positive one ends the scan early, and try-with-resources closes
            // the iterator on either return or on an exception.
            if (aSol.getMultiplicity() > 0) {
               return new BooleanQueryResultImpl(true);
            }
         }

         // Reached when the iterator was empty or every solution had multiplicity zero.
         return new BooleanQueryResultImpl(false);
      }
   }

   /**
    * Returns the names of the projected variables, or an empty list when the plan's root has no
    * projection.
    */
   private static ImmutableList<String> getProjectionVariables(ExecutablePlan thePlan) {
      Optional<Projection> aProj = PlanNodes.projectionOf(thePlan.getPlan().getNode());

      if (aProj.isPresent()) {
         return ImmutableList.copyOf(aProj.get().getProjectedVariableNames(thePlan.getPlan().getVarInfo()));
      }
      return ImmutableList.of();
   }

   /**
    * Access the IndexConnection for this plan in order to look up mapping ids.
    *
    * @return previously configured mapping dictionary
    */
   public static MappingDictionary getMappings(ExecutablePlan theExecutablePlan) {
      // Unlike executeSelect, this goes through IndexConnection rather than IndexReader. A
      // connection that cannot be viewed that way gives IllegalStateException, not an empty
      // result.
      Optional<IndexConnection> aIdxConn = theExecutablePlan.getConnection().as(IndexConnection.class);

      if (aIdxConn.isPresent()) {
         return aIdxConn.get().getReader().getMappings();
      } else {
         throw new IllegalStateException("Cannot obtain an index connection to access the mapping dictionary");
      }
   }

}

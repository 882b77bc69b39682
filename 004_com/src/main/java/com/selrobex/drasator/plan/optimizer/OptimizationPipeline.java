package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanRenderer;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.service.ServiceTranslator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OptimizationPipeline {

	private static final Logger LOGGER = LoggerFactory.getLogger(OptimizationPipeline.class);

	/**
	 * Optimization pipeline stage. Stages are executed in sequence.
	 */
	public enum Stage {
		/**
		 *  General query optimizers should go here. Normalize expression, expression optimizers, constant optimization, query translation.
		 */
		PreOptimization,

		/**
		 * Optimizers to decompose the query into separately executable units. This stage
		 * includes decomposing queries into parallel (aggregate) or sequential (loop) plans.
		 */
		DecomposedOptimization,

		/**
		 * FINAL optimization stage, after the query has been decomposed.
		 */
		PostOptimization
	}

	private final ImmutableMap<Stage, Iterable<PlanNodeOptimizer>> mOptimizers;

	private final ReuseDecisionFunction mReuseFunction;

	/**
	 * Used to initialize instances.
	 * 
	 * @param thePre the pre-optimization optimizers
	 * @param theDecomposed the decomposed optimizers
	 * @param thePost the post-optimization optimizers
	 * @param theReuseFunction reuse coordination function
	 */
	private OptimizationPipeline(final Iterable<PlanNodeOptimizer> thePre,
	                             final Iterable<PlanNodeOptimizer> theDecomposed,
	                             final Iterable<PlanNodeOptimizer> thePost,
	                             final ReuseDecisionFunction theReuseFunction) {
		// ImmutableMap keeps insertion order, so execute() runs the stages as Pre, Decomposed,
		// then Post.
		mOptimizers = ImmutableMap.of(Stage.PreOptimization, thePre,
		                              Stage.DecomposedOptimization, theDecomposed,
		                              Stage.PostOptimization, thePost);
		mReuseFunction = theReuseFunction;
	}

	@VisibleForTesting
	public Stream<PlanNodeOptimizer> optimizers() {
		return mOptimizers.entrySet().stream()
		                  .flatMap(e -> Streams.stream(e.getValue()));
	}

	public OptimizationResult execute(final Plan thePlan, final OptimizationContext theContext) throws DrasatorException {
		PlanNode aNode = thePlan.getNode();
		ReuseDecisionFunction aReuseFunction = mReuseFunction;

		// Var info is recomputed from the plan's var info and its root node before any optimizer
		// runs.
		PlanVarInfo aInfo = PlanVarInfo.create(thePlan.getVarInfo(), aNode);
		OptimizationContext aContext = theContext.varInfo(aInfo);

		for (Map.Entry<Stage, Iterable<PlanNodeOptimizer>> aEntry : mOptimizers.entrySet()) {

			final Iterable<PlanNodeOptimizer> aOptimizers = aEntry.getValue();

			for (PlanNodeOptimizer aOptimizer : aOptimizers) {

				// Costs are recomputed only for optimizers that ask for them, and the annotated
				// node replaces the current one before optimize() sees it.
				if (aOptimizer.needsUpToDateCosts()) {
					aNode = aContext.getCosts().costOfAll(aNode);
				}

				final OptimizationResult aResult = aOptimizer.optimize(aNode, aContext);

				aNode = aResult.getPlanNode();
				// Reuse functions accumulate across every optimizer, starting from the pipeline's
				// own function.
				aReuseFunction = ReuseDecisionFunctions.combine(aReuseFunction, aResult.getReuseFunction());
				// This is a reference comparison. A new context is made only when an optimizer
				// returns a different var info instance, and it keeps the same Costs and active
				// graph.
				if (aResult.getVarInfo() != aContext.getPlanVarInfo()) {
					aContext = aContext.varInfo(aResult.getVarInfo());
				}
			}
		}

		// This guard avoids rendering the whole plan when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(new PlanRenderer().render(aNode));
		}

		// The active graph comes from the caller's context. It is the same instance as in
		// aContext, since copies made by varInfo keep it.
		return new OptimizationResult(aNode, aContext.getPlanVarInfo(), theContext.getCachedActiveGraph(), aReuseFunction);
	}

	/**
	 * Return an empty optimization pipeline builder
	 *
	 * @return the empty pipeline builder
	 */
	public static OptimizationPipelineBuilder builder() {
		return new OptimizationPipelineBuilder();
	}

	/**
	 * GENERAL maps to the default pipeline and SIMPLE to the minimal one. Any other profile gets
	 * the default pipeline filtered by optimizer name, and essential optimizers are always kept.
	 */
	public static OptimizationPipelineBuilder forProfile(PlanProfile theProfile) {
		if (theProfile == PlanProfile.GENERAL) {
			return _default();
		}
		else if (theProfile == PlanProfile.SIMPLE) {
			return _minimal();
		} else {
			return _default().filter(theProfile::isOptimizerEnabled);
		}
	}

	/**
	 * Build the minimal optimization pipeline.
	 *
	 * @return the pipeline
	 */
	public static OptimizationPipelineBuilder _minimal() {
		OptimizationPipelineBuilder aBuilder = builder();

		// EmptyNodeOptimize is in it too: the virtual graph connection of every database connection places its
		// coalescing of virtual service queries after it in any pipeline the connection optimizes
		aBuilder.builderForStage(Stage.PreOptimization)
		        .addLast(new ServiceTranslator())
		        .addLast(new EmptyNodeOptimize())
		        .addLast(new OptimizeAggregates())
		        .addLast(new MaskSensitiveNodes())
		        .addLast(new InitSortTypeOptimizer());

		aBuilder.builderForStage(Stage.DecomposedOptimization)
		        .addLast(ScopeExpand.asOptimizer());

		aBuilder.builderForStage(Stage.PostOptimization)
		        .addLast(new OrderByOptimizer())
		        .addLast(new SetOperatorSortType());

		return aBuilder;
	}

	/**
	 * Build the default optimization pipeline.
	 *
	 * @return the pipeline
	 */
	public static OptimizationPipelineBuilder _default() {
		OptimizationPipelineBuilder aBuilder = builder();

		// Within a stage, optimizers run in the order they are added here.
		aBuilder.builderForStage(Stage.PreOptimization)
		        .addLast(new OptimizeAggregates())
		        .addLast(new RewriteOrderByExpressions())
				.addLast(new FromNamedInliner())
		        .addLast(new FilterINOptimizer())
		        .addLast(new ValuesRewriter())
		        .addLast(new EmptyNodeOptimize())
		        .addLast(new EqVarsInFilterOptimizer())
		        .addLast(new BindFlattenOptimizer())
		        .addLast(new InlineBindAndSingletonValues())
		        .addLast(new MaskSensitiveNodes())
		        .addLast(new ConstantOptimize())
		        .addLast(new InitSortTypeOptimizer())
		        .addLast(new FilterExistsOptimizer())
		        .addLast(new PathLimitOptimizer())
				.addLast(new ChoosePathDirection())
		        .addLast(new ServiceTranslator())
		        .addLast(new ServiceConstraintRewriter());

		aBuilder.builderForStage(Stage.DecomposedOptimization)
		        .addLast(new LoopJoinRewriter())
		        .addLast(new CompoundAlgebraicRewriter(new PopUpRewriter(), new PushDownRewriter(), new EliminateRedundancyRewriter()))
		        .addLast(new StarPropertyPathOptimizer())
		        .addLast(new JoinOrderNodeOptimizer());

		aBuilder.builderForStage(Stage.PostOptimization)
		        .addLast(new OrderByOptimizer())
		        .addLast(new PushFilters())
		        .addLast(new MergeJoinOptimize())
		        .addLast(new SetOperatorSortType())
		        .addLast(new FilterNotExistsOptimizer())
		        .addLast(new CombineFiltersOptimizer())
		        .addLast(new MinusPostOptimize())
		        .addLast(new FixJoinType());

		return aBuilder;
	}

	/**
	 * Optimize the provided plan on the given source.
	 *
	 * @param theReader the source the plan will be executed on
	 * @param thePlan the plan to optimize
	 * @return the optimized plan
	 */
	public static Plan optimize(IndexReader theReader, Plan thePlan) {
		// The context has no connection, so the Costs built for it are created without one.
		OptimizationResult aResult = _default().build().execute(thePlan, OptimizationContext.create(theReader, thePlan.getVarInfo(), CachedActiveGraph.of(thePlan.getQueryDataset())));
		return aResult.getPlan();
	}

	/**
	 * Run the minimal optimization pipeline on the plan, beginning a transaction if none is active
	 * @param theConn an index connection
	 * @param thePlan the complete plans
	 * @return an Plan optimized
	 * @throws IndexException of the index
	 */
	public static Plan optimizeMinimal(IndexConnection theConn, Plan thePlan) throws IndexException {
		// A transaction is begun only if none is active, and it is not committed or rolled back
		// here. Only the reader is closed.
		if (!theConn.isInTransaction()) {
			theConn.begin();
		}
		try (final IndexReader aReader = theConn.getReader()) {
			return optimizeMinimal(aReader, thePlan);
		}
	}

	/**
	 * Run the minimal optimization pipeline on the plan
	 * @param theReader the reader the plan will be executed on
	 * @param thePlan the complete plans
	 * @return an Plan optimized
	 */
	public static Plan optimizeMinimal(IndexReader theReader, Plan thePlan) {
		OptimizationResult aResult = OptimizationPipeline._minimal().build().execute(thePlan, OptimizationContext.create(theReader, thePlan.getVarInfo(), CachedActiveGraph.of(thePlan.getQueryDataset())));
		return aResult.getPlan();
	}

	/**
	 * A builder for creating the {@link OptimizationPipeline} and organizing its members.
	 *
	 */
	public static class OptimizationPipelineBuilder {

		/**
		 * The constructor fills every stage, so builderForStage never returns null for a Stage
		 * value.
		 */
		private final EnumMap<Stage, PipelineStageBuilder> mStages = Maps.newEnumMap(Stage.class);

		/**
		 * Pipelines reuse by default unless another function is set.
		 */
		private ReuseDecisionFunction mReuseFunction = ReuseDecisionFunctions.ALWAYS_REUSE;

		/**
		 * Create an empty builder.
		 */
		OptimizationPipelineBuilder() {
			for (final Stage aStage : Stage.values()) {
				mStages.put(aStage, new PipelineStageBuilder());
			}
		}

		public PipelineStageBuilder builderForStage(final Stage theStage) {
			return mStages.get(theStage);
		}

		public OptimizationPipelineBuilder reuseFunction(final ReuseDecisionFunction theReuseFunction) {
			mReuseFunction = theReuseFunction;
			return this;
		}

		/**
		 * Returns a view over this builder. Stage builders are shared, so optimizers added through
		 * either builder land in the same stages, and filtering is applied only when optimizers
		 * are listed.
		 */
		public OptimizationPipelineBuilder filter(Predicate<String> theFilter) {
			return new OptimizationPipelineBuilder() {
				@Override
				public PipelineStageBuilder builderForStage(Stage theStage) {
					return OptimizationPipelineBuilder.this.builderForStage(theStage);
				}
				@Override
				public OptimizationPipelineBuilder reuseFunction(ReuseDecisionFunction theReuseFunction) {
					OptimizationPipelineBuilder.this.reuseFunction(theReuseFunction);
					super.reuseFunction(theReuseFunction);
					return this;
				}
				@Override
				public Iterable<PlanNodeOptimizer> optimizersForStage(Stage theStage) {
					// Essential optimizers pass regardless of the filter. The filter sees only
					// optimizer names.
					return Iterables.filter(OptimizationPipelineBuilder.this.optimizersForStage(theStage), optimizer -> optimizer.essential() || theFilter.test(optimizer.name()));
				}
			};
		}

		Iterable<PlanNodeOptimizer> optimizersForStage(final Stage theStage) {
			// getPipeline() is called immediately and returns a snapshot, so a built pipeline is
			// not affected by later changes to the builder.
			return Iterables.transform(mStages.get(theStage).getPipeline(), p -> p.second);
		}

		/**
		 * Build the pipeline from the configured optimizers.
		 *
		 * @return the pipeline
		 */
		public OptimizationPipeline build() {

			return new OptimizationPipeline(optimizersForStage(Stage.PreOptimization),
			                                optimizersForStage(Stage.DecomposedOptimization),
			                                optimizersForStage(Stage.PostOptimization),
			                                mReuseFunction);
		}
	}

	/**
	 * A builder for a particular {@link Stage pipeline stage}.
	 *
	 */
	public static final class PipelineStageBuilder {

		/**
		 * Optimizers are keyed by class, so a stage holds at most one instance of each class. The
		 * same class may still appear in different stages.
		 */
		Map<Class, PlanNodeOptimizer> mNameToOptimizer = Maps.newHashMap();
		LinkedList<Class> mOptimizerOrder = Lists.newLinkedList();

		/**
		 * Pairs are returned in execution order as an immutable copy.
		 */
		public Iterable<Pair<Class, PlanNodeOptimizer>> getPipeline() {
			final ImmutableList.Builder<Pair<Class, PlanNodeOptimizer>> aBuilder = ImmutableList.builder();

			for (final Class aName : mOptimizerOrder) {
				aBuilder.add(Pair.create(aName, mNameToOptimizer.get(aName)));
			}

			return aBuilder.build();
		}

		/**
		 * Add the provided optimizer to the beginning of the pipeline.
		 *
		 * @param theOptimizer the optimizer
		 * @return the builder
		 */
		public PipelineStageBuilder addFirst(final PlanNodeOptimizer theOptimizer) {
			final Class aName = theOptimizer.getClass();

			// Adding a second optimizer of an existing class throws IllegalArgumentException.
			Preconditions.checkArgument(!exists(aName), "Optimizer with the specified name already exists and cannot be added.");

			mOptimizerOrder.addFirst(aName);
			mNameToOptimizer.put(aName, theOptimizer);

			return this;
		}

		/**
		 * Add the provided optimizer to the end of the pipeline.
		 *
		 * @param theOptimizer the optimizer
		 * @return the builder
		 */
		public PipelineStageBuilder addLast(final PlanNodeOptimizer theOptimizer) {
			final Class aName = theOptimizer.getClass();

			Preconditions.checkArgument(!exists(aName), "Optimizer with the specified name already exists and cannot be added.");

			mOptimizerOrder.addLast(aName);
			mNameToOptimizer.put(aName, theOptimizer);

			return this;
		}

		/**
		 * Add the provided optimizer <i>before</i> the optimizer with {@code theExistingName} in the pipeline.
		 *
		 * <p>
		 *     The name of the optimizer is based on the optimizer class
		 * </p>
		 * @param theExistingName the name of an existing optimizer
		 * @param theOptimizer the new optimizer
		 * @return the builder
		 */
		public PipelineStageBuilder addBefore(final Class theExistingName, final PlanNodeOptimizer theOptimizer) {
			final Class aName = theOptimizer.getClass();

			Preconditions.checkArgument(!exists(aName), "Optimizer with the specified name already exists and cannot be added.");

			// Lookup is by class equality. If the class is absent, an IllegalArgumentException is
			// thrown and nothing changes.
			final int aIndex = mOptimizerOrder.indexOf(theExistingName);

			if (aIndex == -1) {
				throw new IllegalArgumentException(theExistingName + " does not exist, cannot insert an optimizer before it");
			}

			mOptimizerOrder.add(aIndex, aName);
			mNameToOptimizer.put(aName, theOptimizer);

			return this;
		}

		/**
		 * Add the provided optimizer <i>after</i> the optimizer with {@code theExistingName} in the pipeline.
		 *
		 * <p>
		 *     The name of the optimizer is based on the optimizer class
		 * </p>
		 *
		 * @param theExistingName the name of an existing optimizer
		 * @param theOptimizer the new optimizer
		 * @return the builder
		 */
		public PipelineStageBuilder addAfter(final Class theExistingName, final PlanNodeOptimizer theOptimizer) {
			final Class aName = theOptimizer.getClass();

			Preconditions.checkArgument(!exists(aName), "Optimizer with the specified name already exists and cannot be added.");

			final int aIndex = mOptimizerOrder.indexOf(theExistingName);

			if (aIndex == -1) {
				throw new IllegalArgumentException(theExistingName + " does not exist, cannot insert an optimizer before it");
			}

			// The new optimizer goes directly after the existing one. If the existing one is last,
			// this appends.
			mOptimizerOrder.add(aIndex + 1, aName);
			mNameToOptimizer.put(aName, theOptimizer);

			return this;
		}

		/**
		 * Test if an optimizer with {@code theName} is contained in the pipeline.
		 *
		 * @param theName the name to test
		 * @return {@code true} if exists
		 */
		private boolean exists(final Class theName) {
			return mNameToOptimizer.containsKey(theName);
		}

		/**
		 * Remove the optimizer with name {@code theName} from the pipeline.
		 *
		 * @param theName the optimizer name
		 * @return the builder
		 */
		public PipelineStageBuilder remove(final Class theName) {
			// An empty stage fails with IllegalStateException before the existence check runs.
			Preconditions.checkState(!mOptimizerOrder.isEmpty(), "Cannot remove from an empty pipeline");

			Preconditions.checkArgument(exists(theName), "Cannot remove %s from the pipeline, it does not exist", theName);

			mNameToOptimizer.remove(theName);
			mOptimizerOrder.remove(theName);

			return this;
		}

		/**
		 * Remove the first optimizer from the pipeline.
		 *
		 * @return the builder
		 */
		PipelineStageBuilder removeFirst() {
			Preconditions.checkState(!mOptimizerOrder.isEmpty(), "Cannot remove from an empty pipeline");

			final Class aNameToRemove = mOptimizerOrder.removeFirst();

			if (aNameToRemove != null) {
				mNameToOptimizer.remove(aNameToRemove);
			}

			return this;
		}

		/**
		 * Remove the last optimizer from the pipeline.
		 *
		 * @return the builder
		 */
		PipelineStageBuilder removeLast() {
			Preconditions.checkState(!mOptimizerOrder.isEmpty(), "Cannot remove from an empty pipeline");

			final Class aNameToRemove = mOptimizerOrder.removeLast();

			if (aNameToRemove != null) {
				mNameToOptimizer.remove(aNameToRemove);
			}

			return this;
		}

		/**
		 * Replace the optimizer with name {@code theExistingName} with {@code theOptimizer}.
		 *
		 * <p>
		 *     If the name of the new optimizer is different from the name of the old optimizer
		 *     then the old optimizer is removed from the pipeline.
		 * </p>
		 *
		 * @param theExistingName the name of an existing optimizer
		 * @param theOptimizer the new optimizer
		 * @return the builder
		 */
		public PipelineStageBuilder replace(final Class theExistingName, final PlanNodeOptimizer theOptimizer) {
			final Class theNewName = theOptimizer.getClass();

			// If theExistingName is not present, nothing is replaced and no error is raised.
			final int aIndex = mOptimizerOrder.indexOf(theExistingName);

			if (aIndex != -1) {
				// The new optimizer takes the old one's position, keeping the order of the others.
				mOptimizerOrder.set(aIndex, theNewName);
				mNameToOptimizer.remove(theExistingName);
				mNameToOptimizer.put(theNewName, theOptimizer);
			}

			return this;
		}
	}
}

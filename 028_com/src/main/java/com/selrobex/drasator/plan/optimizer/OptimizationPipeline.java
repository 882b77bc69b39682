package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.service.PushServiceOperators;
import com.selrobex.drasator.plan.eval.service.ServiceTranslator;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A query optimization pipeline for a given query.
 *
 * There are three stages in an optimization pipeline:
 * <ol>
 * <li>PreOptimization</li>
 * <li>DecomposedOptimization</li>
 * <li>PostOptimization</li>
 * </ol>
 *
 */
public final class OptimizationPipeline {

	private static final Logger LOGGER = LoggerFactory.getLogger(OptimizationPipeline.class);

	/**
	 * Stages in the optimization pipeline.
	 */
	public enum Stage {

		/**
		 * Optimizers applied before the plan is decomposed.
		 */
		PreOptimization,
		/**
		 * Optimizers that require a decomposed plan.
		 */
		DecomposedOptimization,
		/**
		 * Optimizers that operate on the plan after all the others.
		 */
		PostOptimization
	}

	private final ImmutableMap<Stage, Iterable<PlanNodeOptimizer>> mOptimizers;

	private final ReuseDecisionFunction mReuseFunction;

	/**
	 * Create an {@link OptimizationPipeline} from the given components in each of the {@link Stage}s
	 * @param thePre an {@link Iterable} of {@link PlanNodeOptimizer}s which will be executed prior to plan decomposition
	 * @param theDecomposed an {@link Iterable} of PlanNodeOptimizers which will be executed on a decomposed plan
	 * @param thePost an {@link Iterable} of PlanNodeOptimizers which will be executed after the other stages
	 * @param theFunction a {@link ReuseDecisionFunction} according to which the cacheability of the built plan will be
	 *                    computed
	 */
	private OptimizationPipeline(Iterable<PlanNodeOptimizer> thePre,
								 Iterable<PlanNodeOptimizer> theDecomposed,
								 Iterable<PlanNodeOptimizer> thePost,
								 ReuseDecisionFunction theFunction) {
		// ImmutableMap keeps insertion order, and execute walks entrySet, so this order is what
		// runs PreOptimization, then DecomposedOptimization, then PostOptimization. Reordering
		// these pairs reorders the stages.
		mOptimizers = ImmutableMap.of(Stage.PreOptimization, thePre,
		                              Stage.DecomposedOptimization, theDecomposed,
		                              Stage.PostOptimization, thePost);
		mReuseFunction = theFunction;
	}

	/**
	 * Return a {@link Stream} of all the optimizers in all the stages of this optimization pipeline
	 *
	 * @return the stream of optimizers
	 */
	public Stream<PlanNodeOptimizer> optimizers() {
		// Optimizers come out in stage order, and in pipeline order within each stage.
		return mOptimizers.entrySet().stream().flatMap(e -> Streams.stream(e.getValue()));
	}

	/**
	 * Apply the optimizers to the given plan with the given optimization context
	 *
	 * @param thePlan the plan to optimize
	 * @param theContext the context to use while optimizing
	 *
	 * @return result of the optimization pipeline
	 * @throws DrasatorException in case of an error
	 */
	public OptimizationResult execute(final Plan thePlan, final OptimizationContext theContext) throws DrasatorException {

		// Current state of the plan after stages executed
		PlanNode aPlanNode = thePlan.getNode();
		ReuseDecisionFunction aReuseFunction = mReuseFunction;

		PlanVarInfo aVarInfo = PlanVarInfo.create(thePlan.getVarInfo(), aPlanNode);

		OptimizationContext context = theContext.varInfo(aVarInfo);

		// One cancellation point is taken per execute call and shared by all stages.
		final CancellationPoint aCancel = context.getExecutionContext().getCancellationPointSupplier().get();

		for (Map.Entry<OptimizationPipeline.Stage, Iterable<PlanNodeOptimizer>> aOptimizerEntry : mOptimizers.entrySet()) {
			// Execute each optimizer
			for (PlanNodeOptimizer aOptimizer : aOptimizerEntry.getValue()) {
				// This is checked before every optimizer, so cancellation is noticed between
				// optimizer runs, not during one.
				aCancel.check();
				if (aOptimizer.needsUpToDateCosts()) {
					// Costs are recomputed on the current node only for optimizers that ask,
					// because earlier optimizers in any stage may have reshaped the tree.
					aPlanNode = context.getCosts().costOfAll(aPlanNode);
				}
				OptimizationResult result = aOptimizer.optimize(aPlanNode, context);
				aPlanNode = result.getPlanNode();
				// Reuse decisions accumulate. The pipeline's function is combined with every
				// optimizer's result in turn, so the final function reflects every optimizer that
				// ran.
				aReuseFunction = ReuseDecisionFunctions.combine(aReuseFunction, result.getReuseFunction());

				if (LOGGER.isTraceEnabled()) {
					// Rendering uses aVarInfo, the var info created before the first optimizer,
					// not any later one from the context.
					LOGGER.trace("Plan after applying {}:\n{}", aOptimizer.getClass().getSimpleName(), new ExplainRenderer().render(aPlanNode, aVarInfo));
				}
				// This is an identity comparison. The context is rebuilt only when an optimizer
				// returns a different PlanVarInfo instance, and the optimizers after it then see
				// that var info.
				if (result.getVarInfo() != context.getPlanVarInfo()) {
					context = context.varInfo(result.getVarInfo());
				}
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Optimized plan:\n{}", new ExplainRenderer().render(aPlanNode, aVarInfo));
		}

		// The active graph comes from the caller's original context. The var info is whatever the
		// last optimizer left in the context.
		return new OptimizationResult(aPlanNode, context.getPlanVarInfo(), theContext.getCachedActiveGraph(), aReuseFunction);
	}

	/**
	 * Create a builder for {@link OptimizationPipeline}s
	 *
	 * @return the builder
	 */
	public static OptimizationPipelineBuilder builder() {
		return new OptimizationPipelineBuilder();
	}

	/**
	 * Create a builder for a plan with the given {@link PlanProfile}
	 *
	 * @param theProfile the profile to use
	 *
	 * @return the builder
	 */
	public static OptimizationPipelineBuilder forProfile(PlanProfile theProfile) {
		// GENERAL gets every default optimizer and SIMPLE the minimal set. Any other profile gets
		// the defaults minus the optional ones the profile disables.
		if (theProfile == PlanProfile.GENERAL) {
			return _default();
		}
		else if (theProfile == PlanProfile.SIMPLE) {
			return _minimal();
		}
		else {
			return _default().filter(theProfile::isOptimizerEnabled);
		}
	}

	/**
	 * Create a minimal optimization pipeline, containing a minimal set of optimizers
	 *
	 * @return the minimal optimization pipeline builder
	 */
	public static OptimizationPipelineBuilder _minimal() {
		final OptimizationPipelineBuilder aAll = builder();

		aAll.builderForStage(Stage.PreOptimization)
		    .addLast(new ServiceTranslator())
		    .addLast(new OptimizeAggregates())
		    .addLast(new MaskSensitiveNodes())
		    .addLast(new InitSortTypeOptimizer());

		aAll.builderForStage(Stage.DecomposedOptimization)
		    .addLast(ScopeExpand.asOptimizer());

		aAll.builderForStage(Stage.PostOptimization)
		    .addLast(new ExistsExpressionOptimizer())
		    .addLast(new OrderByOptimizer())
		    .addLast(new SetOperatorSortType());

		return aAll;
	}

	/**
	 * Create an {@link Iterable} of the {@link PlanNodeOptimizer}s for the given optimization {@link Stage}.
	 *
	 * The optimizers returned uses the default set of optimizers and their default settings.
	 *
	 * @param theStage the stage for the optimizers
	 * @return an {@link Iterable} of {@link PlanNodeOptimizer}s
	 */
	@SuppressWarnings("unchecked")
	static Iterable<PlanNodeOptimizer> optimizersForStage(final Stage theStage) {
		// Each call builds new optimizer instances, so builders made by separate _default calls
		// never share optimizer objects. List order is execution order within the stage.
		switch (theStage) {
			case PreOptimization:
				return Arrays.asList(// Apply reorderings first
				                     new OptimizeAggregates(),
				                     new ReorderSolutionModifiers(),
				                     new RewriteOrderByExpressions(),
				                     new FromNamedInliner(),
				                     new BooleanFilterRewriter(),
				                     new FilterINOptimizer(),
				                     new EvaluatingOptimizer(),
				                     new EqVarsInFilterOptimizer(),

				                     // Algebraic rewrites, with push-down except into services
				                     new CompoundAlgebraicRewriter(
				                         new PopUpRewriter(),
				                         PushDownRewriter.exceptServices(),
				                         new EliminateRedundancyRewriter()),
				                     new ValuesRewriter(),

				                     // Inline values and binds into places where they can be
				                     new BindFlattenOptimizer(),
				                     new InlineBindAndSingletonValues(),
				                     new MaskSensitiveNodes(),

				                     new FilterExistsRewriter(),

				                     // Propagate and evaluate variable constants everywhere we
				                     // are able
				                     new ConstantOptimize(),

				                     // Initialize sort type decisions
				                     new InitSortTypeOptimizer(),

				                     // choose strategies for property paths
				                     new PathLimitOptimizer(),
				                     new ChoosePathDirection(),

				                     // Service handling
				                     new ServiceTranslator(),
				                     new EmptyNodeOptimize(),
				                     new PushServiceOperators(),
				                     new ServiceConstraintRewriter(),
				                     // Push down into services
				                     PushDownRewriter.forServices()
				);
			case DecomposedOptimization:
				return Arrays.asList(new EdgePropertyOptimizer(),
				                     new LoopJoinRewriter(),
				                     new StarPropertyPathOptimizer(),
				                     new JoinOrderNodeOptimizer());
			case PostOptimization:
				return Arrays.asList(new OrderByOptimizer(),
				                     new PushFilters(),
				                     new MergeJoinOptimize(),
				                     new SetOperatorSortType(),
				                     new FilterNotExistsRewriter(),
				                     new ExistsExpressionOptimizer(),
				                     new CombineFiltersOptimizer(),
				                     new MinusPostOptimize(),
				                     new FixJoinType());
			default:
				// Reached only if a Stage constant has no case here.
				throw new IllegalStateException();
		}
	}

	/**
	 * Add optimizers from the given {@link Stage} to the given builder
	 * @param theBuilder the builder to add to
	 * @param theStage the stage whose default optimizers to add to the builder
	 */
	private static void addForStage (OptimizationPipelineBuilder theBuilder, Stage theStage) {
		PipelineStageBuilder aBuilder = theBuilder.builderForStage(theStage);
		// Insertion order is kept. This throws IllegalArgumentException if the stage already holds
		// an optimizer of the same class.
		for (PlanNodeOptimizer o : optimizersForStage(theStage)) {
			aBuilder.addLast(o);
		}
	}

	/**
	 * Create the optimization pipeline with the default optimizers
	 */
	public static OptimizationPipelineBuilder _default() {
		OptimizationPipelineBuilder aBuilder = builder();
		addForStage(aBuilder, Stage.PreOptimization);
		addForStage(aBuilder, Stage.DecomposedOptimization);
		addForStage(aBuilder, Stage.PostOptimization);
		return aBuilder;
	}

	/**
	 * <b>FOR TESTING ONLY</b>
	 */
	@VisibleForTesting
	public static Plan optimize(IndexConnection theConn, Plan thePlan) {
		return optimize(_default(), theConn, thePlan);
	}

	/**
	 * <b>FOR TESTING ONLY</b>
	 */
	@VisibleForTesting
	public static Plan optimizeMinimal(IndexConnection theConn, Plan thePlan) {
		return optimize(_minimal(), theConn, thePlan);
	}

	private static Plan optimize(OptimizationPipelineBuilder theBuilder, IndexConnection theConn, Plan thePlan) {
		// A fresh pipeline is built and executed inside IndexUtils.doInTx on the given connection,
		// with a context created from that connection and the plan.
		OptimizationResult aOptimized = IndexUtils
			.doInTx(theConn, (IndexConnection conn) -> theBuilder.build().execute(thePlan, OptimizationContext.create(conn, thePlan)));

		return aOptimized.getPlan();
	}

	/**
	 * A builder class for {@link OptimizationPipeline}s
	 */
	public static class OptimizationPipelineBuilder {

		private final EnumMap<Stage, PipelineStageBuilder> mStages = Maps.newEnumMap(Stage.class);

		/**
		 * This is used unless reuseFunction is called. In execute it is combined with each
		 * optimizer's own function.
		 */
		private ReuseDecisionFunction mReuseFunction = ReuseDecisionFunctions.ALWAYS_REUSE;

		OptimizationPipelineBuilder() {
			// Every Stage gets an empty stage builder up front, so builderForStage never returns
			// null for a Stage constant.
			for (Stage s : Stage.values()) {
				mStages.put(s, new PipelineStageBuilder());
			}
		}

		/**
		 * Return the {@link PipelineStageBuilder} for the given {@link Stage}
		 */
		public PipelineStageBuilder builderForStage(Stage theStage) {
			return mStages.get(theStage);
		}

		/**
		 * Set the reuse function for the pipeline
		 */
		public OptimizationPipelineBuilder reuseFunction (ReuseDecisionFunction theReuseFunction) {
			mReuseFunction = theReuseFunction;
			return this;
		}

		/**
		 * Return a builder which wraps this builder, and excludes optimizers from the pipeline not returned by the predicate.
		 * Optimizers annotated with the {@link OptionalOptimizer} annotation are only filtered if the predicate returns false
		 * for their name.
		 * <p/>
		 * Note this is shallow -- that is, the wrapped builder shares state with this one, so that adding or removing optimizers
		 * will still work as expected.
		 *
		 * @param theFilter the predicate representing which optional optimizers should remain in the stage. The string tested
		 *                  is the optimizer's name
		 */
		public OptimizationPipelineBuilder filter(Predicate<String> theFilter) {
			// The wrapper hands out this builder's stage builders and forwards reuseFunction to
			// it, so stage edits made through either builder are seen by both.
			return new OptimizationPipelineBuilder() {
				@Override
				public PipelineStageBuilder builderForStage(final Stage theStage) {
					return OptimizationPipelineBuilder.this.builderForStage(theStage);
				}

				@Override
				public OptimizationPipelineBuilder reuseFunction (ReuseDecisionFunction theReuseFunction) {
					OptimizationPipelineBuilder.this.reuseFunction(theReuseFunction);
					return this;
				}

				@Override
				ReuseDecisionFunction getReuseFunction() {
					return OptimizationPipelineBuilder.this.getReuseFunction();
				}

				/**
				 * Shallow inner-class overriding, the filter is applied live.
				 */
				@Override
				public Iterable<PlanNodeOptimizer> optimizersForStage(final Stage theStage) {
					// The predicate only decides for optimizers whose class carries
					// OptionalOptimizer; all others are kept whatever it returns. Iterables.filter
					// is a view, so the test runs each time the stage is iterated, once per
					// execute call, not once here.
					return Iterables.filter(OptimizationPipelineBuilder.this.optimizersForStage(theStage),
					                        aOptimizer -> theFilter.test(aOptimizer.name())
					                                      || !aOptimizer.getClass().isAnnotationPresent(OptionalOptimizer.class));
				}
			};
		}

		/**
		 * @return the optimizers of the given stage, in pipeline order
		 */
        Iterable<PlanNodeOptimizer> optimizersForStage(final Stage theStage) {
			return Iterables.transform(mStages.get(theStage).getPipeline(),
			                           p -> p.second);
		}

		/**
		 * Build the immutable {@link OptimizationPipeline} from the current configuration of this builder
		 * @return the pipeline
		 */
		public OptimizationPipeline build() {
			// Each stage is read here through getPipeline, which copies the current order. Adds,
			// removes or replaces made on the builder after build() do not reach this pipeline.
			return new OptimizationPipeline(optimizersForStage(Stage.PreOptimization),
			                                optimizersForStage(Stage.DecomposedOptimization),
			                                optimizersForStage(Stage.PostOptimization),
			                                getReuseFunction());
		}

		/**
		 * The reuse function set on this builder; a filtered view reads its source's.
		 */
		ReuseDecisionFunction getReuseFunction() {
			return mReuseFunction;
		}
	}

	/**
	 * A builder for a single stage in an optimization pipeline
	 */
	public static final class PipelineStageBuilder {

		/**
		 * Map of optimizer classes to optimizer instances
		 */
		Map<Class, PlanNodeOptimizer> mNameToOptimizer = Maps.newHashMap();

		/**
		 * List of optimizer names in the order they should be executed
		 */
		LinkedList<Class> mOptimizerOrder = Lists.newLinkedList();

		/**
		 * Get the pipeline of optimizers, represented as a collection of {@link Pair}s with the optimizer class as
		 * the first element and the optimizer instance as the second
		 */
		public Iterable<Pair<Class, PlanNodeOptimizer>> getPipeline() {
			// This copies the current order, so later changes to this stage builder do not show in
			// the returned list.
			ImmutableList.Builder<Pair<Class, PlanNodeOptimizer>> aBuilder = ImmutableList.builder();

			for (Class aName : mOptimizerOrder) {
				aBuilder.add(Pair.create(aName, mNameToOptimizer.get(aName)));
			}

			return aBuilder.build();
		}
		/**
		 * 一种方法，它将优化程序添加到给定阶段的优化管道的开始。
		 * @param theOptimizer 要添加到优化管道的优化器
		 * @return 此构建器
		 * 如果已存在具有指定名称的优化器，则抛出 IllegalArgumentException。
		 */
		public PipelineStageBuilder addFirst(PlanNodeOptimizer theOptimizer) {
			final Class aName = theOptimizer.getClass();
			// Optimizers are keyed by class, so a stage holds at most one instance of any class. A
			// second instance, even one configured differently, is rejected.
			Preconditions.checkArgument(!exists(aName), "Optimizer with the specified name already exists and cannot be added.");

			// mOptimizerOrder and mNameToOptimizer must always hold the same classes, so every
			// mutator updates both.
			mOptimizerOrder.addFirst(aName);
			mNameToOptimizer.put(aName, theOptimizer);

			return this;
		}

		/**
		 * 一种方法，它将优化器添加到给定阶段的优化管道的末尾。
		 * @param theOptimizer 要添加到优化管道的优化器
		 * @return 此构建器
		 * 如果已存在具有指定名称的优化器，则抛出 IllegalArgumentException。
		 */
		public PipelineStageBuilder addLast(PlanNodeOptimizer theOptimizer) {
			final Class aName = theOptimizer.getClass();
			Preconditions.checkArgument(!exists(aName), "Optimizer with the specified name already exists and cannot be added.");

			mOptimizerOrder.addLast(aName);
			mNameToOptimizer.put(aName, theOptimizer);

			return this;
		}

		/**
		 * 一种方法，它将优化器添加到管道中指定的现有node-optimizer之前。
		 * @param theExistingName 现有优化器的类名，应在该优化器之前添加优化器
		 * @param theOptimizer 要添加到优化管道的优化器
		 * @return 此构建器
		 * 如果已存在具有指定名称的优化器或指定的 theExistingName 不存在于管道中，则抛出 IllegalArgumentException。
		 */
		public PipelineStageBuilder addBefore(Class theExistingName, PlanNodeOptimizer theOptimizer) {
			final Class aName = theOptimizer.getClass();
			// The duplicate check runs first, so a duplicate throws even when theExistingName is
			// absent.
			Preconditions.checkArgument(!exists(aName), "Optimizer with the specified name already exists and cannot be added.");

			final int aIndex = mOptimizerOrder.indexOf(theExistingName);
			if (aIndex == -1) {
				throw new IllegalArgumentException(theExistingName + " does not exist, cannot insert an optimizer before it");
			}
			else {
				mOptimizerOrder.add(aIndex, aName);
				mNameToOptimizer.put(aName, theOptimizer);
			}

			return this;
		}

		/**
		 * 一种方法，它将优化器添加到给定阶段的优化管道中指定的现有node-optimizer之后。
		 * @param theExistingName 现有优化器的类名，应在该优化器后添加优化器
		 * @param theOptimizer 要添加到优化管道的优化器
		 * @return 此构建器
		 * 如果已存在具有指定名称的优化器或指定的 theExistingName 不存在于管道中，则抛出 IllegalArgumentException。
		 */
		public PipelineStageBuilder addAfter (Class theExistingName, PlanNodeOptimizer theOptimizer) {
			final Class aName = theOptimizer.getClass();
			Preconditions.checkArgument(!exists(aName), "Optimizer with the specified name already exists and cannot be added.");

			final int aIndex = mOptimizerOrder.indexOf(theExistingName);
			if (aIndex == -1) {
				throw new IllegalArgumentException(theExistingName + " does not exist, cannot insert an optimizer after it");
			}
			else {
				// The new optimizer goes one past the existing one; if that one is last, this
				// appends.
				mOptimizerOrder.add(aIndex + 1, aName);
				mNameToOptimizer.put(aName, theOptimizer);
			}

			return this;
		}

		/**
		 * 一种方法，用于查询管道中是否存在具有指定名称的优化器。
		 * @param theName 要检查的优化器的名称
		 * @return
		 * 如果优化器存在，则为 true，否则为 false
		 */
		private boolean exists(Class theName) {
			return mNameToOptimizer.containsKey(theName);
		}

		/**
		 * 一种方法，用于从具有指定名称的管道中删除优化器。
		 * @param theName 要从管道中删除的优化器的名称
		 * @return 此构建器
		 * 当管道为空时抛出 IllegalStateException；当指定的优化器不存在于管道中时抛出 IllegalArgumentException。
		 */
		public PipelineStageBuilder remove(Class theName) {
			// An empty stage fails with IllegalStateException before the missing-name
			// IllegalArgumentException is considered.
			Preconditions.checkState(!mOptimizerOrder.isEmpty(), "Cannot remove from an empty pipeline");
			Preconditions.checkArgument(exists(theName), "Cannot remove %s from the pipeline, it does not exist", theName);

			mNameToOptimizer.remove(theName);
			// theName is a Class, so this is LinkedList.remove(Object), which removes by equality.
			// It is not the remove(int) index overload.
			mOptimizerOrder.remove(theName);

			return this;
		}

		/**
		 * 一种方法，用于从管道中删除第一个优化器。
		 * 当管道为空时，抛出 IllegalStateException。
		 */
		PipelineStageBuilder removeFirst() {
			// LinkedList.removeFirst would throw NoSuchElementException on an empty list. This
			// turns that case into an IllegalStateException with a message.
			Preconditions.checkState(!mOptimizerOrder.isEmpty(), "Cannot remove from an empty pipeline");

			Class aNameToRemove = mOptimizerOrder.removeFirst();

			if (aNameToRemove != null) {
				mNameToOptimizer.remove(aNameToRemove);
			}

			return this;
		}

		/**
		 * 一种方法，用于从管道中删除最后一个优化器。
		 * 当管道为空时，抛出 IllegalStateException。
		 */
		PipelineStageBuilder removeLast() {
			Preconditions.checkState(!mOptimizerOrder.isEmpty(), "Cannot remove from an empty pipeline");

			Class aNameToRemove = mOptimizerOrder.removeLast();
			if (aNameToRemove != null) {
				mNameToOptimizer.remove(aNameToRemove);
			}

			return this;
		}

		/**
		 * 一种方法，它将指定的优化器替换为新的优化器。
		 * @param theExistingName 要替换的优化器的名称
		 * @param theOptimizer 新的优化器
		 * @return 此构建器
		 */
		public PipelineStageBuilder replace(Class theExistingName, PlanNodeOptimizer theOptimizer) {
			final Class theNewName = theOptimizer.getClass();
			// If theExistingName is absent, nothing changes and no exception is thrown. Otherwise
			// the new optimizer takes the old one's exact position.
			int aIndex = mOptimizerOrder.indexOf(theExistingName);
			if (aIndex != -1) {
				mOptimizerOrder.set(aIndex, theNewName);
				mNameToOptimizer.remove(theExistingName);
				mNameToOptimizer.put(theNewName, theOptimizer);
			}

			return this;
		}
	}
}

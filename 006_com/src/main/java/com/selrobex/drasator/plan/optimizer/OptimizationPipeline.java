package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanRenderer;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.VarBindingCollectorVisitor;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *<p>
 * Handles chaining together the various optimization pipelines going into and out of Join order/cost optimization.
 *</p>
 *
 */
public final class OptimizationPipeline{

	private static final Logger LOGGER = LoggerFactory.getLogger(OptimizationPipeline.class);

	/**
	 * The initial pipeline of optimizations that occur before cost optimization
	 */
	private final Iterable<PlanNodeOptimizer> init;

	/**
	 * The pipeline of optimizations that run over the collapsed scopes, including join order optimization
	 */
	private final Iterable<PlanNodeOptimizer> pre;

	/**
	 * The pipeline of optimizations that occur after join order/cost optimization
	 */
	private final Iterable<PlanNodeOptimizer> post;


	public enum Stage {
		PreOptimization,

		DecomposedOptimization,

		PostOptimization
	}

	/**
	 * The three optimizer sequences are kept as given and iterated again on every execute call, so
	 * one pipeline can serve many queries.
	 */
	OptimizationPipeline(Iterable<PlanNodeOptimizer> theInit, Iterable<PlanNodeOptimizer> thePre, Iterable<PlanNodeOptimizer> thePost) {
		this.init = theInit;
		this.pre = thePre;
		this.post = thePost;
	}

	/**
	 * Execute the induced optimization pipeline over the specific node and report on what happened.
	 *
	 * @param theReader the reader for accessing the underlying index
	 * @param theNode the node to optimize
	 * @param theInfo the var info.
	 * @return the result of the pipeline
	 * @throws DrasatorException
	 */
	public OptimizationResult execute(final IndexReader theReader, final PlanNode theNode, final PlanVarInfo theInfo) throws DrasatorException {
		// One coster serves all three costing passes below, so whatever it caches in an earlier
		// pass is available to the later ones.
		final Costs aCoster = Costs.newBuilder(theReader, theInfo).avoidDuplicateScanCosts().cacheRecentJoinCardinalities().assignChildCosts().build();
		PlanNode aNode = theNode;
		PlanVarInfo aInfo = theInfo;

		// The init stage never rebuilds var info, even for an optimizer whose updatesVariableUsage
		// returns true; later stages see the original var info unless they rebuild it.
		for (PlanNodeOptimizer aOptimizer : init) {
			aNode = aOptimizer.optimize(aNode, aInfo, theReader);
		}

    // Costs are assigned before scope collapse so the decomposed stage, which holds join ordering
    // in the default pipeline, works on a costed tree.
    aNode = aCoster.costOf(aNode);

    // Run pre-optimizers over the resulting node
		if (!Iterables.isEmpty(pre)) {
      // Collapse and expand bracket the whole stage: every optimizer in it sees the collapsed
      // form, and the tree is expanded before var info is rebuilt or costed.
      aNode = ScopeCollapse.collapse(aNode);

      boolean aNeedsRebuild = false;
      for (PlanNodeOptimizer aOptimizer : pre) {
        aNode = aOptimizer.optimize(aNode, aInfo, theReader);
        // The rebuild waits until after expansion because var info has to come from the expanded
        // tree; one updating optimizer is enough to force it.
        aNeedsRebuild |= aOptimizer.updatesVariableUsage();
      }

      aNode = ScopeExpand.expand(aNode);

      if (aNeedsRebuild) {
        // Rebuilt from the original lookup rather than any intermediate info, so variable indexes
        // stay the same across the rebuild.
        aInfo = PlanVarInfo.create(theInfo.getVarIndexLookup(), aNode);
      }

      // Expansion produces new nodes, so the tree is costed again before the post stage.
      aNode = aCoster.costOf(aNode);
		}

		// Unlike the decomposed stage, var info is rebuilt right after each updating optimizer, so
		// the next post optimizer sees current usage.
		for (PlanNodeOptimizer aOptimizer : post) {
      aNode = aOptimizer.optimize(aNode, aInfo, theReader);
      if (aOptimizer.updatesVariableUsage()) {
        aInfo = PlanVarInfo.create(theInfo.getVarIndexLookup(), aNode);
      }
    }

    // Final pass so the returned tree carries costs for any nodes the post stage created.
    aNode = aCoster.costOf(aNode);

		// The whole plan is rendered only when debug output is on.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(new PlanRenderer().render(aNode));
		}

		return new OptimizationResult(aNode, aInfo);
	}

	/**
	 * Pairs the optimized node with the var info that matches it; this is the input info unless
	 * some stage rebuilt it.
	 */
	public static final class OptimizationResult {
		private final PlanNode mNode;
		private final PlanVarInfo mInfo;

		OptimizationResult(PlanNode theNode, PlanVarInfo theInfo) {
			mNode = theNode;
			mInfo = theInfo;
		}

		public PlanNode getNode() {
			return mNode;
		}

		public PlanVarInfo getInfo() {
			return mInfo;
		}
	}

	/**
	 * Return a builder to construct a new pipeline
	 * @return the builder
	 */
	public static OptimizationPipelineBuilder builder() {
		return new OptimizationPipelineBuilder();
	}

	/**
	 * <p>
	 * Returns the default pipeline for all the optimizations that Drasator should apply to its queries.
	 * </p>
	 *
	 * @return the default pipeline
	 */
	public static OptimizationPipelineBuilder _default() {
		// Returns the builder rather than a built pipeline so callers can add, remove or replace
		// optimizers by name before calling build. Within each stage, the order of the calls below
		// is the execution order.
		final OptimizationPipelineBuilder aBuilder = builder();

    final PipelineStageBuilder aPreOpt = aBuilder.builderForStage(Stage.PreOptimization);

    // Very early optimizations that remove/optimize certain patterns and expressions
    aPreOpt.addLast("EmptyNodeOptimize", new EmptyNodeOptimize())
           .addLast("CompareOptimize",
                     new NoUpdatePlanNodeOptimizer() {
                       @Override
                       public PlanNode optimize(PlanNode theNode, PlanVarInfo theInfo, IndexReader theIndexReader) {
                         return TransformingPlanNodeVisitor.transform(theNode, new CompareTransform(theInfo));
                       }

                       @Override
                       public String toString() {
                         return "CompareOptimize";
                       }
                     })
           .addLast("ConstantOptimize",
                     new NoUpdatePlanNodeOptimizer() {
                       public PlanNode optimize(PlanNode theNode, PlanVarInfo theInfo, IndexReader theIndexReader) {
                         return TransformingPlanNodeVisitor.transform(theNode, new ConstantOptimization());
                       }

                       @Override
                       public String toString() {
                         return "ConstantOptimize";
                       }
                     })
           // detect joins not made explicit and rewrite
           .addLast("ImplicitJoinDetection",
                     new NoUpdatePlanNodeOptimizer() {
                       public PlanNode optimize(PlanNode theNode, PlanVarInfo theInfo, IndexReader theIndexReader) {
                         return ImplicitJoinDetection.makeImplicitJoinsExplicit(theNode, theInfo);
                       }

                       @Override
                       public String toString() {
                         return "ImplicitJoinDetection";
                       }
                     })
           // apply equivalence variable optimization
           .addLast("EqVarsInFilterOptimizer",
                     new NoUpdatePlanNodeOptimizer() {
                       public PlanNode optimize(PlanNode theNode, PlanVarInfo theInfo, IndexReader theReader) throws DrasatorException {
                         return EqVarsInFilterOptimizer.optimize(theNode, theReader, theInfo);
                       }

                       @Override
                       public String toString() {
                         return "EqVarsInFilterOptimizer";
                       }
                     })
           .addLast("CollapseBindNodes", new NoUpdatePlanNodeOptimizer() {
             @Override
             public PlanNode optimize(PlanNode theNode, PlanVarInfo theInfo, IndexReader theReader) throws DrasatorException {
               return TransformingPlanNodeVisitor.transform(theNode, new CollapseBindNodes());
             }

             @Override
             public String toString() {
               return "CollapseBindNodes";
             }
           })
           .addLast("CountOptimize", new CountOptimizer());

    final PipelineStageBuilder aDecomposedOp = aBuilder.builderForStage(Stage.DecomposedOptimization);

    // handle some of the algebraic optimizations
    aDecomposedOp.addFirst("AlgebraicOptimization",
                                new PlanNodeOptimizer() {
                                  @Override
                                  public boolean updatesVariableUsage() {
                                    return true;
                                  }

                                  @Override
                                  public PlanNode optimize(PlanNode theNode, PlanVarInfo theInfo, IndexReader theIndexReader) {
                                    return ScopeOptimizer.optimize(theNode, theIndexReader);
                                  }

                                  @Override
                                  public String toString() {
                                    return "AlgebraicOptimization";
                                  }
                                })
                 // The pipeline which can locate the join order
                 .addLast("JoinOrderOptimization", new JoinOrderNodeOptimizer());

    final PipelineStageBuilder aPostOp = aBuilder.builderForStage(Stage.PostOptimization);

    // The names given here are the keys that addBefore, addAfter, remove and replace look up;
    // renaming one makes such calls elsewhere throw or do nothing.
    aPostOp.addLast("SetScanAndSortType", new SetOperatorSortType())
           .addLast("PushExistsIntoNonOptionalLoopJoin", new PushExistsIntoNonOptionalLoopJoin())
           .addLast("LoopJoinOptimize", new LoopJoinOptimize())
           .addLast("TransformHashJoinsToMergeJoins", new TransformHashJoinsToMergeJoins())
           .addLast("HashJoinOptimize", new HashJoinOptimize())
           .addLast("MergeJoinOptimize", new MergeJoinOptimize())
           .addLast("FixJoinTypes", new FixJoinType());
           // move filters as close to their variable binding as possible
    aPostOp.addLast("PushFilters", new PushFilters());

    // Runs after all three stages are filled, so anything it positions relative to the entries
    // above can find them.
    OrderByOptimizers.insertInPipeline(aBuilder);

    return aBuilder;
	}

  /**
   * Builds a fresh default pipeline on each call and wraps the optimized node and its matching var
   * info in a new plan.
   */
  public static Plan optimize(final IndexReader theReader, final Plan thePlan) throws DrasatorException {
    final OptimizationResult aResult = OptimizationPipeline._default().build()
            .execute(theReader, thePlan.getNode(), thePlan.getVarInfo());
    return Plan.create(aResult.getNode(), aResult.getInfo());
  }

  public static final class OptimizationPipelineBuilder {
		/**
		 * Every stage gets a builder up front, so builderForStage never returns null and build can
		 * read all three stages.
		 */
		private final EnumMap<Stage, PipelineStageBuilder> mStages = Maps.newEnumMap(Stage.class);

		OptimizationPipelineBuilder() {
			for (Stage aStage : Stage.values()) {
				mStages.put(aStage, new PipelineStageBuilder());
			}
		}

		/**
		 * Return a builder for the requested stage that can be used to
		 * modify that stage.
		 * @param theStage the stage
		 * @return the builder for that stage
		 */
		public PipelineStageBuilder builderForStage(Stage theStage) {
			return mStages.get(theStage);
		}

		/**
		 * Build the pipeline from the optimizers of each stage.
		 * @return the pipeline
		 */
		public OptimizationPipeline build() {
			// Each stage is copied into an immutable list here, so changing the builder afterwards
			// does not affect this pipeline. GetOptimizer is applied lazily each time a stage is
			// iterated.
			return new OptimizationPipeline(Iterables.transform(mStages.get(Stage.PreOptimization).getPipeline(), new GetOptimizer()),
											Iterables.transform(mStages.get(Stage.DecomposedOptimization).getPipeline(), new GetOptimizer()),
											Iterables.transform(mStages.get(Stage.PostOptimization).getPipeline(), new GetOptimizer()));
		}
	}

	/**
	 * Simple extractor
	 */
	private static class GetOptimizer implements Function<Pair<String,PlanNodeOptimizer>,PlanNodeOptimizer> {
		@Override
		public PlanNodeOptimizer apply(final Pair<String, PlanNodeOptimizer> thePair) {
			return thePair.second;
		}
	}

	/**
	 * Builder of stages of a pipeline.
	 */
	public static final class PipelineStageBuilder {

		/**
		 * Invariant: the keys of mNameToOptimizer and the entries of mOptimizerOrder are the same
		 * set of unique names. Both fields are public; editing one without the other makes
		 * getPipeline pair a name with null or drop an optimizer.
		 */
		public Map<String, PlanNodeOptimizer> mNameToOptimizer = Maps.newHashMap();

		public LinkedList<String> mOptimizerOrder = Lists.newLinkedList();

		/**
		 * Return the pipeline represented by the builder
		 * @return the pipeline
		 */
		public Iterable<Pair<String, PlanNodeOptimizer>> getPipeline() {
			final ImmutableList.Builder<Pair<String, PlanNodeOptimizer>> aBuilder = ImmutableList.builder();

			for (String aName : mOptimizerOrder) {
				aBuilder.add(Pair.create(aName, mNameToOptimizer.get(aName)));
			}

			return aBuilder.build();
		}

		/**
		 * Add the provided optimizer with the specific name to the front of the pipeline.
		 * @param theName the name of the optimizer
		 * @param theOptimizer the optimizer
		 * @return the updated builder
		 */
		public PipelineStageBuilder addFirst(final String theName, final PlanNodeOptimizer theOptimizer) {
			// Names must be unique within a stage; a duplicate throws IllegalArgumentException and
			// leaves the builder unchanged.
			Preconditions.checkArgument(!exists(theName), "Optimizer with the specified name already exists and cannot be added.");
			mOptimizerOrder.addFirst(theName);
			mNameToOptimizer.put(theName, theOptimizer);
			return this;
		}

		/**
		 * Add the provided optimizer with the specific name to the end of the pipeline.
		 * @param theName the unique name of the optimizer
		 * @param theOptimizer the optimizer
		 * @return the updated builder
		 */
		public PipelineStageBuilder addLast(final String theName, final PlanNodeOptimizer theOptimizer) {
			Preconditions.checkArgument(!exists(theName), "Optimizer with the specified name already exists and cannot be added.");
			mOptimizerOrder.addLast(theName);
			mNameToOptimizer.put(theName, theOptimizer);
			return this;
		}

		/**
		 * Inserts at the existing entry's index and shifts it right: with [A, B], addBefore("B",
		 * "X", ...) gives [A, X, B]. The new name is checked first, so a duplicate fails even when
		 * the existing name is missing.
		 */
		public PipelineStageBuilder addBefore(final String theExistingName, final String theName, final PlanNodeOptimizer theOptimizer) {
			Preconditions.checkArgument(!exists(theName), "Optimizer with the specified name already exists and cannot be added.");
			final int aIndex = mOptimizerOrder.indexOf(theExistingName);
			if (aIndex == -1) {
				throw new IllegalArgumentException(theExistingName + " does not exist, cannot insert an optimizer before it");
			}
			mOptimizerOrder.add(aIndex, theName);
			mNameToOptimizer.put(theName, theOptimizer);
			return this;
		}

		/**
		 * Inserts one past the existing entry: with [A, B], addAfter("A", "X", ...) gives [A, X,
		 * B], and addAfter("B", ...) appends.
		 */
		public PipelineStageBuilder addAfter(final String theExistingName, final String theName, final PlanNodeOptimizer theOptimizer) {
			Preconditions.checkArgument(!exists(theName), "Optimizer with the specified name already exists and cannot be added.");
			final int aIndex = mOptimizerOrder.indexOf(theExistingName);
			if (aIndex == -1) {
				throw new IllegalArgumentException(theExistingName + " does not exist, cannot insert an optimizer before it");
			}
			mOptimizerOrder.add(aIndex + 1, theName);
			mNameToOptimizer.put(theName, theOptimizer);
			return this;
		}

		private boolean exists(final String theName) {
			return mNameToOptimizer.containsKey(theName);
		}

		/**
		 * An empty stage fails with IllegalStateException; an unknown name in a non-empty stage
		 * fails with IllegalArgumentException.
		 */
		public PipelineStageBuilder remove(final String theName) {
			Preconditions.checkState(!mOptimizerOrder.isEmpty(), "Cannot remove from an empty pipeline");
			Preconditions.checkArgument(exists(theName), "Cannot remove %s from the pipeline, it does not exist", theName);
			mNameToOptimizer.remove(theName);
			mOptimizerOrder.remove(theName);
			return this;
		}

		public PipelineStageBuilder removeFirst() {
			// The empty check replaces LinkedList's NoSuchElementException with
			// IllegalStateException, matching remove and removeLast.
			Preconditions.checkState(!mOptimizerOrder.isEmpty(), "Cannot remove from an empty pipeline");
			final String aNameToRemove = mOptimizerOrder.removeFirst();
      if (aNameToRemove != null) {
              mNameToOptimizer.remove(aNameToRemove);
      }
      return this;
		}

    public PipelineStageBuilder removeLast() {
      Preconditions.checkState(!mOptimizerOrder.isEmpty(), "Cannot remove from an empty pipeline");
      final String aNameToRemove = mOptimizerOrder.removeLast();
      if (aNameToRemove != null) {
              mNameToOptimizer.remove(aNameToRemove);
      }
      return this;
    }

		/**
		 * Replace a existing optimizer with a new one, mostly for testing purposes if you want to inject your own
		 * optimizer in place of an existing one.
		 * Does nothing if the 'theExisting' identifier does not exist in the pipeline.
		 * @param theExistingName the name of the existing optimizer
		 * @param theNewName the name of the new one
		 * @param theOptimizer the new optimizer
		 * @return the updated builder
		 */
		public PipelineStageBuilder replace(final String theExistingName, final String theNewName, final PlanNodeOptimizer theOptimizer) {
			// Unlike the add and remove methods, a missing existing name is not an error. The new
			// optimizer takes the old one's position in the order.
			final int aIndex = mOptimizerOrder.indexOf(theExistingName);
			if (aIndex != -1) {
				mOptimizerOrder.set(aIndex, theNewName);
				mNameToOptimizer.remove(theExistingName);
				mNameToOptimizer.put(theNewName, theOptimizer);
			}
			return this;
		}
	}

	/**
	 * Optimization that will push Exists conditions found in a Filter into the left and right
	 * of a NLJ join, if possible
	 */
	private static class PushExistsIntoNonOptionalLoopJoin extends AbstractPlanNodeOptimizer {

		@Override
		protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theIndexReader, final PlanVarInfo theVarInfo) {
			return new Visitor();
		}

		private final class Visitor extends TransformingPlanNodeVisitor {
			/**
			 * Applies only to a filter directly over an inner loop join whose condition contains
			 * an Exists. Outer joins and other join types fall through to the default transform.
			 */
			@Override
			protected PlanNode transform(final FilterPlanNode theNode) {
				// if this is a NLJ && filter has an Exists expression
				if (theNode.getArg() instanceof JoinPlanNode &&
				    ((JoinPlanNode) theNode.getArg()).getJoinType() == JoinType.Loop &&
				    !((JoinPlanNode) theNode.getArg()).isOuter() &&
				    ValueProviders.find(theNode.getCondition(), ValueProviders.is(Exists.class)).isFound()) {
					final FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
					final JoinPlanNode aJoin = (JoinPlanNode) theNode.getArg();
					final JoinPlanNode.JoinNodeBuilder aJoinBuilder = aJoin.toBuilder();

					// These are the variables the filter condition refers to; the push happens
					// only if each join side has all of them among its vars.
					final Set<Integer> aSet = VarBindingCollectorVisitor.vars(theNode.getCondition());

					// check if both the left and the right contain all the vars
					if (aJoin.getLeft().getAllVars().containsAll(aSet)
					    && aJoin.getRight().getAllVars().containsAll(aSet)) {
							// The same filter builder is reused, and each build takes the arg set
							// just before it. Left and right each get their own copy of the filter
							// over their original subtree, and the filter above the join is
							// dropped.
							aJoinBuilder.left(aBuilder.arg(aJoin.getLeft()).build());
              aJoinBuilder.right(aBuilder.arg(aJoin.getRight()).build());
						return aJoinBuilder.build();
					}

					return super.transform(theNode);
				}
				else {
					return super.transform(theNode);
				}
			}
		}
	}

  /**
   * Merges a chain of directly nested binds into one: Bind[a](Bind[b](Bind[c](X))) becomes Bind[a,
   * b, c](X), with the outer node's bindings first and each inner node's appended in turn.
   */
  private static class CollapseBindNodes extends TransformingPlanNodeVisitor {

    @Override
    protected PlanNode transform(BindPlanNode theNode) {
      if (theNode.getArg() instanceof BindPlanNode) {
        final BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();
        PlanNode aArg = aBuilder.getArg();
        while (aArg instanceof BindPlanNode) {
          final BindPlanNode aBindArg = (BindPlanNode) aArg;
          aBuilder.bindAll(aBindArg.getBindings());
          aArg = aBindArg.getArg();
        }

        // Only the first non-bind node below the chain is transformed further; the nested binds
        // themselves are not visited again.
        aBuilder.arg(transform(aArg, this));
        
        return aBuilder.build();
      }
      else {
        return super.transform(theNode);
      }
    }
  }

  /**
   * Base for optimizers whose output never needs var info rebuilt; execute reads
   * updatesVariableUsage to decide whether to rebuild.
   */
  private static abstract class NoUpdatePlanNodeOptimizer implements PlanNodeOptimizer {
    @Override
    public boolean updatesVariableUsage() {
			return false;
		}
  }
}

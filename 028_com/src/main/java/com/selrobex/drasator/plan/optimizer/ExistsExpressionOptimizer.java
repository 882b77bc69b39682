package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Dynamic EXISTS expression optimizer that applies a reduced set of simplified
 * query plan optimizers to EXISTS expressions whenever a new EXISTS expression
 * is encountered.
 */
final class ExistsExpressionOptimizer extends VisitingPlanNodeOptimizer {
    /**
     * Names of optimizers kept out of the pipeline that initializeBuilder builds for nested EXISTS
     * bodies.
     */
    private static final Set<String> DELAYED_OPTIMIZERS = ImmutableSet.of(new ConstantOptimize().name());

    private final Iterable<PlanNodeOptimizer> mBaseOptimizers;

    /**
     * Initialize a new ExistsExpressionOptimizer with a default set of base optimizers.
     */
    ExistsExpressionOptimizer() {
        // By default, nested bodies get only the optimizers of the PreOptimization stage.
        this(OptimizationPipeline.optimizersForStage(OptimizationPipeline.Stage.PreOptimization));
    }

    /**
     * Initialize a new ExistsExpressionOptimizer with the given set of base optimizer to apply
     * to the node within the EXISTS expression prior to using it for query evaluation.
     *
     * @param theBaseOptimizers The optimizers to apply to the nested node.
     */
    ExistsExpressionOptimizer(Iterable<PlanNodeOptimizer> theBaseOptimizers) {
        mBaseOptimizers = theBaseOptimizers;
    }

    @Override
    public String name() {
        return "exists";
    }

    /**
     * Optimize the nested EXISTS node using the full set of optimizers.
     * @param theBody The nested node in the EXISTS expression.
     * @param theContext The outer cost model context.
     * @return The result of optimizing.
     */
    static OptimizationResult fullOptimize(PlanNode theBody, OptimizationContext theContext) {
        // The pipeline is chosen from the profile of the nested body itself, not the outer query.
        PlanProfile profile = PlanProfileChecker.getPlanProfile(theBody, theContext.getConnection());
        return optimizeExists(theBody, theContext, OptimizationPipeline.forProfile(profile));
    }

    /**
     * Optimize the nested node in the EXISTS expression using the given optimization pipeline.
     * @param theBody The nested node in the EXISTS expression.
     * @param theContext The context from the outer query.
     * @param thePipelineBuilder Pipeline builder to apply to nested expression.
     * @return The result of optimizing.
     */
    private static OptimizationResult optimizeExists(PlanNode theBody, OptimizationContext theContext, OptimizationPipeline.OptimizationPipelineBuilder thePipelineBuilder) {
        // The connection adjusts the builder, so this must come before build() for its changes to
        // reach the pipeline.
        theContext.getConnection().optimize(thePipelineBuilder);
        OptimizationPipeline aPipeline = thePipelineBuilder.build();
        // The nested plan shares the outer query's dataset and variable info, so variable ids in
        // the body match those of the outer query.
        return aPipeline.execute(Plan.create(theBody, theContext.getCachedActiveGraph().getQueryDataset(), theContext.getPlanVarInfo()), theContext);
    }

    /**
     * Initialize the PipelineBuilder that will optimize the nested EXISTS expression. This includes the configured
     * base optimizers as pre-optimizers, excluding the delayed optimizers.
     * @return Initialized pipeline builder.
     */
    private OptimizationPipeline.OptimizationPipelineBuilder initializeBuilder() {

        // make sure to run those optimizers that we were configured to run
        OptimizationPipeline.OptimizationPipelineBuilder builder = OptimizationPipeline.builder();
        OptimizationPipeline.PipelineStageBuilder stageBuilder = builder.builderForStage(OptimizationPipeline.Stage.PreOptimization);
        for (PlanNodeOptimizer optimizer : mBaseOptimizers) {
            stageBuilder.addLast(optimizer);
        }

        // do not allow the ConstantOptimize optimizer here
        return builder.filter(op -> !DELAYED_OPTIMIZERS.contains(op));
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new OptimizingVisitor() {
            /**
             * If any query rewriting is not robust under constant replacement, the nested nodes are not optimized here
             */
            private final boolean mMustRewriteAtRuntime =
                    !theContext.getConnection().getQueryRewritings().stream().allMatch(QueryRewriting::isRobustUnderConstantReplacement);
            // Starts at ALWAYS_REUSE and is combined with the reuse function of every nested body
            // optimized.
            private ReuseDecisionFunction mReuseDecisionFunction = ReuseDecisionFunctions.ALWAYS_REUSE;

            @Override
            protected Expression transformExists(Expression theExpr) {
                // A null expression, or a connection with rewritings that must run at runtime,
                // leaves the expression untouched.
                if (theExpr != null && !mMustRewriteAtRuntime) {
                    return Expressions.apply(theExpr, new ParentAwareExpressionVisitor() {
                        @Override
                        public void visit(Exists theExists) {
                            // Each EXISTS gets its own freshly initialized builder, so nothing
                            // carries over from one nested body to the next.
                            final OptimizationResult aResult = optimizeExists(theExists.getNode(), theContext, initializeBuilder());
                            final Exists aNewExists = Expressions.exists(aResult.getPlanNode());
                            mReuseDecisionFunction = ReuseDecisionFunctions.combine(mReuseDecisionFunction, aResult.getReuseFunction());
                            // The EXISTS is swapped inside its parent, so the enclosing expression
                            // keeps its shape.
                            getParent().replaceArg(theExists, aNewExists);
                        }
                    });
                }

                // Always null, even after a rewrite. Changes are made in place through replaceArg
                // above.
                return null;
            }
        };
    }
}

/*
 * Evaluates, during optimization, scope nodes inside a property path that share no variable with
 * the path's start or end, and replaces them with a values node holding their results. A plan
 * visitor tracks the current path endpoints, plus the evaluate toggle and limit taken from hint
 * nodes. It saves and restores each of these around the subtree it affects. For a scope inside a
 * path, it selects candidates, either the hinted nodes or a cardinality-based choice, and runs
 * them through an executable plan. It substitutes the results only when they fit under the limit.
 * After a substitution, the reuse decision ties the cached plan to the current reader.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AlgebraicCardinalityEstimator;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutablePlanFactory;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates and replaces simple query blocks by simple value queries.
 */
@OptionalOptimizer
public class EvaluatingOptimizer extends VisitingPlanNodeOptimizer {

    /**
     * defines a maximal number of results to substitute in place of block evaluation.
     */
    private static final int MAX_RESULTS = SystemUtil.getPropertyAsInt("com.drasator.optimizer.evaluate.max_results", 100);

    @Override
    public String name() {
        return "evaluator";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    @Override
    public boolean needsUpToDateCosts() {
        return false;
    }

    /**
     * Evaluates path-independent blocks inside property paths and replaces them by values.
     */
    private static class Visitor extends OptimizingVisitor {

        private static final Logger LOGGER = LoggerFactory.getLogger(EvaluatingOptimizer.class);

        private final OptimizationContext mContext;

        /**
         * Null means no evaluate hint is in force; hint nodes override it for their subtree.
         */
        private Toggle mEvaluate = null;

        /**
         * Upper bound on inlined result rows; starts at MAX_RESULTS (system property, default 100)
         * and can be changed by hints.
         */
        private int mEvalLimit = MAX_RESULTS;

        /**
         * Stays ALWAYS_REUSE until some scope is replaced by evaluated values.
         */
        private ReuseDecisionFunction mReuseFunction = ReuseDecisionFunctions.ALWAYS_REUSE;

        /**
         * Variable ids of the enclosing path's start and end; -1 means no path is being visited,
         * which turns scope handling off.
         */
        private int mStartVar = -1;

        private int mEndVar = -1;

        Visitor(OptimizationContext theContext) {
            mContext = theContext;
        }

        @Override
        protected PlanNode transform(HintNode hintNode) {
            // Hint values apply only to the hinted subtree, so the previous toggle and limit are
            // restored in finally, even if the transform throws.
            int oldLimit = mEvalLimit;
            Toggle oldEval = mEvaluate;

            try {
                mEvalLimit = Hints.getHintValue(hintNode, CoreHints.EVALUATE_LIMIT, mEvalLimit);
                mEvaluate = Hints.getHintValue(hintNode, CoreHints.EVALUATE, mEvaluate);

                return super.transform(hintNode);
            }
            finally {
                mEvalLimit = oldLimit;
                mEvaluate = oldEval;
            }
        }

        @Override
        protected PlanNode pathVisit(PathPlanNode pathNode, PathPlanNode.PathPlanNodeBuilder builder) {
            final int oldStartVar = mStartVar;
            final int oldEndVar = mEndVar;
            // Endpoints are set for this path and restored afterwards, so a nested path does not
            // leak its endpoints to the outer scopes.
            mStartVar = pathNode.getPathStart().getVariable();
            mEndVar = pathNode.getPathEnd().getVariable();
            try {
                PlanNode path = TransformingPlanNodeVisitor.transform(pathNode.getPath(), this);
                builder.path(path);
                return path;
            }
            finally {
                mStartVar = oldStartVar;
                mEndVar = oldEndVar;
            }
        }

        @Override
        protected PlanNode transform(final ScopeNode scope) {
            // Scopes outside any path are returned unchanged.
            if (mStartVar < 0) {
                return scope;
            }

            // Children are transformed first, except those whose evaluate hint is ON, which are
            // kept intact so they can be evaluated whole.
            final ScopeNode newScope = PlanNodes.scopeOf(scope.getAllNodes().stream().map(n -> hintValue(n) == Toggle.ON ? n : TransformingPlanNodeVisitor
                .transform(n, this))
                                                    .collect(Collectors.toList()));
            // selectForEvaluation may overwrite mEvalLimit from a hint, so the current value is
            // saved here and restored in finally.
            final int oldLimit = mEvalLimit;

            Set<PlanNode> selected = selectForEvaluation(newScope);

            // Nothing is done when no node qualifies, or when the only selection is already a
            // values node and evaluating it would just yield another one.
            if (selected.isEmpty() || isValues(selected)) {
                return newScope;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Found independent patterns in VIA:\n{}", render(PlanNodes.scopeOf(selected)));
            }

            final ScopeNode toEvaluate = PlanNodes.scopeOf(selected);

            try (CloseableIterator<Solution> results = evaluate(toEvaluate)) {
                // At most mEvalLimit solutions are read; calling hasNext on the underlying
                // iterator afterwards tells whether the limit was exceeded. Example: with limit
                // 100 and 150 results, 100 rows are read, hasNext is true, and the scope is kept.
                Iterator<Solution> first = Iterators.limit(results, mEvalLimit);

                List<ValuesPlanNode.Bindings> rows = Lists.newArrayList();

                final MappingDictionary mappings = mContext.getReader().getMappings();
                first.forEachRemaining(s -> {
                    final PlanNodes.BindingsBuilder row = PlanNodes.bindingsBuilder();
                    s.forEach(varCursor -> {
                        // Value ids are mapped back to values through the reader's dictionary; a
                        // variable without a value stays unbound in that row.
                        final Value val = mappings.getValue(varCursor.valueID);
                        // Never put a null value into a binding.
                        if (val != null) {
                            row.add(varCursor.name, val);
                        }
                    });
                    rows.add(row.build());
                });

                if (results.hasNext()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Tried to statistically evaluate {} but returned more than {} results", render(toEvaluate), MAX_RESULTS);
                    }

                    return newScope;
                }
                else if (rows.isEmpty()) {
                    // A selected block with no results yields no solutions, so the whole scope is
                    // replaced by an empty node.
                    return PlanNodes.empty();
                }
                else {
                    // The values node declares every variable of the evaluated block and replaces
                    // only the selected nodes; the rest of the scope is kept alongside it.
                    final ValuesPlanNode values = PlanNodes.values().setBindings(toEvaluate.getAllVars(), rows).build();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Replacing {} by {} after static evaluation", render(toEvaluate), render(values));
                    }

                    // the substituted values depend on the current reader, so the plan is only reused with the same reader
                    mReuseFunction = (planCacheContext, optimizedPlan) -> (planCacheContext.getOptimizationContext().getReader() == mContext
                        .getReader()) ? ReuseDecision.Reused : ReuseDecision.KeepNotReused;

                    ImmutableSet.Builder<PlanNode> scopeBuilder = ImmutableSet.builder();

                    scopeBuilder.add(values);
                    newScope.getAllNodes().stream().filter(n -> !selected.contains(n)).forEach(scopeBuilder::add);

                    return PlanNodes.scopeOf(scopeBuilder.build());
                }
            }
            catch (Exception e) {
                // Any failure during evaluation is logged, and the scope is kept as it was.
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Unexpected error while statically evaluating {}", render(toEvaluate));
                }

                return newScope;
            }
            finally {
                mEvalLimit = oldLimit;
            }
        }

        private boolean isValues(Set<PlanNode> patterns) {
            // True only for a selection of exactly one values node.
            return patterns.size() == 1 && patterns.stream().anyMatch(p -> p instanceof ValuesPlanNode);
        }

        /**
         * Selects the nodes of the scope that use neither the path start nor the path end variable. Nodes hinted for evaluation
         * take precedence over the cardinality based selection.
         */
        protected Set<PlanNode> selectForEvaluation(final ScopeNode scope) {
            // Stays null until the first node hinted ON is seen. After that, unhinted independent
            // nodes are no longer collected and only the hinted ones are returned. Nodes with any
            // other hint value are skipped.
            Set<PlanNode> hinted = null;
            ImmutableSet.Builder<PlanNode> indepBuilder = ImmutableSet.builder();

            for (PlanNode node : scope.getAllNodes()) {
                if (!isIndependent(node)) {
                    continue;
                }

                Toggle hintVal = hintValue(node);

                if (hintVal == null && hinted == null) {
                    // if there are no eval hints, collect independent nodes
                    // if something is hinted, we only consider hints
                    indepBuilder.add(node);
                }
                else if (hintVal == Toggle.ON) {
                    if (hinted == null) {
                        //initialize the hinted set
                        hinted = Sets.newHashSet();
                        if (node instanceof HintNode) {
                            // The evaluate limit is read only from the first hinted node, and only
                            // if that node is a hint node.
                            mEvalLimit = Hints.getHintValue((HintNode) node, CoreHints.EVALUATE_LIMIT, mEvalLimit);
                        }
                    }

                    hinted.add(node);
                }

            }

            if (hinted != null) {
                // if we found hints, we return hinted instead
                // of running the optimization below
                return hinted;
            }

            // Without hints, the independent nodes go through a cardinality-based selection.
            return optimizeSelection(indepBuilder.build(), scope);
        }

        protected boolean isIndependent(PlanNode node) {
            Set<Integer> allVars = node.getAllVars();
            // A node is independent when it mentions neither path endpoint variable.
            return !allVars.contains(mStartVar) && !allVars.contains(mEndVar);
        }

        protected Set<PlanNode> optimizeSelection(Set<PlanNode> selection, ScopeNode scope) {
            if (selection.isEmpty()) {
                return selection;
            }
            // Costs are computed for every scope node before the estimates below use the same cost
            // context.
            scope.getAllNodes().forEach(mContext.getCosts()::costOf);

            ToLongFunction<Set<PlanNode>> estimator = nodes -> (long) estimate(nodes).value();

            // The selector's bound is twice the evaluation limit, e.g. 200 with the default 100;
            // each cardinality estimate is truncated to a long.
            SubScopeSelector selector = new MinCardinalitySelector(estimator, 2 * mEvalLimit);

            return selector.select(selection);
        }

        private Cardinality estimate(final Collection<PlanNode> nodes) {
            return new AlgebraicCardinalityEstimator().algebraicEstimation(nodes, mContext.getCosts());
        }

        private Toggle hintValue(PlanNode node) {
            // Non-hint nodes, and hint nodes without an evaluate hint, inherit the current toggle.
            return node instanceof HintNode ? Hints.getHintValue((HintNode) node, CoreHints.EVALUATE, mEvaluate) : mEvaluate;
        }

        private String render(PlanNode pattern) {
            return new ExplainRenderer().render(pattern, mContext.getPlanVarInfo());
        }

        private CloseableIterator<Solution> evaluate(ScopeNode scope) {
            // The block is planned against the cached active graph's dataset and executed in a
            // copy of the current execution context; the caller closes the returned iterator.
            Plan plan = Plan.create(PlanNodes.scopeOf(scope), mContext.getCachedActiveGraph().getQueryDataset(), mContext.getPlanVarInfo());
            ExecutionContext execCxt = mContext.getExecutionContext().copyFor(plan);
            ExecutablePlan execPlan = ExecutablePlanFactory.Instance.createOptimized(execCxt);
            return execPlan.executeChild();
        }

        @Override
        protected ReuseDecisionFunction getReuseDecisionFunction() {
            // Remains always-reuse unless a scope was replaced, in which case reuse is limited to
            // the same reader.
            return mReuseFunction;
        }
    }
}

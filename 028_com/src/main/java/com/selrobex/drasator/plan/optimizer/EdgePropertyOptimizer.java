package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node optimization which replaces statement binds over a scan with filters over the patterns in the same scope
 * that share the statement variable, depending on the edge property evaluation strategy.
 */
final class EdgePropertyOptimizer extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "edge.properties";
    }

    @Override
    public OptimizationResult optimize(PlanNode theNode, OptimizationContext theContext) throws DrasatorException {

        final Options options = theContext.getConnection().getConnectionProperties();
        // With edge properties off the node is returned untouched and always reusable.
        if (!options.is(Plans.EDGE_PROPERTIES)) {
            // a shortcut, nothing to do, continue
            return new OptimizationResult(theNode,
                                          theContext.getPlanVarInfo(),
                                          theContext.getCachedActiveGraph(),
                                          ReuseDecisionFunctions.ALWAYS_REUSE);
        }

        return super.optimize(theNode, theContext);
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        // this is to avoid extra transformations in case edge options are turned off to begin with
        final Options options = theContext.getConnection().getConnectionProperties();
        if (!options.is(Plans.EDGE_PROPERTIES)) {
            // Returning the node from defaultTransform stops descent, so nothing is copied.
            return new OptimizingVisitor() {
                @Override
                protected PlanNode defaultTransform(PlanNode theNode) {
                    // don't visit children when this optimization is not active to avoid extra copies
                    return theNode;
                }
            };
        }
        return new Visitor(theContext);
    }

    @Override
    public boolean needsUpToDateCosts() {
        return false;
    }

    private static class Visitor extends OptimizingVisitor {
        private final OptimizationContext mContext;
        /**
         * Null until a hint sets it. Null is neither direct nor inverse, so the rewrite is then
         * decided by cardinality alone.
         */
        private CoreHints.EdgePropertyEval.Strategy mEvalStrategy = null;

        Visitor(OptimizationContext theContext) {
            mContext = theContext;
        }

        private PlanNode optimize(final PlanNode theNode) {
            theNode.accept(this);
            return getNode();
        }

        @Override
        protected PlanNode transform(final HintNode theNode) {
            // save bound strategy value
            final CoreHints.EdgePropertyEval.Strategy strategy = Hints.getHintValue(theNode, CoreHints.EP_EVALUATION, mEvalStrategy);
            // The current strategy was passed as the default, so a nested hint without this key
            // inherits the enclosing one.
            final CoreHints.EdgePropertyEval.Strategy old = mEvalStrategy;
            mEvalStrategy = strategy;
            // Restored in finally so the strategy applies only within this hint's subtree, even if
            // the transform throws.
            try {
                return super.transform(theNode);    // visit and transform all children
            }
            finally {
                // restore old strategy
                mEvalStrategy = old;
            }
        }

        @Override
        protected PlanNode transform(final ScopeNode theNode) {
            // The direct strategy disables rewriting in this scope; children are still visited and
            // may carry hints of their own.
            if (mEvalStrategy == CoreHints.EdgePropertyEval.Strategy.direct) {
                return super.transform(theNode);    // visit and transform all children
            }

            // track what nodes we want to remove
            final List<PlanNode> transformed = Lists.newArrayList();
            final Set<PlanNode> removed = Sets.newHashSet();
            // the optimized form of each original node, so that a removed node is dropped in that form
            final Map<PlanNode, PlanNode> optimized = Maps.newHashMap();
            for (final PlanNode node : theNode.getAllNodes()) {
                // run any optimization on this node
                final PlanNode child = optimize(node);
                optimized.put(node, child);
                if (!(child instanceof BindPlanNode)) {
                    transformed.add(child);
                    continue;
                }

                final BindPlanNode bind = (BindPlanNode) child;
                final int stmtVar = getStatementVar(bind);
                if (stmtVar < 0) {
                    transformed.add(child);
                    continue;
                }

                // See if our binding argument is really a ScanNode, skip otherwise
                final PlanNode embedded = PlanNodes.nodeOrScopeUnwrapped(bind.getArg());
                // The rewrite needs the positions of a plain scan; any other argument keeps the
                // node as is.
                if (!(embedded instanceof ScanNode)) {
                    transformed.add(child);
                    continue;
                }

                // see if any other node in scope has this variable, skip if not
                final Collection<PlanNode> external = getJoinedPattern(stmtVar, Iterables.filter(theNode.getAllNodes(), n -> n != node));
                // Without another pattern sharing the statement variable there is nothing to
                // filter. Otherwise the rewrite happens when the strategy is inverse, or when the
                // scan is estimated to yield more rows than the external pattern as a whole.
                if (external.isEmpty()) {
                    transformed.add(child);
                    continue;
                }

                // estimate cardinalities, check if we can transform
                if (mEvalStrategy == CoreHints.EdgePropertyEval.Strategy.inverse
                    || cardinality(embedded) > cardinality(external)) {
                    // got eligible bind and external pattern sharing statement variable
                    // create a joinable filter replacing bind with external pattern
                    transformed.add(transposeBind(bind, stmtVar, external));

                    // keep track of what we transformed and skip original nodes
                    removed.add(embedded);
                    // Removal is deferred to the rebuild because external nodes met earlier in the
                    // loop are already in transformed; the final filter drops them wherever they
                    // sit, and the transposed bind takes their place.
                    removed.addAll(external);
                    continue;
                }

                transformed.add(child);
            }

            // rebuild scope by removing originals and adding transformations in place of removed
            final Set<PlanNode> removedOptimized = Sets.newHashSet(Iterables.transform(removed, n -> optimized.getOrDefault(n, n)));
            return theNode.toBuilder()
                          .clearNodes()
                          .join(Iterables.filter(transformed, n -> !removedOptimized.contains(n)))
                          .build();
        }

        /**
         * Get set of triple pattern nodes in scope, containing variable
         */
        private Collection<PlanNode> getJoinedPattern(final int theStmtVar, final Iterable<PlanNode> theScope) {
            final SimpleJoinGraph joinGraph = new SimpleJoinGraph(theScope);
            return joinGraph.getNodesForVariable(theStmtVar);
        }

        /**
         * Rewrites the bind so the statement is found from the external patterns. Constant scan
         * positions become equality filters on the statement's components, and variable positions
         * are bound from them. For example, the scan (?s :p ?o) under statement variable ?st gives
         * bind ?s=subject(?st), ?o=object(?st) over the filter predicate(?st) = :p on the external
         * scope.
         */
        private PlanNode transposeBind(final BindPlanNode theBind, final int theStmtIdVar, final Collection<PlanNode> theExternal) {
            final ScanNode embedded = (ScanNode) PlanNodes.nodeOrScopeUnwrapped(theBind.getArg());
            final ScopeNode scope = PlanNodes.scopeOf(theExternal);

            final Variable stmtIdVar = Expressions.variable(theStmtIdVar);
            Expression filter = null;

            final BindPlanNode.BindPlanNodeBuilder newBind = PlanNodes.bind();
            if (embedded.getSubject().isConstant()) {
                filter = Expressions.eq(Expressions.subject(stmtIdVar), embedded.getSubject());
            }
            else {
                newBind.bindTo(embedded.getSubject().getName(), Expressions.subject(stmtIdVar));
            }

            if (embedded.getPredicate().isConstant()) {
                filter = and(filter, Expressions.eq(Expressions.predicate(stmtIdVar), embedded.getPredicate()));
            }
            else {
                newBind.bindTo(embedded.getPredicate().getName(), Expressions.predicate(stmtIdVar));
            }

            if (embedded.getObject().isConstant()) {
                filter = and(filter, Expressions.eq(Expressions.object(stmtIdVar), embedded.getObject()));
            }
            else {
                newBind.bindTo(embedded.getObject().getName(), Expressions.object(stmtIdVar));
            }

            // A null context means the scan has no graph position, so neither a graph filter nor a
            // graph binding is added.
            if (embedded.getContext() != null) {
                if (embedded.getContext().isConstant()) {
                    filter = and(filter, Expressions.eq(Expressions.graph(stmtIdVar), embedded.getContext()));
                }
                else {
                    newBind.bindTo(embedded.getContext().getName(), Expressions.graph(stmtIdVar));
                }
            }

            // With every position a variable there is no equality filter, so isStatement keeps the
            // variable restricted to statement values.
            if (filter == null) {
                // all variables, need to filter on statement type
                filter = Expressions.isStatement(stmtIdVar);
            }

            // No bindings means every position was constant, so the filter stands alone.
            if (newBind.getBindings().isEmpty()) {
                return PlanNodes.filter(filter, scope);
            }
            return newBind.arg(PlanNodes.filter(filter, scope)).build();
        }

        /**
         * Lets the first conjunct stand alone while the filter is still null.
         */
        private Expression and(Expression theExpr, final Compare theEq) {
            return theExpr == null ? theEq : Expressions.and(theExpr, theEq);
        }

        private double cardinality(final PlanNode theNode) {
            if (!theNode.getCardinality().isKnown()) {
                // costOf is called only so the node's cardinality is estimated before it is read;
                // its result is ignored.
                mContext.getCosts().costOf(theNode);
            }
            return theNode.getCardinality().value();
        }

        private double cardinality(final Collection<PlanNode> thePattern) {
            // Every pattern node is costed first, then the statistics estimate the joint
            // cardinality of the whole pattern.
            thePattern.forEach(mContext.getCosts()::costOf);
            return mContext.getReader().getStatistics().getCardinality(thePattern, mContext.getReader()).value();
        }

        /**
         * Key of the first binding whose value is a GetStatement, in map iteration order, or -1 if
         * there is none.
         */
        private int getStatementVar(final BindPlanNode theBind) {
            return theBind.getBindings()
                          .entrySet()
                          .stream()
                          .filter((e) -> e.getValue() instanceof GetStatement)
                          .mapToInt(Map.Entry::getKey)
                          .findFirst()
                          .orElse(-1);
        }
    }
}

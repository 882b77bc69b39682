package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

/**
 * <p>Finds the cheapest pattern providing starting nodes for a property path with unbound ends
 * and inlines the pattern into the property path.</p>
 *
 * <p>The path is evaluated reversed (i.e. starting from the object) when the selected pattern does not bind the path start.
 * If no suitable pattern is present in the plan the optimizer does nothing.</p>
 *
 * <p>The start pattern is either wrapped in a distinct projection and kept joined with the plan,
 * or all nodes of the start pattern are removed from the plan.</p>
 */
@SuppressWarnings("Guava")
@OptionalOptimizer
public class PropertyPathStartNodeOptimizer extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "property.paths.start";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    /**
     * Visitor optimizing each scope node
     */
    private static final class Visitor extends MultiplicityAwareOptimizer {
        private final OptimizationContext mContext;

        /**
         * Reported through updatedVars(). It is set once start-pattern nodes leave a join and is
         * never reset, so it stays true for the rest of this visit.
         */
        private boolean mShouldUpdateVarInfo = false;

        private final PlanNode mRoot;

        Visitor(final OptimizationContext theContext) {
            this.mContext = theContext;
            // The root of the whole plan is kept so that mustBeJoined checks variable use across
            // the entire plan, not only the current scope.
            this.mRoot = theContext.getExecutionContext().getPlan().getNode();
        }

        @Override
        protected boolean updatedVars() {
            return mShouldUpdateVarInfo;
        }

        /**
         * Check if we should attempt the optimization at all.
         *
         * @param theScope the node to optimize
         */
        private boolean hasRelevantPropertyPath(final ScopeNode theScope) {
            // The result is true as soon as any property path among the joined children is
            // eligible.
            for (final PlanNode aChild : theScope.getJoined()) {
                if (aChild instanceof PropertyPathPlanNode) {
                    final PropertyPathPlanNode aPPNode = (PropertyPathPlanNode) aChild;
                    // A fixed path, or one already given start nodes, has been inlined before and
                    // is skipped.
                    if (!aPPNode.getEvaluationInfo().isFixed() &&
                           aPPNode.getEvaluationInfo().getPathStartNodes() == null &&
                           aPPNode.getPathStart().isVariable() &&
                           aPPNode.getPathEnd().isVariable()) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected PlanNode transform(final ScopeNode theScope) {
            final PlanNode aResult = super.transform(theScope);
            if (aResult instanceof ScopeNode && hasRelevantPropertyPath((ScopeNode) aResult)) {
                final Set<PlanNode> aToRemove = Sets.newHashSet();
                final Set<PlanNode> aToAdd = Sets.newHashSet();
                final ScopeNode aScope = (ScopeNode) aResult;
                for (final PlanNode aChild : aScope.getJoined()) {
                    final Costs costs = mContext.getCosts();

                    // cost the child before any inlining
                    costs.costOf(aChild);
                    if (aChild instanceof PropertyPathPlanNode) {
                        final PropertyPathPlanNode aPPNode = (PropertyPathPlanNode) aChild;
                        // The isFixed check, together with fixed(true) set in tryInline, means
                        // each path is inlined at most once.
                        if (!aPPNode.getPathStart().isConstant() && !aPPNode.getPathEnd().isConstant() && !aPPNode.getEvaluationInfo().isFixed()) {
                            // if we can apply optimization - apply it
                            final InlineResult aResult1 = tryInline(aPPNode, aScope);
                            final PropertyPathPlanNode aOptimised = aResult1.mPropertyPath;
                            // tryInline hands back the same instance when no start pattern was
                            // selected.
                            if (aOptimised == aChild) {
                                continue;
                            }

                            final PlanNode startPattern = aOptimised.getEvaluationInfo().getPathStartNodes();

                            aToAdd.add(aOptimised);
                            aToRemove.add(aChild);
                            // When the join is not preserved, the pattern's nodes are evaluated
                            // only inside the path, so they leave the scope.
                            if (!aResult1.mPreserveJoin) {
                                aToRemove.addAll(PlanNodes.scopeOrNodeWrapped(startPattern).getAllNodes());
                            }
                        }
                    }
                }
                if (aToAdd.isEmpty()) {
                    return aScope;
                }

                // if we remove something from join, we have to update var info
                mShouldUpdateVarInfo |= aToRemove.size() > 1;

                final ScopeNode.ScopeNodeBuilder aBuilder = aScope.toBuilder();
                aToRemove.forEach(aBuilder::removeJoin);
                aToAdd.forEach(aBuilder::join);

                return aBuilder.build();
            }

            return aResult;
        }

        private InlineResult tryInline(final PropertyPathPlanNode thePPNode, final ScopeNode theScope) {
            final QueryTerm aStart = PlanNodes.getPathStart(thePPNode);
            final QueryTerm aEnd = PlanNodes.getPathEnd(thePPNode);
            final QueryTerm aContext = thePPNode.getContext();

            final Costs costs = mContext.getCosts();
            final CancelCheck cancel = mContext.getExecutionContext().getMonitor();
            final IndexReader reader = mContext.getReader();

            final long maxCardinality;
            // A path with a minimum length of zero can start at any node, so the bound comes from
            // the IndexOrder.S index size rather than the path's own cardinality.
            if (thePPNode.getMinLength() > 0) {
                maxCardinality = (long) thePPNode.getPath().getCardinality().value();
            }
            else {
                maxCardinality = reader.getStatistics()
                        .getIndexSizeStatistics()
                        .getIndexSize(reader, IndexOrder.S);
            }

            // This is passed to the selector as its cardinality bound.
            final long threshold = maxCardinality;
            final int MAX_SIZE = 3;
            boolean preserveJoin = false;

            final List<? extends PlanNode> searchSpace = getNodes(theScope, thePPNode);
            final ToLongFunction<Set<PlanNode>> cardinalityEstimator =
                    (pattern -> (long) OptimizerUtil.estimateCardinality(pattern, costs).value());

            Set<PlanNode> startPattern = new PatternSelector(pattern -> {
                if (mustBeJoined(pattern, aStart, aEnd, aContext)) {
                    // Scoring one above the bound keeps the first pass from choosing a pattern
                    // that must stay joined.
                    return maxCardinality + 1L;
                }
                return cardinalityEstimator.applyAsLong(pattern);
            }, thePPNode, MAX_SIZE, threshold).select(searchSpace, cancel);

            // no pattern found that can be removed from the join,
            // try again allowing patterns that must stay joined

            PlanNode pathStarts;
            // The second pass scores every pattern by its estimate alone. If it also finds
            // nothing, the path is returned unchanged.
            if (startPattern.isEmpty()) {
                final PatternSelector selector = new PatternSelector(cardinalityEstimator, thePPNode, MAX_SIZE, threshold);
                startPattern = selector.select(searchSpace, cancel);
                if (startPattern.isEmpty()) {
                    return new InlineResult(thePPNode, true);
                }
                pathStarts = asNode(startPattern);
                // The pattern stays joined, so a distinct projection feeds the path one row per
                // start value instead of one per pattern row.
                if (mustBeJoined(startPattern, aStart, aEnd, aContext)) {
                    pathStarts =
                            distinct(pathStarts,
                                    pathStarts.getAllVars().contains(aStart.getName()) ? aStart.getName() : aEnd.getName(),
                                    aContext);
                    preserveJoin = true;
                }
            }
            else {
                pathStarts = asNode(startPattern);
                // The first pass scored such patterns above the bound, so they cannot be selected
                // here.
                assert !mustBeJoined(startPattern, aStart, aEnd, aContext);
            }


            return new InlineResult(thePPNode.toBuilder()
                       .evaluationInfo(thePPNode.getEvaluationInfo().toBuilder()
                       .startPattern(pathStarts)
                       .reversed(thePPNode.getEvaluationInfo().isReversed() ==
                                       pathStarts.getAssuredVars().contains(aStart.getName()))
                       .fixed(true)
                       .build())
                       .build(),
                       preserveJoin);
        }

        /**
         * NB: Property Path can both set and check the value of variables.
         * The {@code pathStarts} must stay joined if any of its other variables is projected or used elsewhere in the plan.
         */
        private boolean mustBeJoined(final Set<PlanNode> pathStarts, final QueryTerm aStart, final QueryTerm aEnd, final QueryTerm aContext) {
            final Set<Integer> varsToCheck = otherVariables(pathStarts, aStart, aEnd, aContext);
            return varsToCheck.stream().anyMatch(mContext.getPlanVarInfo()::isInProjection) || PlanUtil.areUsedElsewhere(varsToCheck, mRoot, pathStarts);
        }

        private Set<Integer> otherVariables(final Set<PlanNode> pathStarts, final QueryTerm aStart, final QueryTerm aEnd, final QueryTerm aContext) {
            final Set<Integer> startPatternVars = Sets.newHashSet();
            final Set<Integer> otherVars = Sets.newHashSet();
            boolean startBound = false;
            for (final PlanNode node : pathStarts) {
                for (final int i : node.getAllVars()) {
                    startBound |= i == aStart.getName();
                    startPatternVars.add(i);
                    otherVars.add(i);
                }
            }
            // The path variable that the pattern binds, and a variable graph context, are shared
            // with the path itself and so are not counted.
            otherVars.remove(startBound ? aStart.getName() : aEnd.getName());
            if (Expressions.isVariable(aContext)) {
                otherVars.remove(aContext.getName());
            }
            // A pattern mentioning neither the path start nor the path end cannot provide start
            // nodes and raises IllegalArgumentException. For example, pattern {?s :p ?o} with a
            // path from ?s gives the other variables {?o}.
            Preconditions.checkArgument(startBound || startPatternVars.contains(aEnd.getName()),
                    "Incorrect property path optimization, please report the query and the plan to support");
            return otherVars;
        }

        /**
         * Get all nodes from the scope node excluding other property path patterns without a constant end.
         */
        private List<? extends PlanNode> getNodes(final ScopeNode scopeNode, final PropertyPathPlanNode aPPNode) {
            // Each candidate passes through costOfAll, so it is costed before its cardinality is
            // estimated.
            return ImmutableList.copyOf(Iterables.transform(Iterables.filter(scopeNode.getAllNodes(), s ->
                            s == aPPNode ||
                            s.getType() != PlanNodeType.PropertyPath ||
                            ((PropertyPathPlanNode) s).getPathStart().isConstant() ||
                            ((PropertyPathPlanNode) s).getPathEnd().isConstant()),
                    mContext.getCosts()::costOfAll));
        }

        /**
         * Returns distinct subpattern
         */
        private PlanNode distinct(PlanNode startPattern, int start, QueryTerm aContext) {
            // A variable context is projected as well, so the graph binding reaches the path.
            return PlanNodes.distinct(PlanNodes.projection(aContext instanceof Variable ? Projection.of(start, aContext.getName()) : Projection.of(start), startPattern));
        }

        private static PlanNode asNode(final Set<PlanNode> pattern) {
            // A single node is used as is; several nodes are wrapped in a new scope.
            return pattern.size() == 1 ? pattern.iterator().next() : PlanNodes.scopeOf(pattern);
        }

    }

    /**
     * Encapsulates result of the optimization step
     */
    private static final class InlineResult {

        /**
         * Property path optimized with the pattern inlined
         */
        final PropertyPathPlanNode mPropertyPath;

        /**
         * Indicates that the selected sub-pattern stays joined with the plan, so its nodes are not removed.
         */
        final boolean mPreserveJoin;

        /**
         * shouldProject is stored as mPreserveJoin. It is also true when nothing was inlined,
         * where the caller skips the result.
         */
        InlineResult(final PropertyPathPlanNode theProp, final boolean shouldProject) {
            mPropertyPath = theProp;
            mPreserveJoin = shouldProject;
        }
    }

    /**
     * Minimal cardinality min subset selector whose initial candidates are the nodes joined with the property path.
     */
    private static final class PatternSelector extends MinCardinalityMinSubsetSelector {

        PatternSelector(final ToLongFunction<Set<PlanNode>> cardinalityEstimator,
                               final PropertyPathPlanNode start,
                               final int size,
                               final long cardinality) {
            super(cardinalityEstimator, start, size, cardinality);
        }

        /**
         * Override the initial generation to consider properties of the property path node
         */
        @Override
        void initial(final Iterable<? extends PlanNode> scope, final SimpleJoinGraph scopeGraph, final Consumer<Set<PlanNode>> visitor) {
            // mCenter is the property path node given to the constructor.
            final PropertyPathPlanNode center = (PropertyPathPlanNode) mCenter;
            // with a variable context, only nodes binding the path start or end are candidates
            final int start = center.getPathStart().getName();
            final int end = center.getPathEnd().getName();
            scopeGraph.getJoinedNodes(center)
                      .forEach(
                              e -> {
                                  // Without a variable context, every node joined with the path
                                  // becomes a single-node seed.
                                  if (!Expressions.isVariable(center.getContext()) || e.getAssuredVars().contains(start) || e.getAssuredVars().contains(end)) {
                                      visitor.accept(ImmutableSet.of(e));
                                  }
                              }
                      );
        }
    }
}

/*
 * Chooses a join order by splitting the scope into groups of nodes that are linked through joins
 * not flagged as expensive, ordering each group with the base optimizer and then ordering the
 * group results with it again. decompose first marks expensive edges of the join graph with
 * isProblematic. It then grows each group by a breadth-first walk that admits a node only through
 * a cheap edge, and finally checks the groups with containsSelectivePattern. When the scope is
 * small, the hint turns decomposition off, or only one group results, the base optimizer gets the
 * original scope unchanged.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.common.graph.Edge;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An optimizer which decomposes the query into disjoint subqueries whose
 * join orders are chosen independently.
 * <p/>
 * The query is broken in the following way:
 * <ol>
 * <li>Joins between two scans whose estimated result is much larger than the larger, non-selective operand are considered expensive.</li>
 * <li>Nodes are grouped into connected subqueries which contain no expensive join.</li>
 * <li>Unless the aggressive strategy is used, the decomposition is only applied if every subquery
 * is a single node or contains a selective pattern.</li>
 * <li>Join order in each subquery is chosen based on the base implementation,
 * which then also orders the joins between the subqueries.</li>
 * </ol>
 */
public class DecomposingJoinOrderOptimizer implements JoinOrderOptimizer {

    /**
     * Joins are qualified as expensive only if the larger operand cardinality is greater than this constant.
     */
    private static final long JOIN_CARDINALITY_THRESHOLD = 999999;

    /**
     * Patterns with an accurately known cardinality not greater than this constant are considered selective.
     */
    private static final long SELECTIVE_PATTERN_THRESHOLD = 10000;

    private static final Logger LOGGER = LoggerFactory.getLogger(DecomposingJoinOrderOptimizer.class);

    /**
     * The optimizer applied to each group and then to the list of optimized groups; all actual
     * join ordering is delegated to it.
     */
    private final JoinOrderOptimizer mBaseOptimizer;

    /**
     * The cardinality that the larger operand of a scan-scan join must exceed before isProblematic
     * can flag the join.
     */
    private final long mNonSelectivePatternThreshold;

    /**
     * Inclusive upper bound on a reliably known cardinality for a node to count as selective in
     * containsSelectivePattern.
     */
    private final long mSelectivePatternThreshold;

    public DecomposingJoinOrderOptimizer(JoinOrderOptimizer base) {
        this(base, JOIN_CARDINALITY_THRESHOLD, SELECTIVE_PATTERN_THRESHOLD);
    }

    @VisibleForTesting
    public DecomposingJoinOrderOptimizer(JoinOrderOptimizer base, long nonSelectivePatternThreshold, long selectivePatternThreshold) {
        mBaseOptimizer = base;
        mNonSelectivePatternThreshold = nonSelectivePatternThreshold;
        mSelectivePatternThreshold = selectivePatternThreshold;
    }

    @Override
    public PlanNode optimize(List<PlanNode> scope, JoinChoiceStrategy joinChoices, OptimizationContext cxt) {

        CoreHints.QueryDecomposition.Strategy strategy = Hints.getHintValue(cxt.getHints(), CoreHints.QUERY_JOIN_DECOMPOSITION, CoreHints.QueryDecomposition.Strategy.DEFAULT);
        if (scope.size() < 3 || strategy == CoreHints.QueryDecomposition.Strategy.OFF) {
            return mBaseOptimizer.optimize(scope, joinChoices, cxt);
        }

        List<? extends Collection<PlanNode>> cut = decompose(scope, cxt, strategy);
        // A single group means either that no split was found or that the split was rejected, so
        // the base optimizer gets the original list rather than the copy held in cut.
        if (cut.size() == 1) {
            return mBaseOptimizer.optimize(scope, joinChoices, cxt);
        }
        // The guard keeps every group from being rendered to SPARQL unless debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Decomposed the query pattern into the following ones:\n{}",
                         Joiner.on('\n').join(cut.stream()
                                               .map(PlanNodes::scopeOf)
                                               .map(s -> SPARQLRenderer.renderSelect(s, cxt.getPlanVarInfo(), false))
                                               .collect(Collectors.toSet())));
        }
        // Each group becomes one optimized plan node, and the groups keep the order produced by
        // decompose.
        List<PlanNode> optimized = Lists.newArrayList();
        cut.stream()
            .map(subscope -> mBaseOptimizer.optimize(listOf(subscope), joinChoices, cxt))
            .forEach(optimized::add);

        // This second pass treats each optimized group as a single operand, so the joins between
        // groups, including the expensive ones, are ordered here.
        return mBaseOptimizer.optimize(optimized, joinChoices, cxt);
    }

    /**
     * Groups built by decompose are immutable lists and are passed as they are; any other
     * collection is copied into a list.
     */
    private List<PlanNode> listOf(Collection<PlanNode> subscope) {
        return (subscope instanceof List) ? ((List<PlanNode>) subscope) : ImmutableList.copyOf(subscope);
    }

    /**
     * See the description of {@link DecomposingJoinOrderOptimizer} for details of the algorithm.
     */
    List<? extends Collection<PlanNode>> decompose(List<PlanNode> scope, OptimizationContext cxt, CoreHints.QueryDecomposition.Strategy strategy) {
        SimpleJoinGraph jGraph = new SimpleJoinGraph(scope);

        // Collect the expensive joins, compared by identity
        Set<Edge<PlanNode, ?>> expJoins = Sets.newIdentityHashSet();
        // Each edge is reached from both of its endpoints, so the contains check limits
        // isProblematic, which estimates a join cardinality, to one call per edge.
        jGraph.getGraph().getVertices()
                          .stream()
                          .flatMap(op -> Streams.stream(jGraph.getGraph().getIncidentEdges(op)))
                          .forEach(join -> {
                              if (!expJoins.contains(join)
                                    && isProblematic(join.getStart(), join.getEnd(), cxt)) {
                                  expJoins.add(join);
                              }
                          });

        Deque<PlanNode> todo = Queues.newArrayDeque();
        Set<PlanNode> visited = Sets.newIdentityHashSet();  // the node was added to the todo list

        Set<PlanNode> remaining = Sets.newIdentityHashSet(); // still to be processed
        List<List<PlanNode>> decomposition = Lists.newArrayList();
        Set<PlanNode> subset = Sets.newIdentityHashSet();

        remaining.addAll(scope);
        // The walk starts from an arbitrary remaining node, which is always admitted because the
        // subset is still empty.
        todo.add(remaining.iterator().next());

        while (true) {
            PlanNode next = todo.poll();
            // An empty queue ends the walk: the subset becomes a group and its nodes leave
            // remaining, and visited is cleared so that nodes refused during this walk can be
            // reached again by the next one.
            if (next == null) {
                assert new SimpleJoinGraph(subset).isConnected();
                decomposition.add(ImmutableList.copyOf(subset));
                remaining.removeAll(subset);
                subset.clear();
                visited.clear();
                if (remaining.isEmpty()) {
                    assert decomposition.stream().reduce(0, (size, l) -> size+l.size(), Integer::sum) == scope.size();
                    assert decomposition.stream().reduce(Sets.newIdentityHashSet(), (s, l) -> { s.addAll(l); return s; }, (s1, s2) -> Sets.newHashSet(Sets.union(s1, s2))).equals(ImmutableSet.copyOf(scope));
                    SelectivityStatistics statistics = cxt.getReader().getStatistics();
                    // The split is kept when the strategy is AGGRESSIVE, when no expensive join
                    // was found, or when every group is a single node or holds a node with a
                    // selective pattern. Otherwise the whole scope is returned as one group, which
                    // optimize treats as no decomposition.
                    if ((strategy == CoreHints.QueryDecomposition.Strategy.AGGRESSIVE
                          || expJoins.isEmpty()
                          || decomposition.stream().allMatch(subquery -> subquery.size() == 1 || subquery.stream().anyMatch(node -> containsSelectivePattern(node, statistics))))) {

                        return decomposition;
                    }
                    return Collections.singletonList(scope);
                }
                // The next walk starts from any node not yet grouped, which includes nodes that
                // the previous walk reached but refused.
                todo.add(remaining.iterator().next());
            }
            else {
                // A node is admitted only if it shares an edge with the subset and none of its
                // edges into the subset is expensive. A refused node stays in remaining, but its
                // neighbours are still queued, so the walk continues past it.
                if (isSafelyJoined(subset, next, jGraph, expJoins)) {
                    // we can add to the currently processing subquery
                    subset.add(next);
                }

                for (PlanNode joined : jGraph.getJoinedNodes(next)) {
                    // Only nodes that are not yet grouped are queued, and visited.add returns
                    // false for a node already queued in this walk.
                    if (remaining.contains(joined) && visited.add(joined)) {
                        todo.add(joined);
                    }
                }
            }
        }
    }

    /**
     * Reports whether the plan under root contains a pattern whose cardinality is reliably known
     * and at most mSelectivePatternThreshold. The visitor sets the shared flag, and the overrides
     * below decide which subtrees are allowed to set it.
     */
    private boolean containsSelectivePattern(PlanNode root, SelectivityStatistics statistics) {
        MutableBoolean result = new MutableBoolean(false);
        root.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode theNode) {
                // A node qualifies when its cardinality is known, at least PROBABLY_ACCURATE, and
                // not above the threshold; with the default threshold, an accurate 10000 qualifies
                // and 10001 does not.
                if (theNode.getCardinality().isKnown()
                     && theNode.getCardinality().accuracy().isAtLeastAsAccurateAs(Accuracy.PROBABLY_ACCURATE)
                     && theNode.getCardinality().value() <= mSelectivePatternThreshold) {
                    result.setValue(true);
                }
            }

            @Override
            public void visit(ScanNode theNode) {
                // Scans are skipped once a selective pattern has been found. A scan that passes
                // the cardinality test is withdrawn again if its predicate suggests that joins on
                // it may grow large.
                if (result.isFalse()) {
                    defaultVisit(theNode);
                    if (result.isTrue() && joinsPotentiallyNonSelective(theNode, statistics)) {
                        result.setValue(false); // The scan doesn't meet the selectivity conditions after all
                    }
                }
            }

            @Override
            public void visit(PropertyPathPlanNode theNode) {
                if (result.isFalse()
                    && (theNode.getPathStart().isConstant()
                         || theNode.getPathEnd().isConstant())) { // only constrained path expression scans are selective
                    defaultVisit(theNode);
                }
            }

            private boolean joinsPotentiallyNonSelective(ScanNode scan, SelectivityStatistics statistics) {
                // A variable predicate always counts as potentially non-selective.
                if (scan.getPredicate().isVariable()) {
                    return true;
                }
                // When both ends are variables, a left or right chain count above ten times the
                // scan cardinality marks the scan; for example, cardinality 500 with 6000 left
                // chains gives 6000 > 5000, so the result is true. A scan with a constant subject
                // or object is never marked.
                if (!scan.getSubject().isConstant() && !scan.getObject().isConstant()) {
                    double cardinality = scan.getCardinality().value();
                    long property = scan.getPredicate().getIndex();
                    PropertyStatistics ps = statistics.getPropertyStatistics();
                    return ps.getLeftChainsCount(property) > 10.0 * cardinality
                            || ps.getRightChainsCount(property) > 10.0 * cardinality;
                }
                return false;
            }

            @Override
            public void visit(MinusPlanNode theNode) {
                // Only the left operand of MINUS is searched, because the right side only removes
                // solutions.
                theNode.getLeft().accept(this);
            }

            @Override
            public void visitJoin(JoinPlanNode theNode) {
                // For an OPTIONAL join only the required left side is searched, because the
                // optional side does not restrict which rows are kept.
                if (theNode.isOuter()) {
                    theNode.getLeft().accept(this);
                }
                else {
                    theNode.getLeft().accept(this);
                    theNode.getRight().accept(this);
                }
            }

            @Override
            public void visit(UnionPlanNode theNode) {
                // Both union branches must be selective: after a selective left branch the flag is
                // reset, so the result is true only if the right branch sets it again.
                if (result.isFalse()) {
                    theNode.getLeft().accept(this);
                    if (result.isTrue()) {
                        result.setValue(false);
                        theNode.getRight().accept(this);
                    }
                }
            }
        });
        return result.isTrue();
    }

    /**
     * Returns true for the first node of a group; otherwise the node must share at least one edge
     * with the subset, and none of its edges into the subset may be expensive.
     */
    private boolean isSafelyJoined(Set<PlanNode> subset, PlanNode node, SimpleJoinGraph jGraph, Set<Edge<PlanNode, ?>> expensiveJoins) {
        if (subset.isEmpty()) {
            return true; // the first node added to the subset
        }
        boolean found = false;
        for (Edge<PlanNode, Integer> join : jGraph.getGraph().getIncidentEdges(node)) {
            boolean inSubset = subset.contains(join.getOtherEnd(node));
            if (inSubset && expensiveJoins.contains(join)) {
                return false;
            }
            found |= inSubset;
        }
        return found;
    }

    /**
     * Join is expensive if both arguments are scans, the larger argument cardinality exceeds the
     * non-selective threshold and the estimated join cardinality is more than ten times that cardinality.
     */
    private boolean isProblematic(PlanNode left, PlanNode right, OptimizationContext cxt) {
        // Only scan-scan pairs are checked. Example: scans of 2,000,000 and 300,000 rows give a
        // maximum of 2,000,000, which is above the default 999999; an estimated join of 25,000,000
        // exceeds 20,000,000, so the join is expensive.
        if (left.getType() == PlanNodeType.Scan && right.getType() == PlanNodeType.Scan) {
            double maxCardinality = Math.max(left.getCardinality().value(), right.getCardinality().value());
            if (maxCardinality > mNonSelectivePatternThreshold) {
                if (estimateCardinality(left, right, cxt.getCosts()) > 10 * maxCardinality) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Expensive join detected:\n{}",
                                     SPARQLRenderer.renderSelect(PlanNodes.scopeOf(left, right), cxt.getPlanVarInfo(), false));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a temporary join of the two nodes; the result of costOf is discarded, and the
     * cardinality is read from the join node after that call.
     */
    private double estimateCardinality(PlanNode left, PlanNode right, Costs costs) {
        JoinPlanNode join = PlanNodes.join(left, right);
        costs.costOf(join);
        return join.getCardinality().value();
    }
}

/*
 * Searches downward from the whole scope. The only initial candidate is the full scope, and each
 * successor drops exactly one node, so candidates shrink by one per step. Subsets whose join graph
 * is disconnected are ignored, and stop reports true once a candidate has fewer nodes than the
 * current best.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

/**
 * Selects a maximal subset of join nodes for a minimal cardinality.
 */
final class MinCardinalityMaxSubsetSelector extends BaseMinCardinalitySelector {

    MinCardinalityMaxSubsetSelector(ToLongFunction<Set<PlanNode>> estimator, long threshold) {
        super(estimator, threshold, true);
    }

    @Override
    void successors(Set<PlanNode> candidate, SimpleJoinGraph scopeGraph, Consumer<Set<PlanNode>> consumer) {
        // Sets.difference returns a view, so each result is copied into an ImmutableSet. For
        // {a,b,c} this emits {b,c}, {a,c} and {a,b}; an empty candidate emits nothing.
        candidate.stream().map(n -> ImmutableSet.copyOf(Sets.difference(candidate, Collections.singleton(n)))).forEach(consumer);
    }

    @Override
    void initial(Iterable<? extends PlanNode> scope, SimpleJoinGraph scopeGraph, Consumer<Set<PlanNode>> consumer) {
        // An ImmutableSet scope is passed on without a copy; any other iterable is copied.
        consumer.accept(scope instanceof ImmutableSet<?> ? (ImmutableSet<PlanNode>) scope : ImmutableSet.copyOf(scope));
    }

    @Override
    boolean stop(Set<PlanNode> candidate, Set<PlanNode> currBest) {
        return candidate.size() < currBest.size();
    }

    @Override
    boolean ignore(Set<PlanNode> scope) {
        return !new SimpleJoinGraph(scope).isConnected();
    }
}

/*
 * Searches outward from a center node. Each node joined to the center starts as a one-node
 * candidate. Successors grow a candidate by one join-graph neighbour of any member, never adding
 * the center or a node already present. No subset is ignored.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

/**
 * Selects a minimal subset of join nodes for a minimal cardinality.
 */
public class MinCardinalityMinSubsetSelector extends BaseMinCardinalitySelector {
	protected final PlanNode mCenter;
	private final int mMaxSize;

	/**
	 * Same as the full constructor with stopEarly set to false.
	 */
	public MinCardinalityMinSubsetSelector(ToLongFunction<Set<PlanNode>> estimator, PlanNode center, int sizeThreshold, long cardinalityThreshold) {
		this(estimator, center, sizeThreshold, cardinalityThreshold, false);
	}

	public MinCardinalityMinSubsetSelector(ToLongFunction<Set<PlanNode>> estimator, PlanNode center, int sizeThreshold, long cardinalityThreshold, boolean stopEarly) {
		super(estimator, cardinalityThreshold, stopEarly);
		mCenter = center;
		mMaxSize = sizeThreshold;
	}

	@Override
	void successors(Set<PlanNode> candidate, SimpleJoinGraph scopeGraph, Consumer<Set<PlanNode>> consumer) {
		// Candidates of mMaxSize nodes or more get no successors, so with a sizeThreshold of 3 a
		// three-node set is never extended.
		if (candidate.size() >= mMaxSize) return;
		for (PlanNode node: candidate) {
			for (PlanNode joined: scopeGraph.getJoinedNodes(node)) {
				// The center is compared by identity. The same set can be emitted more than once:
				// if a and b are both joined to c, {a,b} yields {a,b,c} twice.
				if (joined != mCenter && !candidate.contains(joined)) {
					consumer.accept(ImmutableSet.<PlanNode>builder()
					.addAll(candidate).add(joined).build());
				}
			}
		}
    }

	@Override
	void initial(Iterable<? extends PlanNode> scope, SimpleJoinGraph scopeGraph, Consumer<Set<PlanNode>> consumer) {
        scopeGraph.getJoinedNodes(mCenter).forEach(joined -> consumer.accept(ImmutableSet.of(joined)));
    }

	@Override
	boolean stop(Set<PlanNode> candidate, Set<PlanNode> currBest) {
        // Candidates come from initial and successors, so they hold at most mMaxSize nodes and
        // this check does not fire for them.
        return candidate.size() > mMaxSize;
    }

	@Override
	boolean ignore(Set<PlanNode> scope) {
		return false;
	}
}

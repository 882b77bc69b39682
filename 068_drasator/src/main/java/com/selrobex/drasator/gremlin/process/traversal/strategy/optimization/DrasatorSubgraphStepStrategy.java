package com.selrobex.drasator.gremlin.process.traversal.strategy.optimization;

import com.selrobex.drasator.gremlin.structure.DrasatorGraph;

import java.util.function.Supplier;

import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalSideEffects;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.step.sideEffect.SubgraphStep;
import org.apache.tinkerpop.gremlin.process.traversal.strategy.AbstractTraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.util.TraversalHelper;
import org.apache.tinkerpop.gremlin.structure.Graph;

/**
 * Makes {@code subgraph("key")} over a {@link DrasatorGraph} build its subgraph in a new, empty Drasator graph (a
 * fresh named graph of the same database) rather than in the in-memory graph TinkerPop's step opens by default. A
 * subgraph the user supplies with {@code withSideEffect("key", graph)} is kept.
 */
public final class DrasatorSubgraphStepStrategy extends AbstractTraversalStrategy<TraversalStrategy.ProviderOptimizationStrategy>
	implements TraversalStrategy.ProviderOptimizationStrategy {

	private static final DrasatorSubgraphStepStrategy INSTANCE = new DrasatorSubgraphStepStrategy();

	private DrasatorSubgraphStepStrategy() {
	}

	public static DrasatorSubgraphStepStrategy instance() {
		return INSTANCE;
	}

	@Override
	public void apply(final Traversal.Admin<?, ?> theTraversal) {
		final Graph aGraph = theTraversal.getGraph().orElse(null);
		if (!(aGraph instanceof DrasatorGraph)) {
			return;
		}

		final TraversalSideEffects aSideEffects = theTraversal.getSideEffects();
		for (SubgraphStep aStep : TraversalHelper.getStepsOfAssignableClassRecursively(SubgraphStep.class, theTraversal)) {
			final String aKey = aStep.getSideEffectKey();
			final Supplier<?> aSupplier = aSideEffects.getRegisteredSupplier(aKey).orElse(null);
			// the step itself registers its default (in-memory graph) supplier; only that one is replaced
			if (aSupplier == null || aSupplier.getClass().getName().startsWith(SubgraphStep.class.getName())) {
				aSideEffects.registerSupplier(aKey, ((DrasatorGraph) aGraph)::forkEmpty);
			}
		}
	}
}

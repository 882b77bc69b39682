/*
 * Rewrites a root traversal that is exactly g.V().count() into a single inject step carrying the
 * graph's vertex count. apply() bails out at each of three checks: the traversal must be the root,
 * its two steps must have the exact shape with no step labels, and the V() must select all
 * vertices of a DrasatorGraph. Only then does it read the count and swap the steps.
 */
package com.selrobex.drasator.gremlin.process.traversal.strategy.optimization;

import com.selrobex.drasator.gremlin.structure.DrasatorGraph;

import java.util.List;

import org.apache.tinkerpop.gremlin.process.traversal.Step;
import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.step.map.CountGlobalStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.map.GraphStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.sideEffect.InjectStep;
import org.apache.tinkerpop.gremlin.process.traversal.strategy.AbstractTraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.EmptyStep;
import org.apache.tinkerpop.gremlin.structure.Graph;

/**
 * Answers {@code g.V().count()} from the graph's vertex count instead of iterating every vertex: a root traversal
 * made of only a plain {@code V()} (no ids, no labels) and {@code count()} becomes a start step holding the count.
 */
public final class CountGlobalStepStrategy extends AbstractTraversalStrategy<TraversalStrategy.ProviderOptimizationStrategy>
	implements TraversalStrategy.ProviderOptimizationStrategy {

	private static final CountGlobalStepStrategy INSTANCE = new CountGlobalStepStrategy();

	private CountGlobalStepStrategy() {
	}

	public static CountGlobalStepStrategy instance() {
		return INSTANCE;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void apply(final Traversal.Admin<?, ?> theTraversal) {
		// A nested traversal has a parent step and counts per incoming traverser, so the
		// graph-wide total does not fit it.
		if (!(theTraversal.getParent() instanceof EmptyStep)) {
			return;
		}

		final List<Step> aSteps = theTraversal.getSteps();
		// The exact-class test leaves subclasses of GraphStep, such as one carrying has() filters,
		// untouched. A labelled step is also kept, since a later step may refer to it.
		if (aSteps.size() != 2
		    || aSteps.get(0).getClass() != GraphStep.class
		    || !(aSteps.get(1) instanceof CountGlobalStep)
		    || !aSteps.get(0).getLabels().isEmpty()
		    || !aSteps.get(1).getLabels().isEmpty()) {
			return;
		}

		final GraphStep<?, ?> aGraphStep = (GraphStep<?, ?>) aSteps.get(0);
		final Graph aGraph = theTraversal.getGraph().orElse(null);
		// E() counts edges, and V(ids) counts only some vertices, so both are skipped, as is any
		// graph that cannot report its vertex count.
		if (!aGraphStep.returnsVertex() || aGraphStep.getIds().length != 0 || !(aGraph instanceof DrasatorGraph)) {
			return;
		}

		final long aCount = ((DrasatorGraph) aGraph).vertexCount();
		// count() is removed before V() so the index of V() does not shift; removing index 0 first
		// would move count() down to index 0.
		theTraversal.removeStep(1);
		theTraversal.removeStep(0);
		// The inject step emits the single long, e.g. 42, just as count() over 42 vertices would.
		theTraversal.addStep(0, new InjectStep(theTraversal, aCount));
	}
}

package com.selrobex.drasator.gremlin.process.traversal.strategy.optimization;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.tinkerpop.gremlin.process.traversal.Step;
import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.Traverser;
import org.apache.tinkerpop.gremlin.process.traversal.step.LambdaHolder;
import org.apache.tinkerpop.gremlin.process.traversal.step.map.FlatMapStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.map.NoOpBarrierStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.map.VertexStep;
import org.apache.tinkerpop.gremlin.process.traversal.strategy.AbstractTraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.traverser.TraverserRequirement;
import org.apache.tinkerpop.gremlin.process.traversal.util.TraversalHelper;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

/**
 * Folds a run of adjacent-vertex steps ({@code out()}, {@code in()}, {@code both()} with their edge labels) into one
 * step that walks all the hops for each traverser: {@code g.V().out("knows").out("created")} makes one traverser per
 * vertex reached at the last hop instead of one at every hop. Runs are folded only where the traversal reads no paths
 * (no path-reading step, no lambda), the inner hops carry no step labels, and not on a graph computer (whose star
 * graph can't be walked past the adjacent vertices).
 */
public final class MultiHopVertexStepStrategy extends AbstractTraversalStrategy<TraversalStrategy.ProviderOptimizationStrategy>
	implements TraversalStrategy.ProviderOptimizationStrategy {

	private static final MultiHopVertexStepStrategy INSTANCE = new MultiHopVertexStepStrategy();

	private MultiHopVertexStepStrategy() {
	}

	public static MultiHopVertexStepStrategy instance() {
		return INSTANCE;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void apply(final Traversal.Admin<?, ?> theTraversal) {
		if (TraversalHelper.onGraphComputer(theTraversal) || readsPaths(TraversalHelper.getRootTraversal(theTraversal))) {
			return;
		}

		final List<Step> aSteps = Lists.newArrayList(theTraversal.getSteps());
		int i = 0;
		while (i < aSteps.size()) {
			// a run of hops; the bulking barriers between them (LazyBarrierStrategy's) go with the folded run
			final List<VertexStep<Vertex>> aRun = Lists.newArrayList();
			final List<Step> aFolded = Lists.newArrayList();
			int j = i;
			while (j < aSteps.size() && (aRun.isEmpty() || aFolded.get(aFolded.size() - 1).getLabels().isEmpty())) {
				if (isHop(aSteps.get(j))) {
					aRun.add((VertexStep<Vertex>) aSteps.get(j));
					aFolded.add(aSteps.get(j));
					j++;
				}
				else if (!aRun.isEmpty() && aSteps.get(j) instanceof NoOpBarrierStep && j + 1 < aSteps.size() && isHop(aSteps.get(j + 1))) {
					aFolded.add(aSteps.get(j));
					j++;
				}
				else {
					break;
				}
			}

			if (aRun.size() > 1) {
				final MultiHopVertexStep aStep = new MultiHopVertexStep(theTraversal, aRun);
				final int aIndex = TraversalHelper.stepIndex(aRun.get(0), theTraversal);
				aFolded.forEach(theTraversal::removeStep);
				theTraversal.addStep(aIndex, aStep);
				i = j;
			}
			else {
				i++;
			}
		}
	}

	private static boolean isHop(final Step<?, ?> theStep) {
		return theStep.getClass() == VertexStep.class && ((VertexStep<?>) theStep).returnsVertex();
	}

	private static boolean readsPaths(final Traversal.Admin<?, ?> theRoot) {
		for (Step<?, ?> aStep : TraversalHelper.getStepsOfAssignableClassRecursively(Step.class, theRoot)) {
			final Set<TraverserRequirement> aRequirements = aStep.getRequirements();
			if (aStep instanceof LambdaHolder
			    || aRequirements.contains(TraverserRequirement.PATH)
			    || aRequirements.contains(TraverserRequirement.LABELED_PATH)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The folded hops: from each start vertex, the vertices reached by the first hop, then from each of those by the
	 * next, up to the last; the labels of the last hop stay on this step.
	 */
	public static final class MultiHopVertexStep extends FlatMapStep<Vertex, Vertex> {

		private final List<Direction> mDirections;

		private final List<String[]> mEdgeLabels;

		MultiHopVertexStep(final Traversal.Admin<?, ?> theTraversal, final List<VertexStep<Vertex>> theHops) {
			super(theTraversal);
			final ImmutableList.Builder<Direction> aDirections = ImmutableList.builder();
			final ImmutableList.Builder<String[]> aLabels = ImmutableList.builder();
			for (VertexStep<Vertex> aHop : theHops) {
				aDirections.add(aHop.getDirection());
				aLabels.add(aHop.getEdgeLabels());
			}
			mDirections = aDirections.build();
			mEdgeLabels = aLabels.build();
			theHops.get(theHops.size() - 1).getLabels().forEach(this::addLabel);
		}

		@Override
		protected Iterator<Vertex> flatMap(final Traverser.Admin<Vertex> theTraverser) {
			Iterator<Vertex> aReached = theTraverser.get().vertices(mDirections.get(0), mEdgeLabels.get(0));
			for (int i = 1; i < mDirections.size(); i++) {
				final Direction aDirection = mDirections.get(i);
				final String[] aLabels = mEdgeLabels.get(i);
				aReached = IteratorUtils.flatMap(aReached, aVertex -> aVertex.vertices(aDirection, aLabels));
			}
			return aReached;
		}

		public List<Direction> getDirections() {
			return mDirections;
		}

		@Override
		public String toString() {
			final List<String> aHops = Lists.newArrayList();
			for (int i = 0; i < mDirections.size(); i++) {
				aHops.add(mDirections.get(i) + java.util.Arrays.toString(mEdgeLabels.get(i)));
			}
			return StringFactory.stepString(this, aHops);
		}

		@Override
		public int hashCode() {
			int aResult = super.hashCode() ^ mDirections.hashCode();
			for (String[] aLabels : mEdgeLabels) {
				aResult ^= java.util.Arrays.hashCode(aLabels);
			}
			return aResult;
		}
	}
}

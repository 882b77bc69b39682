package com.selrobex.drasator.gremlin.process.traversal.strategy.optimization;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.apache.tinkerpop.gremlin.process.traversal.Step;
import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.step.HasContainerHolder;
import org.apache.tinkerpop.gremlin.process.traversal.step.filter.HasStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.map.GraphStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.map.NoOpBarrierStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.process.traversal.strategy.AbstractTraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.util.TraversalHelper;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

/**
 * Folds the {@code has()} steps that follow a {@code V()}/{@code E()} into the start step: id conditions become an
 * id lookup in the graph ({@code g.V().hasId(x)} reads one vertex instead of scanning all), the other conditions
 * filter the elements as the step reads them. A start step with no {@code has()} after it, or on a graph computer, is
 * left as it is.
 */
public final class DrasatorGraphStepStrategy extends AbstractTraversalStrategy<TraversalStrategy.ProviderOptimizationStrategy>
	implements TraversalStrategy.ProviderOptimizationStrategy {

	private static final DrasatorGraphStepStrategy INSTANCE = new DrasatorGraphStepStrategy();

	private DrasatorGraphStepStrategy() {
	}

	public static DrasatorGraphStepStrategy instance() {
		return INSTANCE;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void apply(final Traversal.Admin<?, ?> theTraversal) {
		// a graph computer reads the start step's ids and return class itself, not its element supplier
		if (TraversalHelper.onGraphComputer(theTraversal)) {
			return;
		}

		for (GraphStep aOriginal : TraversalHelper.getStepsOfClass(GraphStep.class, theTraversal)) {
			Step<?, ?> aNext = aOriginal.getNextStep();
			if (!(aNext instanceof HasStep) && !(aNext instanceof NoOpBarrierStep && aNext.getNextStep() instanceof HasStep)) {
				continue;
			}

			final DrasatorGraphStep<?, ?> aStep = new DrasatorGraphStep<>(aOriginal);
			TraversalHelper.replaceStep(aOriginal, aStep, theTraversal);

			Step<?, ?> aCurrent = aStep.getNextStep();
			while (aCurrent instanceof HasStep || aCurrent instanceof NoOpBarrierStep) {
				if (aCurrent instanceof HasStep) {
					for (HasContainer aContainer : ((HasContainerHolder) aCurrent).getHasContainers()) {
						// an id condition becomes ids of the start step when it can; any other is kept as a filter
						if (!GraphStep.processHasContainerIds(aStep, aContainer)) {
							aStep.addHasContainer(aContainer);
						}
					}
					TraversalHelper.copyLabels(aCurrent, aCurrent.getPreviousStep(), false);
					theTraversal.removeStep(aCurrent);
				}
				aCurrent = aCurrent.getNextStep();
			}
		}
	}

	/**
	 * A start step that reads the graph's elements (by id when it has ids) and keeps those that pass its has
	 * containers.
	 */
	public static final class DrasatorGraphStep<S, E extends Element> extends GraphStep<S, E> implements HasContainerHolder {

		private final List<HasContainer> mHasContainers = Lists.newArrayList();

		@SuppressWarnings("unchecked")
		DrasatorGraphStep(final GraphStep<S, E> theOriginal) {
			super(theOriginal.getTraversal(), theOriginal.getReturnClass(), theOriginal.isStartStep(), theOriginal.getIds());
			theOriginal.getLabels().forEach(this::addLabel);
			setIteratorSupplier(() -> (Iterator<E>) (returnsVertex() ? elements(true) : elements(false)));
		}

		@SuppressWarnings("unchecked")
		private Iterator<? extends Element> elements(final boolean isVertex) {
			final Graph aGraph = getTraversal().getGraph().get();
			final Iterator<? extends Element> aElements = isVertex ? aGraph.vertices(ids) : aGraph.edges(ids);
			return mHasContainers.isEmpty()
			       ? aElements
			       : IteratorUtils.filter((Iterator<Element>) aElements, aElement -> HasContainer.testAll(aElement, mHasContainers));
		}

		@Override
		public List<HasContainer> getHasContainers() {
			return java.util.Collections.unmodifiableList(mHasContainers);
		}

		@Override
		public void addHasContainer(final HasContainer theContainer) {
			mHasContainers.add(theContainer);
		}

		@Override
		public String toString() {
			return mHasContainers.isEmpty()
			       ? super.toString()
			       : StringFactory.stepString(this, java.util.Arrays.toString(ids), mHasContainers);
		}

		@Override
		public int hashCode() {
			return super.hashCode() ^ mHasContainers.hashCode();
		}
	}
}

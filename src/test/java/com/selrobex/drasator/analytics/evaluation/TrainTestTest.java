package com.selrobex.drasator.analytics.evaluation;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.selrobex.drasator.analytics.Dataset;
import com.selrobex.drasator.analytics.Instance;
import com.selrobex.drasator.analytics.Model;
import com.selrobex.drasator.index.dictionary.MappingDictionary;

import org.junit.Test;

/**
 * The score of a model trained and tested by {@link TrainTest}: it is tested on instances it was not trained on.
 */
public class TrainTestTest {

	private static final class Item implements Instance.ClassificationInstance<Integer> {
		private final int mFeatures;

		private final int mTarget;

		Item(final int theFeatures, final int theTarget) {
			mFeatures = theFeatures;
			mTarget = theTarget;
		}

		@Override
		public Integer getTarget() {
			return mTarget;
		}

		@Override
		public Integer getFeatures() {
			return mFeatures;
		}
	}

	/**
	 * Predicts target 1 for the features it was trained on, 0 for any other.
	 */
	private static final class Memory implements Model.ModelBuilder<Item>, Model<Item> {
		private final Set<Integer> mSeen = new HashSet<>();

		@Override
		public Model.ModelBuilder<Item> add(final Iterable<Item> theInstances) {
			theInstances.forEach(theItem -> mSeen.add(theItem.getFeatures()));
			return this;
		}

		@Override
		public Model<Item> build() {
			return this;
		}

		@Override
		public Item predict(final Item theValue) {
			return new Item(theValue.getFeatures(), mSeen.contains(theValue.getFeatures()) ? 1 : 0);
		}

		@Override
		public Prediction[] predict(final long[] theFeatures, final MappingDictionary theMappings, final Map<IRI, Literal> theParameters) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() {
		}
	}

	/**
	 * The share of predictions equal to the expected target.
	 */
	private static final class Accuracy extends ClassificationEvaluationMetric {
		@Override
		protected int compare(final Instance.ClassificationInstance<?> theExpected, final Instance.ClassificationInstance<?> thePredicted) {
			return theExpected.getTarget().equals(thePredicted.getTarget()) ? 1 : 0;
		}
	}

	@Test
	public void theModelIsScoredOnInstancesItWasNotTrainedOn() {
		final List<Item> aItems = IntStream.range(0, 10).mapToObj(i -> new Item(i, 1)).collect(Collectors.toList());
		final Dataset<Item> aDataset = new Dataset<Item>() {
			@Override
			public long size() {
				return aItems.size();
			}

			@Override
			public Iterator<Item> iterator() {
				return aItems.iterator();
			}

			@Override
			public void close() {
			}
		};

		// every instance has target 1: the model gets right those it has seen only
		assertEquals(0.0, new TrainTest<>(aDataset, Memory::new, Accuracy::new).evaluate(), 0);
	}
}

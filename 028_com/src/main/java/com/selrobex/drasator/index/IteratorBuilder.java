package com.selrobex.drasator.index;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.common.collect.SkippingIterator;

/**
 * Interface for creating an iterator over an index using different iteration strategies
 */
public interface IteratorBuilder<T extends SupportsContext> {
	/**
	 * An enum for whether counts are required by the iteration.
	 */
	enum CountsRequired {
		/**
		 * Yes is the default used by the three-argument create.
		 */
		Yes,
		No
	}

	/**
	 * Create an iterator builder over an index, requiring counts, with the default cache setting and no
	 * cancellation.
	 */
	@SuppressWarnings("rawtypes")
	static <T extends SupportsContext> IteratorBuilder create(final IndexReader theReader, final IndexOrder theOrder) {
		return create(theReader, theOrder, CountsRequired.Yes, NaryIndex.DEFAULT_CACHE_SETTING);
	}

	/**
	 * Create an iterator builder over an index with the default cache setting and no cancellation.
	 */
	@SuppressWarnings("rawtypes")
	static <T extends SupportsContext> IteratorBuilder create(final IndexReader theReader, final IndexOrder theOrder, final CountsRequired theCounts) {
		return create(theReader, theOrder, theCounts, NaryIndex.DEFAULT_CACHE_SETTING);
	}

	/**
	 * Create an iterator builder over an index with no cancellation.
	 */
	@SuppressWarnings("rawtypes")
	static <T extends SupportsContext> IteratorBuilder create(final IndexReader theReader, final IndexOrder theOrder, final CountsRequired theCounts, final BackendCache theCache) {
		return create(theReader, theOrder, theCounts, theCache, new DummyCancellationPoint());
	}

	/**
	 * Convenience method for creating an iterator builder over an index using the default cache
	 * setting and requiring counts.
	 *
	 * @param theReader The reader from which the builder will iterate (cannot be {@code null}).
	 * @param theOrder The order of the column used for iteration (cannot be {@code null}).
	 * @return A new iterator builder over an index.
	 */
	@SuppressWarnings("rawtypes")
	static <T extends SupportsContext> IteratorBuilder create(final IndexReader theReader, final IndexOrder theOrder, final CancellationPoint theCancellationPoint) {
		// Counts are required here, so callers that only need the context iteration should use an
		// overload that takes CountsRequired.No.
		return create(theReader, theOrder, CountsRequired.Yes, NaryIndex.DEFAULT_CACHE_SETTING, theCancellationPoint);
	}

	/**
	 * Convenience method for creating an iterator builder over an index using the default cache setting.
	 *
	 * @param theReader The reader from which the builder will iterate (cannot be {@code null}).
	 * @param theOrder The order of the column used for iteration (cannot be {@code null}).
	 * @param theCounts Whether or not counts are required by the iteration (cannot be {@code null}).
	 * @return A new iterator builder over an index.
	 */
	@SuppressWarnings("rawtypes")
	static <T extends SupportsContext> IteratorBuilder create(final IndexReader theReader, final IndexOrder theOrder, final CountsRequired theCounts, final CancellationPoint theCancellationPoint) {
		return create(theReader, theOrder, theCounts, NaryIndex.DEFAULT_CACHE_SETTING, theCancellationPoint);
	}

	/**
	 * Create an iterator builder over an index.
	 *
	 * @param theReader The reader from which the builder will iterate (cannot be {@code null}).
	 * @param theOrder The order of the column used for iteration (cannot be {@code null}).
	 * @param theCounts Whether or not counts are required by the iteration (cannot be {@code null}).
	 * @param theCache The cache setting (cannot be {@code null}).
	 * @return A new iterator builder over an index.
	 */
	@SuppressWarnings("rawtypes")
	static <T extends SupportsContext> IteratorBuilder create(final IndexReader theReader, final IndexOrder theOrder, final CountsRequired theCounts, final BackendCache theCache, final CancellationPoint theCancellationPoint) {
		// check if the reader has an index with the requested order
		if (!theReader.getOrders().contains(theOrder)) {
			// if not then we need to group iterations coming from other indexes
			return new GroupingIteratorBuilder<>(theReader, theOrder, theCounts, theCache, theCancellationPoint);
		}

		// Context-first orders get a builder that is also driven by the context iteration;
		// context-last orders walk their index directly.
		final boolean aContextFirst = theOrder.isContextFirst();

		// Order C must return here, before the recursive create below that asks for order C.
		// Without this early return, that call would recurse without end whenever the reader has a
		// C index.
		if (theOrder == IndexOrder.C) {
			//noinspection unchecked
			return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextIterBuilder(theReader, theReader.getContextIndex(), theCache, theCancellationPoint);
		}

		// the context iteration does not need counts
		final IteratorBuilder<ContextCount> aContextIteratorBuilder = create(theReader, IndexOrder.C, CountsRequired.No, theCache, theCancellationPoint);

		// The branch is picked from the order's arity, and the index of the same arity is fetched
		// from the reader.
		if (theOrder.isTernary()) {
			final TernaryIndex aIndex = theReader.getTernaryIndex(theOrder);
			if (aContextFirst) {
				//noinspection unchecked
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextFirstTernaryBuilder(theReader, aIndex, aContextIteratorBuilder, theCache, theCancellationPoint);
			}
			else {
				//noinspection unchecked
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextLastTernaryBuilder(theReader, aIndex, theCache, theCancellationPoint);
			}
		}
		else if (theOrder.isBinary()) {
			final BinaryIndex aIndex = theReader.getBinaryIndex(theOrder);
			if (aContextFirst) {
				//noinspection unchecked
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextFirstBinaryBuilder(theReader, aIndex, aContextIteratorBuilder, theCache, theCancellationPoint);
			}
			else {
				//noinspection unchecked
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextLastBinaryBuilder(theReader, aIndex, theCache, theCancellationPoint);
			}
		}
		else if (theOrder.isUnary()) {
			final UnaryIndex aIndex = theReader.getUnaryIndex(theOrder);
			if (aContextFirst) {
				//noinspection unchecked
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextFirstUnaryBuilder(theReader, aIndex, aContextIteratorBuilder, theCache, theCancellationPoint);
			}
			else {
				//noinspection unchecked
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextLastUnaryBuilder(theReader, aIndex, theCache, theCancellationPoint);
			}
		}
		else {
			// Only reached for an order the reader lists that is neither C, ternary, binary nor
			// unary.
			throw new IllegalStateException("Unrecognized index order: " + theOrder);
		}
	}

	/**
	 * Create a builder that samples the statements of the ternary index of the given order instead of iterating
	 * over all of them.
	 *
	 * @param theReader The reader whose index is sampled (cannot be {@code null}).
	 * @param theOrder The ternary order of the index to sample (cannot be {@code null}).
	 * @param theMonitor The monitor of the execution, whose cancellation point stops the sampling.
	 * @return A new sampling builder over the index.
	 */
	static SampleIteratorBuilder createSampling(final IndexReader theReader, final IndexOrder theOrder, final ExecutionMonitor theMonitor) {
		if (!theOrder.isTernary() || !theReader.getOrders().contains(theOrder)) {
			throw new IllegalArgumentException("Sampling needs a ternary index, the reader has none in order " + theOrder);
		}

		final CancellationPoint aCancellationPoint = theMonitor.getCancellationPointSupplier().get();
		final TernaryIndex aIndex = theReader.getTernaryIndex(theOrder);
		if (theOrder.isContextFirst()) {
			final IteratorBuilder<ContextCount> aContexts = create(theReader, IndexOrder.C, CountsRequired.No, NaryIndex.DEFAULT_CACHE_SETTING, aCancellationPoint);
			return new IteratorBuilders.ContextFirstSampleTernaryBuilder(theReader, aIndex, aContexts, NaryIndex.DEFAULT_CACHE_SETTING, aCancellationPoint);
		}
		else {
			return new IteratorBuilders.ContextLastSampleTernaryBuilder(theReader, aIndex, NaryIndex.DEFAULT_CACHE_SETTING, aCancellationPoint);
		}
	}

	/**
	 * A builder of iterators over a sample of the statements of a ternary index.
	 */
	interface SampleIteratorBuilder extends IteratorBuilder<Quad> {

		/**
		 * Set how the samples are drawn.
		 */
		SampleIteratorBuilder mode(final SampleMode theMode);

		/**
		 * Set the largest number of samples returned.
		 */
		SampleIteratorBuilder samples(final long theSamples);

		/**
		 * Set the estimated number of statements matching the pattern, -1 if not known.
		 */
		SampleIteratorBuilder estimatedTotal(final long theTotal);

		/**
		 * Set the ratio of the index's files that samples are taken from.
		 */
		SampleIteratorBuilder ratio(final double theRatio);
	}

	/**
	 * Set the first term in the iteration.
	 *
	 * @param theFirst The first term of the iteration.
	 * @return this
	 */
	IteratorBuilder<T> first(final long theFirst);

	/**
	 * Set the second term in the iteration.
	 *
	 * @param theSecond The second term of the iteration.
	 * @return this
	 */
	IteratorBuilder<T> second(final long theSecond);

	/**
	 * Set the third term in the iteration.
	 *
	 * @param theThird The third term of the iteration.
	 * @return this
	 */
	IteratorBuilder<T> third(final long theThird);

	/**
	 * Set the context.
	 *
	 * @param theContext The context that should be iterated over.
	 * @return this
	 */
	IteratorBuilder<T> context(final long theContext);

	/**
	 * Set the target contexts to iterator over. Can be {@code null} to indicate all contexts are of interest.
	 *
	 * @param theContexts The list of contexts to match.
	 * @return this
	 */
	IteratorBuilder<T> contexts(final long[] theContexts);

	/**
	 * Create an iterator from this builder.
	 *
	 * @return An iterator over the (previously) specified statements.
	 */
	SkippingIterator<T> iterator();
}

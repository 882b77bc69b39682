/*
 * Builds and iterates an in-memory grouped aggregation result. A builder created by factory sets
 * up a DefaultAggregator ordered by the group-by variables and feeds it every incoming solution.
 * build then wraps that aggregator in this sequence, or returns an empty sequence when nothing was
 * added. Iterating walks the aggregator's tape. With aggregates, a separator solution is put
 * between groups and the stream is handed to AggregatingIterator. Without aggregates, rows are
 * decoded straight into one reused solution. A non-reusable sequence may be iterated only once,
 * and close disposes the aggregator only when the builder asked it to.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.ObjectIntScatterMap;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Aggregator;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.aggregator.AggregationPolicy;
import com.selrobex.memory.structure.impl.aggregator.DefaultAggregator;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.memory.structure.impl.aggregator.functor.LongFunctor;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.eval.operator.AggregatedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.impl.AggregatingIterator;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version of {@link MMSolutionSequence} that deals with aggregated (scalarized) values.
 */
public final class AggregatedMMSolutionSequence implements AggregatedSolutionSequence {

	private static final Logger LOGGER = LoggerFactory.getLogger(AggregatedMMSolutionSequence.class);

	/**
	 * Read once from a system property and defaulting to true; when false, getCountingFunctor
	 * never installs the counting functor.
	 */
	private static final boolean FUNCTORS = SystemUtil.getPropertyAsBoolean("com.drasator.query.aggregation.functors", true);

	private final Aggregator mAggregator;

	private final SolutionFactory<?> mSolutionFactory;
	private boolean mClosed = false;

	private final long mSizeBound;

	/**
	 * When true, tape iterators are requested in reuse mode and iterator() may be called any
	 * number of times.
	 */
	private final boolean mReuse;

	/**
	 * Set by iterator(); together with mReuse false it makes a second iterator() call fail the
	 * precondition.
	 */
	private boolean mIterated = false;

	private final int[] mGroupVars;

	/**
	 * Maps each aggregate to the variable index that receives its result, the inverse of the map
	 * given to factory.
	 */
	private final ObjectIntMap<Aggregate> mAggregates;

	private final MappingDictionary mDictionary;

	/**
	 * When true, the grouping iterator inserts no separators on key changes, so only zero-length
	 * tape elements delimit groups.
	 */
	private final boolean mAggSeparators;

	/**
	 * One empty solution shared by all iterators and recognised by identity as the group boundary
	 * marker, including inside AggregatingIterator.
	 */
	private final Solution mSeparator;

	/**
	 * False for flyweight sequences, whose aggregator stays with the builder.
	 */
	private final boolean mCloseAggregator;

	private AggregatedMMSolutionSequence(final Aggregator theAggregator, final SolutionFactory<?> theFactory, final int[] theGroupVars, final ObjectIntMap<Aggregate> theAggregates, final MappingDictionary theDictionary, final long theSizeBound, final boolean theSecondaryAggregation, final boolean theReuse, final boolean theCloseAggregator) {
		mAggregator = theAggregator;
		mSolutionFactory = theFactory;
		mGroupVars = theGroupVars;
		mAggregates = theAggregates;
		mDictionary = theDictionary;
		mSizeBound = theSizeBound;
		mReuse = theReuse;
		mAggSeparators = theSecondaryAggregation;
		mSeparator = theFactory.newSolution();
		mCloseAggregator = theCloseAggregator;
		Disposables.markCreated(this);
	}

	/**
	 * theTarget must hold at least mGroupVars.length slots; values are written in mGroupVars order
	 * so sameGroup can compare index by index.
	 */
	private void copyGroupVars(final Solution theNext, final long[] theTarget) {
		for (int i = 0; i < mGroupVars.length; i++) {
			theTarget[i] = theNext.get(mGroupVars[i]);
		}
	}

	/**
	 * Return solution-level iterator when no aggregation happens.
	 */
	private Iterator<Solution> noAggregationIterator(final SolutionIO<Solution> theIO) {
		return new CloseableIterator.AbstractCloseableIterator<Solution>() {

			private final TapeIterator mCursor = mAggregator.getTapeIterator(mReuse);
			private final Solution mTarget = mSolutionFactory.newSolution();

			@Override
			protected Solution computeNext() {
				if (mCursor.hasNext()) {
					final TapeElementInput aData = mCursor.next();
					try {
						aData.setPosition(0);
						// Every call overwrites and returns the same mTarget object, so a caller
						// must use a row before advancing.
						theIO.writeTo(aData, mTarget, mGroupVars);
					}
					catch (IOException theE) {
						throw new OperatorException(theE);
					}
					return mTarget;
				}
				return endOfData();
			}

			@Override
			public void close()
			throws RuntimeException {
				// Only the cursor is released here; the aggregator itself is disposed by the
				// sequence's close.
				mCursor.dispose();
			}
		};
	}

	@Override
	public CloseableIterator<Solution> iterator() {
		// Guava's checkArgument throws IllegalArgumentException on a second iteration of a
		// non-reusable sequence.
		Preconditions.checkArgument(!mIterated || mReuse, "The aggregated solution sequence is not reusable");
		LOGGER.trace("Requesting iterator for an aggregated solution sequence");
		final SolutionIO<Solution> aIO = mSolutionFactory.getSolutionIO();
		// With no aggregates the builder made the aggregator merge equal keys, so each tape
		// element is already one distinct group and needs no aggregating wrapper.
		if (mAggregates.isEmpty()) {
			mIterated = true;
			return (CloseableIterator<Solution>) noAggregationIterator(aIO);
		}
		final CloseableIterator<Solution> aGroupedSolutions = Disposables.markCreated(new CloseableIterator.AbstractCloseableIterator<Solution>() {

			private final TapeIterator mCursor = mAggregator.getTapeIterator(mReuse);

			// Holds the group key of the most recent group start; mPrevious holds a row read ahead
			// while a separator is returned first.
			private long[] mPrevGroupVars = new long[mGroupVars.length];
			private Solution mPrevious = null;

			private boolean mFirst = true;

			@Override
			protected Solution computeNext() {
				// A row stashed on the previous call is emitted before reading further from the
				// tape.
				if (mPrevious != null) {
					final Solution aResult = mPrevious;
					mPrevious = null;
					return aResult;
				}
				else if (mCursor.hasNext()) {
					final TapeElementInput aData = mCursor.next();
					// A zero-length element is a separator already stored in the aggregator,
					// passed through unchanged.
					if (aData.getElementLength() == 0) {
						// grouping separator came from solution input stream
						return mSeparator;
					}
					final Solution aNext = aIO.getElement(aData);
					// Example with group vars [x] and rows x=1, x=1, x=2: the first row records
					// key 1 and is returned; the second matches; the third records key 2, is
					// stashed, and a separator is returned, so the output is r1, r2, SEP, r3.
					if (!sameGroup(aNext) || mFirst) {
						copyGroupVars(aNext, mPrevGroupVars);
						if (!mAggSeparators && !mFirst) {
							mPrevious = aNext;
							return mSeparator;
						}
						mFirst = false;
					}
					return aNext;
				}
				return endOfData();
			}

			@Override
			public void close()
			throws RuntimeException {
				Disposables.markReleased(this);
				LOGGER.trace("Closing aggregator's iterator");
				mCursor.dispose();
			}

			private boolean sameGroup(final Solution theNext) {
				for (int i = 0; i < mGroupVars.length; i++) {
					if (theNext.get(mGroupVars[i]) != mPrevGroupVars[i]) {
						return false;
					}
				}
				return true;
			}
		});
		mIterated = true;
		// AggregatingIterator consumes the grouped stream and uses mSeparator to know where each
		// group ends.
		return new AggregatingIterator(aGroupedSolutions, mSeparator, mSolutionFactory, mAggregates, mGroupVars, mDictionary);
	}

	@Override
	public boolean isEmpty() {
		// mSizeBound counts the solutions added to the builder before grouping, so it can exceed
		// the number of rows iterated.
		return mSizeBound == 0;
	}

	@Override
	public long size() {
		return mSizeBound;
	}

	@Override
	public void close() {
		// Release is recorded on every call, but the aggregator is disposed at most once thanks to
		// mClosed.
		Disposables.markReleased(this);
		if (!mClosed) {
			mClosed = true;
			if (mCloseAggregator) {
				mAggregator.dispose(mAggregator.getId());
			}
		}
	}

	/**
	 * The distinct-value filter factories are created once and shared by every builder this
	 * factory makes; each cancel hook yields a fresh builder whose aggregates come from a fresh
	 * initAggregates call.
	 */
	public static AggregatedSolutionSequence.AggregatedFactory factory(final int theSpillingBufferSize, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final MemoryContext theMemoryContext, final SolutionFactory<?> theFactory, final int[] theGroupByVars, final Map<Integer, Aggregate> theAggregates, final MappingDictionary theDictionary, final SortType theSortType, final boolean theReIterable, final long theEstimateKeysCount, final long theEstimatedValuesCount) {
		final DistinctLongsFilterFactory aLongsFilterFactory = MMSingleLongSolutionSet.longSetFactory(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, (int)theEstimatedValuesCount);
		final DistinctSolutionsFilterFactory aSolnFilterFactory = MMSolutionSet.factory(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theFactory, theEstimatedValuesCount);
		return theCancelHook -> new AggregatedBuilder(theFactory,
		                                              theSpillingBufferSize,
		                                              theMemoryContext,
		                                              theMemoryTypeUsageStrategy,
		                                              theCancelHook,
		                                              theGroupByVars,
		                                              initAggregates(theAggregates, theSortType, aLongsFilterFactory, aSolnFilterFactory),
		                                              theDictionary,
		                                              theReIterable,
		                                              theEstimateKeysCount,
		                                              theEstimatedValuesCount);
	}

	private static ObjectIntMap<Aggregate> initAggregates(final Map<Integer, Aggregate> theAggregates, final SortType theSortType, final DistinctLongsFilterFactory theValuesFilterFactory, final DistinctSolutionsFilterFactory theSolnFilterFactory) {
		// Keys and values are swapped relative to theAggregates: each distinct-wrapped and
		// initialized aggregate maps to its target variable.
		final ObjectIntMap<Aggregate> aAggregates = new ObjectIntScatterMap<>(theAggregates.size());
		theAggregates.forEach((theVar, theAgg) -> {
			final Aggregate aAgg = Aggregates.withDistinct(theAgg, theSortType, theValuesFilterFactory, theSolnFilterFactory);
			aAgg.initialize();
			aAggregates.put(aAgg, theVar);
		});
		return aAggregates;
	}

	private static final class AggregatedBuilder extends AbstractBuilder<DefaultAggregator> implements AggregatedSolutionSequence.AggregatedBuilder {

		private final SolutionFactory<?> mSolutionFactory;
		private final int[] mGroupVars;
		private final ObjectIntMap<Aggregate> mAggregates;
		private final MappingDictionary mDictionary;
		private final boolean mReuse;
		private final Comparator mComparator;
		private AggregationPolicy mSKPolicy;

		private long mSize = 0;

		private final long mEstimatedKeysCount;
		private final long mEstimatedValuesCount;

		private Functor mPrimaryFunctor = null;

		AggregatedBuilder(final SolutionFactory<?> theSolutionFactory,
		                  final int theSpillingBufferSize,
		                  final MemoryContext theMemoryContext,
		                  final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
		                  final CancelHook theCancelHook,
		                  final int[] theGroupVars,
		                  final ObjectIntMap<Aggregate> theAggregates,
		                  final MappingDictionary theDictionary,
		                  final boolean theReuse,
		                  final long theEstimateKeysCount,
		                  final long theEstimatedValuesCount) {
			super(theSolutionFactory.getSolutionIO(),
			      theSpillingBufferSize,
			      theMemoryContext,
			      theMemoryTypeUsageStrategy,
			      theCancelHook);

			mSolutionFactory = theSolutionFactory;
			mGroupVars = theGroupVars;
			mAggregates = theAggregates;
			mDictionary = theDictionary;
			mReuse = theReuse;
			// Solutions are ordered and merged in the aggregator by the group-by variables only.
			mComparator = SolutionComparators.multiKey(mGroupVars, mSolutionIO);
			mEstimatedKeysCount = theEstimateKeysCount;
			mEstimatedValuesCount = theEstimatedValuesCount;
		}

		@Override
		DefaultAggregator initSequence(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final OperationTracker theOperationTracker) {
			// A non-positive key estimate uses default sizing; otherwise both estimates are cast
			// to int to pre-size the aggregator.
			mSequence = mEstimatedKeysCount <= 0
			            ? new DefaultAggregator(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, mComparator, theOperationTracker)
			            : new DefaultAggregator(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, mComparator, (int) mEstimatedKeysCount, (int) mEstimatedValuesCount, theOperationTracker);
			analyzeAggregates();
			// At most one of the secondary policy or the functor is installed, with the policy
			// taking precedence.
			if (mSKPolicy != null) {
				mSequence.setSecondaryAggregationPolicy(mSKPolicy);
			} else if (mPrimaryFunctor != null) {
				// The functor combines the values stored at the multiplicity index when equal keys
				// meet.
				mSequence.setFunctor(mPrimaryFunctor, mSolutionIO.getMultiplicityIndex());
			}
			if (mAggregates.isEmpty()) {
				// without aggregates, equal keys are still aggregated so that each group is marked off
				mSequence.aggregateUniqueKeys(true);
			}
			mSequence.gotoAggregator(mSequence.createAggregator());
			return mSequence;
		}

		private void analyzeAggregates() {
			mSKPolicy = null;
			mPrimaryFunctor = getCountingFunctor();
		}

		private Functor getCountingFunctor() {
			// Applies only when there is exactly one aggregate and it is a count; the functor adds
			// the stored and incoming longs, e.g. 3 + 2 = 5, and being associative partial sums
			// may be merged in any grouping.
			if (FUNCTORS && !mAggregates.isEmpty() && mAggregates.size() <= 1 && Aggregates.isCount(mAggregates.keys().iterator().next().value)) {
				LOGGER.trace("Using a functor for counting solutions");
				return new LongFunctor() {
					@Override
					public long apply(final long theOldValue, final long theNewValue) {
						return theOldValue + theNewValue;
					}

					@Override
					public boolean isAssociative() {
						return true;
					}
				};
			}
			return null;
		}

		@Override
		void disposeSequence() {
			if (mSequence != null) {
				mSequence.dispose(mSequence.getId());
			}
		}

		@Override
		void add(final ByteReader theSolution)
		throws IOException {
			mSize++;
			// mSize counts every input, including those later merged into an existing key.
			mSequence.put(theSolution);
		}

		private SolutionSequence build(final boolean theCloseable) {
			// When nothing was added the aggregator is not handed to a sequence and stays with the
			// builder.
			return (mSequence == null || mSize == 0)
			       ? SolutionSequences.empty()
			       : new AggregatedMMSolutionSequence(mSequence,
			                                          mSolutionFactory,
			                                          mGroupVars,
			                                          mAggregates,
			                                          mDictionary,
			                                          mSize,
			                                          mSKPolicy != null,
			                                          mReuse,
			                                          theCloseable);
		}

		@Override
		public SolutionSequence build()
		throws OperatorException {
			// build() runs preBuild first and yields a sequence that disposes the aggregator on
			// close; buildFlyweight skips both.
			preBuild();
			return build(true);
		}

		@Override
		public SolutionSequence buildFlyweight() {
			return build(false);
		}

		@Override
		public long size() {
			return mSize;
		}

		@Override
		public void close()
		throws OperatorException {
			// Once mBuilt is set the aggregator is left alone here, since a sequence may now be
			// using it.
			if (!mBuilt) {
				LOGGER.trace("Closing aggregated builder");
				disposeSequence();
				mSequence = null;
			}
		}

		@Override
		public void reset() {
			// Clears the count and the aggregator's contents while keeping the same aggregator
			// instance for refilling.
			mBuilt = false;
			mSize = 0;
			if (mSequence != null) {
				LOGGER.trace("Resetting the aggregator");
				mSequence.reset(mSequence.getId());
			}
		}
	}
}

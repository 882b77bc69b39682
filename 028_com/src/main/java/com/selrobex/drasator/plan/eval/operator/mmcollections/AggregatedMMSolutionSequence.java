/*
 * Collects solutions into a memory-managed DefaultAggregator ordered by the group-by variables,
 * then replays them as grouped, aggregated solutions. The nested builder writes each solution's
 * bytes to the aggregator. A functor is chosen when functors are enabled, every aggregate is
 * fixed-size and the first solution's aggregate inputs are acceptable literals. In that case each
 * solution's inputs are also inlined as longs plus type ids into a shared buffer and combined with
 * its bytes. build wraps the filled aggregator in the outer sequence. That sequence can be
 * iterated once unless re-iterable, and its close releases the latest iterator and, for
 * non-flyweight builds, the aggregator.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.ObjectIntScatterMap;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.memoryblock.ByteArrayMemoryAccessor;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.memoryblock.UnsafeByteArrayMemoryAccessor;
import com.selrobex.memory.structure.Aggregator;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.aggregator.AggregationPolicy;
import com.selrobex.memory.structure.impl.aggregator.DefaultAggregator;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.dictionary.ValueInlinerFactory;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.aggregates.FixedSizeValueAggregate;
import com.selrobex.drasator.plan.eval.operator.AggregatedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.impl.AggregatingFunctorIterator;
import com.selrobex.drasator.plan.eval.operator.impl.AggregatingIterator;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.impl.LongIntegerLiteral;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple implementation of an aggregated solution sequence based on a {@link Aggregator} to perform aggregations.
 * */
public final class AggregatedMMSolutionSequence implements AggregatedSolutionSequence {

    private static final Logger LOGGER = LoggerFactory.getLogger(AggregatedMMSolutionSequence.class);
    /**
     * Read once when the class loads from a system property that defaults to true; when false, the
     * builder never picks a functor and every aggregation goes through the separator-based
     * AggregatingIterator path.
     */
    private static final boolean FUNCTORS = SystemUtil.getPropertyAsBoolean("com.drasator.query.aggregation.functors", true);

    /**
     * Holds the tape of collected solutions ordered by the group-by comparator; every iterator
     * obtains its own TapeIterator from it.
     */
    private final Aggregator mAggregator;
    private final SolutionFactory<?> mSolutionFactory;
    //indicates if this solution sequence was closed
    private boolean mClosed = false;
    /**
     * Number of solutions added by the builder, not the number of groups, so it is an upper bound
     * on the rows the iterator yields; it is zero only for an empty input.
     */
    private final long mSizeBound;
    private final boolean mReuse;
    //indicates if this solution sequence was already iterated
    private boolean mIterated = false;
    /**
     * Variable indexes of the group-by keys; the same array is used by the builder's comparator,
     * so tape order and group detection agree.
     */
    private final int[] mGroupVars;
    /**
     * Maps each aggregate, already wrapped for DISTINCT and initialized, to the variable index
     * that receives its result; an empty map means only the distinct group keys are produced.
     */
    private final ObjectIntMap<Aggregate> mAggregates;
    private final MappingDictionary mDictionary;
    //indicates if the the separators should be aggregated
    private final boolean mAggSeparators;
    /**
     * One blank solution reused for every group boundary; the same instance is handed to
     * AggregatingIterator, so the group stream and the aggregator refer to one object.
     */
    private final Solution mSeparator;
    private final Functor mPrimaryFunctor;
    /**
     * True for sequences from build() and false for buildFlyweight(); only when true does close
     * dispose the aggregator, otherwise the builder keeps ownership of it.
     */
    private final boolean mCloseAggregator;
    /**
     * Only the iterator from the most recent iterator() call is kept, so close releases that one
     * and no earlier ones.
     */
    private CloseableIterator<Solution> mIterator;
    /**
     * Aggregates that are FixedSizeValueAggregate instances, in the same order the builder used
     * when inlining their inputs; passed to AggregatingFunctorIterator so it reads the slots in
     * that order.
     */
    private final FixedSizeValueAggregate[] mFixedSizeAggregates;


    /**
     * Private because instances come only from the builder's build methods, which pass the filled
     * aggregator and the builder's aggregate and functor choices.
     */
    private AggregatedMMSolutionSequence(final Aggregator theAggregator, SolutionFactory<?> theFactory,
                                         int[] theGroupVars, ObjectIntMap<Aggregate> theAggregates,
                                         MappingDictionary theDictionary, long theSizeBound, boolean theSecondaryAggregation,
                                         boolean theReuse, Functor thePrimaryFunctor, FixedSizeValueAggregate[] theFixedSizeAggregates, boolean theCloseAggregator) {
        mReuse = theReuse;
        mAggregator = theAggregator;
        mSolutionFactory = theFactory;
        mGroupVars = theGroupVars;
        mAggregates = theAggregates;
        mDictionary = theDictionary;
        mSizeBound = theSizeBound;
        // Created here once so that the separator instance stays the same across every iterator of
        // a re-iterable sequence.
        mSeparator = theFactory.newSolution();
        mPrimaryFunctor = thePrimaryFunctor;
        mCloseAggregator = theCloseAggregator;
        mAggSeparators = theSecondaryAggregation;
        mFixedSizeAggregates = theFixedSizeAggregates;
    }

    /**
     * Copies the current group-key values into theTarget by position; theTarget must have at least
     * mGroupVars.length entries.
     */
    private void copyGroupVars(Solution theNext, long[] theTarget) {
        for (int i = 0; i < mGroupVars.length; i++) {
            theTarget[i] = theNext.get(mGroupVars[i]);
        }
    }

    /**
     * Used when there are no aggregates: each tape element is decoded straight into its group-by
     * variables, yielding one solution per stored key.
     */
    private Iterator<Solution> noAggregationIterator(SolutionIO<Solution> theIO) {
        return new CloseableIterator.AbstractCloseableIterator<Solution>() {

            private final TapeIterator mCursor = mAggregator.getTapeIterator(mReuse);  //fetch the cursor to fetch the next element
            // A single target is filled and returned on every step, so a caller must read a
            // returned solution before advancing, because the next call overwrites it.
            private final Solution mTarget = mSolutionFactory.newSolution();    //used to copy element's attribute values into

            @Override
            protected Solution computeNext() {
                if (mCursor.hasNext()) {
                    final TapeElementInput aData = mCursor.next();
                    try {
                        // Rewinds the element input so writeTo reads from the element's first
                        // byte.
                        aData.setPosition(0);
                        theIO.writeTo(aData, mTarget, mGroupVars);
                    } catch (IOException theE) {
                        throw new OperatorException(theE);
                    }
                    return mTarget;
                } else {
                    return endOfData();
                }
            }

            @Override
            public void close() throws RuntimeException {
                Disposables.markReleased(this);
                mCursor.dispose();
            }
        };
    }

    @Override
    public CloseableIterator<Solution> iterator() {
        // Rejects a second iteration unless the sequence was built re-iterable, because the tape
        // iterator is requested with mReuse and a non-reusable tape is assumed to be consumed
        // once.
        Preconditions.checkArgument(!mIterated || mReuse, "The aggregated solution sequence is not reusable");
        LOGGER.trace("Requesting iterator for an aggregated solution sequence");

        //fetch the group by var and write it to the solution to be returned if there are no aggregates to apply
        final SolutionIO<Solution> aIO = mSolutionFactory.getSolutionIO();

        //init the iterator for the aggregation
        if (mAggregates.isEmpty()) {
            // The cast relies on noAggregationIterator returning an AbstractCloseableIterator.
            mIterator = (CloseableIterator<Solution>) noAggregationIterator(aIO);
            mIterated = true;
            return mIterator;
        }

        // A non-null primary functor means the aggregator already folded aggregate inputs during
        // insertion, so the functor iterator reads those results; otherwise raw solutions are
        // grouped and aggregated afterwards.
        mIterator = (mPrimaryFunctor == null) ?
                    getNonFunctorIterator(aIO) :
                    getFunctorIterator(aIO);

        return mIterator;
    }

    /**
     * Turns the sorted tape into a stream where groups are split by mSeparator and hands it to
     * AggregatingIterator. Example with a group key of 1, 1, 2: it yields sol1, sol2, then the
     * separator, then sol3 on the following call. Zero-length tape elements are also returned as
     * the separator.
     */
    private CloseableIterator<Solution> getNonFunctorIterator(final SolutionIO<Solution> theIO) {
        //this iterator returns the solutions with separators between the groups
        CloseableIterator<Solution> aGroupedSolutions = new CloseableIterator.AbstractCloseableIterator<Solution>() {
            //fetch the cursor to fetch the next element
            private final TapeIterator mCursor = mAggregator.getTapeIterator(mReuse);
            // Group-key values of the current group, compared against each new solution to detect
            // a group change.
            private long[] mPrevGroupVars = new long[mGroupVars.length];
            // Solution held back while the separator is returned; a non-null value is emitted
            // first on the next call.
            private Solution mPrevious = null;
            private boolean mFirst = true;

            @Override
            protected Solution computeNext() {
                //on a group change the separator is returned first and the held back solution on the next call
                if (mPrevious != null) {
                    // Clearing the held solution before returning it makes the call after this one
                    // read the tape again instead of repeating it.
                    final Solution aResult = mPrevious;
                    mPrevious = null;
                    return aResult;
                }

                if (mCursor.hasNext()) {                    //iterate over all solutions and aggregate within groups
                    final TapeElementInput aData = mCursor.next();
                    //this is the one of the separator types
                    if (aData.getElementLength() == 0) {
                        // A zero-length element carries no solution bytes and is treated as a
                        // group boundary.
                        return mSeparator;
                    }
                    final Solution aNext = theIO.getElement(aData);
                    //compare the grouped by var
                    if (!sameGroup(aNext) || mFirst) {
                        // The first solution and every group change start a new group, so its key
                        // becomes the reference for the following solutions.
                        copyGroupVars(aNext, mPrevGroupVars);
                        // No separator is emitted before the very first group, and none is emitted
                        // at all when separators are aggregated.
                        if (mAggSeparators || mFirst) {        //aggregate separators if the flag for aggregating them is set to true
                            mFirst = false;
                        } else {                                                //the group changed, return the separator first
                            // Holding the new group's first solution lets the separator go out
                            // first without losing that solution.
                            mPrevious = aNext;
                            return mSeparator;
                        }
                    }
                    return aNext;
                } else {
                    return endOfData();
                }
            }

            @Override
            public void close() throws RuntimeException {
                Disposables.markReleased(this);
                LOGGER.trace("Closing aggregator's iterator");
                mCursor.dispose();
            }

            private boolean sameGroup(Solution theNext) {  //checks if the group by values match the previous ones
                for (int i = 0; i < mGroupVars.length; i++) {
                    if (theNext.get(mGroupVars[i]) != mPrevGroupVars[i]) {
                        return false;
                    }
                }
                return true;
            }
        };
        // Set only once the grouped stream exists, so a precondition check in iterator() does not
        // count a call that failed earlier.
        mIterated = true;
        //using the tape iterator produce grouped solutions that should be aggregated by the AggregatingIterator
        return new AggregatingIterator(aGroupedSolutions, mSeparator, mSolutionFactory, mAggregates,
                mGroupVars, mDictionary);
    }

    /**
     * The aggregator already combined inputs through the functor, so the tape iterator goes
     * directly to AggregatingFunctorIterator together with the fixed-size aggregate order.
     */
    private CloseableIterator<Solution> getFunctorIterator(final SolutionIO<Solution> theIO) {
        mIterated = true;
        return new AggregatingFunctorIterator(theIO, mAggregator.getTapeIterator(mReuse),
                mSolutionFactory, mAggregates, mFixedSizeAggregates, mGroupVars, mDictionary);
    }


    /**
     * Based on the number of added solutions, so it is true only when nothing was added.
     */
    @Override
    public boolean isEmpty() {
        return mSizeBound == 0;
    }

    @Override
    public long size() {
        return mSizeBound;
    }

    /**
     * Marks the sequence released before the closed check, then closes the tracked iterator and
     * disposes the aggregator only on the first call; later calls do nothing more.
     */
    @Override
    public void close() {
        Disposables.markReleased(this);
        //if it was closed don't do anything
        if (!mClosed) {
            // Setting the flag first makes repeated close calls skip the iterator and aggregator
            // release.
            mClosed = true;
            if (mIterator != null) {
                mIterator.close();
                mIterator = null;
            }
            // Flyweight sequences leave disposal to the builder, which still owns the aggregator.
            if (mCloseAggregator) {
                mAggregator.dispose(mAggregator.getId());
            }
        }
    }

    /**
     * Builds a factory that creates one builder per operation tracker; the distinct filter
     * factories are created once and shared, while aggregates are re-created for every builder.
     */
    public static AggregatedSolutionSequence.AggregatedFactory factory(final int theSpillingBufferSize,
                                                                       final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                                                       final MemoryContext theMemoryContext,
                                                                       final SolutionFactory<?> theFactory,
                                                                       final int[] theGroupByVars, final Map<Integer, Aggregate> theAggregates,
                                                                       final MappingDictionary theDictionary,
                                                                       final SortType theSortType,
                                                                       final boolean theReIterable,
                                                                       final long theEstimateKeysCount,
                                                                       final long theEstimatedValuesCount) {

        // The estimated value count is narrowed to int here, so estimates above Integer.MAX_VALUE
        // wrap.
        DistinctLongsFilterFactory aLongsFilterFactory = MMSingleLongSolutionSet.longSetFactory(theSpillingBufferSize,
                theMemoryContext,
                theMemoryTypeUsageStrategy,
                (int) theEstimatedValuesCount);

        DistinctSolutionsFilterFactory aSolnFilterFactory = MMSolutionSet.factory(theSpillingBufferSize, theMemoryContext,
                theMemoryTypeUsageStrategy, theFactory,
                (int) theEstimatedValuesCount);

        // initAggregates runs inside the lambda, so each builder gets freshly wrapped and
        // initialized aggregate instances instead of sharing state with other builders.
        return theTracker -> new AggregatedBuilder(
                theFactory, theSpillingBufferSize, theMemoryContext,
                theMemoryTypeUsageStrategy, theTracker, theGroupByVars, initAggregates(theAggregates, theSortType, aLongsFilterFactory, aSolnFilterFactory),
                theDictionary, theReIterable, theEstimateKeysCount, theEstimatedValuesCount
        );
    }

    /**
     * Inverts the input map from result variable to aggregate into aggregate to variable, so a
     * cursor over the map yields both the aggregate and the index its result is written to.
     */
    private static ObjectIntMap<Aggregate> initAggregates(final Map<Integer, Aggregate> theAggregates,
                                                          final SortType theSortType,
                                                          final DistinctLongsFilterFactory theValuesFilterFactory,
                                                          final DistinctSolutionsFilterFactory theSolnFilterFactory) {
        final ObjectIntMap<Aggregate> aAggregates = new ObjectIntScatterMap<>(theAggregates.size());
        theAggregates.forEach((theVar, theAgg) -> {
            // Wraps the aggregate for DISTINCT handling using the given sort type and filter
            // factories before initializing it.
            final Aggregate aAgg = Aggregates.withDistinct(theAgg, theSortType, theValuesFilterFactory, theSolnFilterFactory);
            aAgg.initialize();
            aAggregates.put(aAgg, theVar);
        });
        return aAggregates;
    }

    /**
     * Fills a DefaultAggregator with solutions and decides, on the first added solution, whether
     * aggregate inputs are inlined for a functor. build, buildFlyweight, close and reset manage
     * who owns and disposes the aggregator.
     */
    private static final class AggregatedBuilder extends AbstractBuilder<DefaultAggregator> implements AggregatedSolutionSequence.AggregatedBuilder {

        private final SolutionFactory<?> mSolutionFactory;
        private final int[] mGroupVars;
        private final MemoryAccessor mAggregationResultsAccessor;
        private final CombinedByteReader mCombinedByteReader;
        private final FixedSizeValueAggregate[] mFixedSizeAggregates;
        /**
         * Shared result object reused by getLongValue; its value is overwritten on each call, so a
         * caller must use it before converting the next literal.
         */
        private final FixedSizeValueAggregate.PartialResult mValueOrError = new FixedSizeValueAggregate.PartialResult();
        private final ObjectIntMap<Aggregate> mAggregates;
        private final MappingDictionary mDictionary;
        private final boolean mReuse;
        private final Comparator mComparator;
        /**
         * Secondary aggregation policy; analyzeAggregates resets it to null, and a non-null value
         * is what build passes as the separator-aggregation flag.
         */
        private AggregationPolicy mSKPolicy = null;
        /**
         * Bytes for the long input slots, one per aggregate; the int type ids follow right after
         * this offset in the same buffer.
         */
        private final int mInlinedDataSlotSize;
        private final long mEstimatedKeysCount;
        private final long mEstimatedValuesCount;
        private Functor mPrimaryFunctor = null;
        private final ValueInliner mValueInliner;
        private final ValueSolution mValueSolution;

        AggregatedBuilder(final SolutionFactory<?> theSolutionFactory, final int theSpillingBufferSize,
                                 final MemoryContext theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                 final OperationTracker theTracker, final int[] theGroupVars,
                                 final ObjectIntMap<Aggregate> theAggregates, final MappingDictionary theDictionary,
                                 final boolean theReuse,
                                 final long theEstimateKeysCount,
                                 final long theEstimatedValuesCount) {

            // The solution IO from the factory becomes mSolutionIO in the base builder and is used
            // both for the comparator and for reading solution bytes.
            super(theSolutionFactory.getSolutionIO(), theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);
            mSolutionFactory = theSolutionFactory;
            mGroupVars = theGroupVars;
            mAggregates = theAggregates;
            mDictionary = theDictionary;
            mReuse = theReuse;
            mValueSolution = new ValueSolution();
            mValueInliner = ValueInlinerFactory.create();
            // Orders tape elements by all group-by variables, which is what lets the iterators
            // detect groups by comparing adjacent solutions.
            mComparator = SolutionComparators.multiKey(mGroupVars, mSolutionIO);
            mEstimatedKeysCount = theEstimateKeysCount;
            mEstimatedValuesCount = theEstimatedValuesCount;
            // data structure <long aggregationFunctionInput...><int aggregationFunctionResultType...>
            mInlinedDataSlotSize = (mAggregates.size() * Long.BYTES);
            // Layout example with three aggregates: 24 bytes of long inputs followed by 12 bytes
            // of int type ids, 36 bytes in total.
            final byte[] mBuffer = new byte[mInlinedDataSlotSize + (mAggregates.size() * Integer.BYTES)];
            // create memory accessor
            mAggregationResultsAccessor = UnsafeUtil.UNSAFE_AVAILABLE
                    ? new UnsafeByteArrayMemoryAccessor(mBuffer, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN)
                    : new ByteArrayMemoryAccessor(mBuffer, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            // init the combined solution byte reader
            mCombinedByteReader = new CombinedByteReader(mAggregationResultsAccessor, mBuffer.length);
            // Collects the FixedSizeValueAggregate instances in map iteration order; this order
            // defines each aggregate's slot position in the inlined buffer.
            final List<FixedSizeValueAggregate> aFixedSizeValueAggregates = new ArrayList<>(mAggregates.size());
            // collect the fixed size aggregates
            for (ObjectIntCursor<Aggregate> aAggregateCursor : mAggregates) {
                if (!(aAggregateCursor.key instanceof FixedSizeValueAggregate)) {
                    continue;
                }
                aFixedSizeValueAggregates.add((FixedSizeValueAggregate) aAggregateCursor.key);
            }
            mFixedSizeAggregates = aFixedSizeValueAggregates.toArray(new FixedSizeValueAggregate[aFixedSizeValueAggregates.size()]);
        }

        /**
         * Without a positive key estimate the aggregator uses its default sizing; otherwise both
         * estimates are narrowed to int for the sized constructor.
         */
        @Override
        DefaultAggregator initSequence(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker) {
            mSequence = (mEstimatedKeysCount <= 0)
                            ? new DefaultAggregator(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, mComparator, theOperationTracker)
                            : new DefaultAggregator(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, mComparator, (int) mEstimatedKeysCount, (int) mEstimatedValuesCount, theOperationTracker);
            // A secondary policy takes precedence; otherwise a functor chosen before this call is
            // installed at index 0.
            analyzeAggregates();
            if (mSKPolicy != null) {
                mSequence.setSecondaryAggregationPolicy(mSKPolicy);
            } else if (mPrimaryFunctor != null) {
                mSequence.setFunctor(mPrimaryFunctor, 0);
            }
            // With no aggregates, only unique group keys are aggregated, matching the
            // noAggregationIterator path.
            if (mAggregates.isEmpty()) {
                mSequence.aggregateUniqueKeys(true);
            }
            // The aggregator must be created and selected before any solution is put into the
            // sequence.
            mSequence.gotoAggregator(mSequence.createAggregator());
            return mSequence;
        }

        private void analyzeAggregates() {
            mSKPolicy = null;
        }

        /**
         * False for an empty map, so queries without aggregates never use a functor.
         */
        private boolean containsOnlyFunctorApplied() {
            if (mAggregates.size() == 0) {
                return false;
            }
            for (ObjectIntCursor<Aggregate> aAggregate : mAggregates) {
                if (!aAggregate.key.isFixedSizeAggregate()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Both the system property and the aggregate kinds must allow a functor.
         */
        private boolean useFunctor() {
            return FUNCTORS && containsOnlyFunctorApplied();
        }

        /**
         * Returns null when functors are not allowed, so callers can assign the result directly as
         * the chosen functor.
         */
        private Functor getFunctor() {
            if (!useFunctor()) return null;
            LOGGER.trace("Using a functor for counting solutions");
            return new CombinedFunctor(mFixedSizeAggregates, mSolutionIO, mSpillingBufferSize);
        }

        /**
         * Inspects only the first solution. A non-literal input or a literal whose datatype the
         * aggregate rejects disables the functor for the whole builder. Error results do not
         * disable it, and they are later stored with type id -1.
         */
        private void initFunctor(Solution theSolution) {
            mValueSolution.set(theSolution, mDictionary);
            for (FixedSizeValueAggregate aAggregate : mFixedSizeAggregates) {
                ValueOrError aValueOrError = aAggregate.getLiteralToInline(mValueSolution);
                if (!aValueOrError.isError()) {
                    final Value aValue = aValueOrError.value();
                    if (!(aValue instanceof Literal)) {
                        mPrimaryFunctor = null;
                        return;
                    }
                    final Literal aLiteral = (Literal) aValue;
                    if (!aAggregate.isAppropriateDataType(aLiteral.datatype())) {
                        mPrimaryFunctor = null;
                        return;
                    }
                }
            }
            // The functor is created and installed on the aggregator only after every aggregate
            // passed the check.
            mPrimaryFunctor = getFunctor();
            mSequence.setFunctor(mPrimaryFunctor, 0);
        }

        /**
         * Encodes a literal as 64 bits. Integral types become their numeric value and booleans
         * become 1 or 0. DECIMAL and DOUBLE become raw double bits, while FLOAT becomes its raw
         * int bits sign-extended to long. Dates go through the value inliner. Unsupported types
         * and values that cannot be converted give the shared Error result.
         */
        private FixedSizeValueAggregate.PartialResult getLongValue(final Literal theLiteral) {
            switch (theLiteral.datatype()) {
                case DATE:
                case DATETIME:
                    mValueOrError.mValue = mValueInliner.inline(theLiteral);
                    return mValueOrError;
                case BOOLEAN:
                    // true is stored as 1 and false as 0.
                    mValueOrError.mValue = (Literal.booleanValue(theLiteral)) ? 1 : 0;
                    return mValueOrError;
                case INT:
                case SHORT:
                case BYTE:
                case UNSIGNED_INT:
                case UNSIGNED_BYTE:
                case UNSIGNED_SHORT:
                    mValueOrError.mValue = Literal.intValue(theLiteral);
                    return mValueOrError;
                case DECIMAL:
                    try {
                        final BigDecimal aBigDecimal = Literal.decimalValue(theLiteral);
                        // A decimal is narrowed to double, so digits beyond double precision are
                        // lost before the bits are stored.
                        mValueOrError.mValue = Double.doubleToRawLongBits(aBigDecimal.doubleValue());
                        return mValueOrError;
                    } catch (NumberFormatException | ArithmeticException theE) {
                        return FixedSizeValueAggregate.PartialResult.Error;
                    }
                case INTEGER:
                    // Long-backed integer literals skip the BigInteger conversion.
                    if (theLiteral instanceof LongIntegerLiteral) {
                        try {
                            mValueOrError.mValue = Literal.longValue(theLiteral);
                            return mValueOrError;
                        } catch (NumberFormatException theE) {
                            return FixedSizeValueAggregate.PartialResult.Error;
                        }
                    }
                    try {
                        final BigInteger aBigInteger = Literal.integerValue(theLiteral);
                        // longValueExact throws ArithmeticException outside the long range; for
                        // example 2^63 ends up as an Error result.
                        mValueOrError.mValue = aBigInteger.longValueExact();
                    } catch (NumberFormatException | ArithmeticException theE) {
                        return FixedSizeValueAggregate.PartialResult.Error;
                    }
                    return mValueOrError;
                case LONG:
                case UNSIGNED_LONG:
                    mValueOrError.mValue = Literal.longValue(theLiteral);
                    return mValueOrError;
                case FLOAT:
                    // The int bits are widened to long, so a negative float such as -1.0 yields a
                    // long with the upper 32 bits set.
                    mValueOrError.mValue = Float.floatToRawIntBits(Literal.floatValue(theLiteral));
                    return mValueOrError;
                case DOUBLE:
                    mValueOrError.mValue = Double.doubleToRawLongBits(Literal.doubleValue(theLiteral));
                    return mValueOrError;
                default:
                    return FixedSizeValueAggregate.PartialResult.Error;
            }
        }

        /**
         * Fills the shared buffer for one solution. Aggregate i gets its long at offset i*8 and
         * its type id at mInlinedDataSlotSize + i*4. With three aggregates, aggregate 1 uses bytes
         * 8 to 15 and type offset 28. Any failure writes type id -1 and leaves that long slot
         * unchanged from the previous solution.
         */
        private void inlineAggregateValuesToSolution(Solution theSolution) {
            int aPosition = 0;
            mValueSolution.set(theSolution, mDictionary);
            for (FixedSizeValueAggregate aAggregate : mFixedSizeAggregates) {
                // Shifting by 2 multiplies the position by 4, the byte width of each int type id.
                final int aTypePosition = Utilities.multiplyIntPowerOfTwoAsInt(aPosition, 2);
                ValueOrError aValueOrError = aAggregate.getLiteralToInline(mValueSolution);
                // in case of an error the type is written as -1
                if (aValueOrError.isError()) {
                    // A -1 type id marks this aggregate's input as an error for the functor.
                    mAggregationResultsAccessor.putInt(mInlinedDataSlotSize + aTypePosition, -1);
                    aPosition++;
                    continue;
                }
                final Value aValue = aValueOrError.value();
                if (!(aValue instanceof Literal)) {
                    // in case of an error the type is written as -1
                    mAggregationResultsAccessor.putInt(mInlinedDataSlotSize + aTypePosition, -1);
                    aPosition++;
                    continue;
                }
                final Literal aLiteral = (Literal) aValue;
                final FixedSizeValueAggregate.PartialResult aLongValue = getLongValue(aLiteral);
                if (aLongValue.isError()) {
                    // in case of an error the type is written as -1
                    mAggregationResultsAccessor.putInt(mInlinedDataSlotSize + aTypePosition, -1);
                    aPosition++;
                    continue;
                }
                // Shifting by 3 multiplies the position by 8, the byte width of each long slot.
                final long aLongOffset = Utilities.multiplyLongPowerOfTwoAsLong(aPosition, 3);
                // try write the value to the memory
                mAggregationResultsAccessor.putLong(aLongOffset, aLongValue.mValue);
                // write data type id to the memory
                mAggregationResultsAccessor.putInt(mInlinedDataSlotSize + aTypePosition, aLiteral.datatype().getId());
                aPosition++;
            }
        }

        /**
         * Disposes through the aggregator's own id; it does nothing when no aggregator exists.
         */
        @Override
        void disposeSequence() {
            if (mSequence != null) {
                mSequence.dispose(mSequence.getId());
            }
        }

        @Override
        protected void addSolution(Solution theSolution) throws IOException {
            //decide on the functor when the first solution is added
            if (mSize == 0 && useFunctor()) {
                // The functor decision is made only when no solution has been counted yet, so it
                // is based on the first solution alone.
                initFunctor(theSolution);
            }
            // Once a functor is set, every solution carries inlined aggregate inputs, so the
            // functor receives a consistent record layout.
            if (mPrimaryFunctor != null) {
                //write the aggregate input values of theSolution into the inlined data buffer
                inlineAggregateValuesToSolution(theSolution);
                //combine the inlined values with the bytes of the solution
                mCombinedByteReader.setSourceByteReader(mSolutionIO.getReader(theSolution));
                // The combined reader is reused for every solution, so it is rewound before each
                // put.
                mCombinedByteReader.setPosition(0);
                add(mCombinedByteReader);
                return;
            }
            // Without a functor, only the solution's own bytes are stored and aggregation happens
            // later in AggregatingIterator.
            add(mSolutionIO.getReader(theSolution));
        }

        @Override
        void add(ByteReader reader) throws IOException {
            mSequence.put(reader);
        }

        /**
         * When theCloseable is true the resulting sequence owns the aggregator; an empty sequence
         * is returned when nothing was added or no aggregator exists.
         */
        private SolutionSequence build(boolean theCloseable) {
            //an empty sequence is returned if no solution was added
            return mSequence == null || mSize == 0 ?
                   SolutionSequences.empty() :
                   new AggregatedMMSolutionSequence(mSequence, mSolutionFactory, mGroupVars, mAggregates,
                           mDictionary, mSize, mSKPolicy != null, mReuse, mPrimaryFunctor, mFixedSizeAggregates,
                           theCloseable);
        }

        /**
         * Runs preBuild before wrapping, and the sequence disposes the aggregator on close.
         */
        @Override
        public SolutionSequence build() throws OperatorException {
            preBuild();
            return build(true);
        }

        /**
         * Skips preBuild and leaves the aggregator owned by the builder, so the builder's close or
         * reset still governs its lifetime.
         */
        @Override
        public SolutionSequence buildFlyweight() {
            return build(false);
        }

        /**
         * Disposes the aggregator only if no sequence was built, because a built sequence is then
         * responsible for it.
         */
        @Override
        public void close() throws OperatorException {
            if (!mBuilt) {
                LOGGER.trace("Closing aggregated builder");
                disposeSequence();
                mSequence = null;
            }
        }

        /**
         * Reuses the same aggregator by resetting it in place instead of disposing it, and clears
         * the built flag and the solution count.
         */
        @Override
        public void reset() {
            mBuilt = false;
            mSize = 0;
            if (mSequence != null) {
                LOGGER.trace("Resetting the aggregator");
                mSequence.reset(mSequence.getId());
            }
        }
    }
}

/*
 * Creates the fixed solution sequences: empty, empty sorted, singleton, and an immutable sequence
 * over a varargs array. It also creates builders that store solutions on the heap first, then move
 * them off-heap, then to disk as their estimated size grows. Three flowing builders share
 * GracefullyFlowAcrossStorageBuilder. Its add checks a running byte estimate against the limit for
 * the current tier. When the estimate is too large, add builds the current sequence, copies every
 * solution into a new builder for the next tier and continues there. Subclasses supply one builder
 * per tier and an overhead estimate, and must call init once their own fields are set.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.base.Memory;
import com.selrobex.common.collect.SkippingIteration;
import com.selrobex.common.collect.SkippingIterations;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.memory.MemoryPool;
import com.selrobex.common.memory.NotEnoughMemoryException;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.plan.eval.operator.util.ArraySolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.DiskSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.DiskSolutionTable;
import com.selrobex.drasator.plan.eval.operator.util.GroupifierHash;
import com.selrobex.drasator.plan.eval.operator.util.ImmutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.MemoryHashJoinTable;
import com.selrobex.drasator.plan.eval.operator.util.MutableMapSolutionTable;
import com.selrobex.drasator.plan.eval.operator.util.OffHeapSolutionTable;
import com.selrobex.drasator.plan.eval.operator.util.SortedDiskSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.SortedUnsafeSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.UnsafeSolutionSequence;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.Files;

import java.io.File;
import java.util.Arrays;

/**
 * Utility methods for creating and working with solution sequences.
 */
public final class SolutionSequences {

    /**
     * Throwing here means that even a reflective call to the constructor cannot produce an
     * instance.
     */
    private SolutionSequences() {
        throw new AssertionError();
    }

    /**
     * Returns an empty sequence
     *
     * @return an empty sequence
     */
    public static SolutionSequence empty() {
        // Every call returns the same shared instance; its equals is identity, so it is equal only
        // to itself.
        return EMPTY_SOLUTION_SEQUENCE;
    }

    /**
     * Returns one shared sorted instance whose iteration is an empty SkippingIteration; it does
     * not override equals, so comparisons are by identity.
     */
    public static SolutionSequence.SortedSolutionSequence emptySorted() {
        return EMPTY_SORTED_SEQUENCE;
    }

    /**
     * Returns a sequence containing just the specified solution
     * 
     * @param theSoln the solution to place in the sequence
     * @return the singleton sequence
     */
    public static SolutionSequence singleton(final Solution theSoln) {
        // Rejecting null here keeps mSolution non-null, which hashCode, equals and contains rely
        // on because they call methods on it.
        Preconditions.checkNotNull(theSoln);
        return new SingletonSolutionSequence(theSoln);
    }

    /**
     * Returns a sequence containing the solutions
     * @param theSolns the solutions to place in the sequence
     * @return the sequence containing the solutions
     */
    public static SolutionSequence of(final Solution... theSolns) {
        // A null array and a zero-length array both give the shared empty sequence; for example,
        // of() with no arguments returns EMPTY_SOLUTION_SEQUENCE.
        if (theSolns == null || theSolns.length == 0) {
            return empty();
        }
        else if (theSolns.length == 1) {
            // A single element goes through singleton, so a lone null element fails the null check
            // there.
            return singleton(theSolns[0]);
        }
        else {
            // Arrays.asList returns a list backed by the given array rather than a separate list.
            return new ImmutableSolutionSequence(Arrays.asList(theSolns));
        }
    }

    /**
     * Adds solutions in iteration order and returns the same builder typed as T, so the call can
     * be chained. If an add throws, the loop stops and solutions added before it stay in the
     * builder.
     */
    public static <T extends SolutionSequence.Builder> T addAll(final T theBuilder, final Iterable<Solution> theSolutions) throws OperatorException {
        for (Solution aEntry : theSolutions) {
            theBuilder.add(aEntry);
        }

        return theBuilder;
    }

    /**
     * Adds all of the {@code Solutions} to the mutable solution sequence
     *
     * @param theSeq       the {@link MutableSolutionSequence} to add to
     * @param theSolutions the {@link Solution}s to add to the sequence
     * @return true if all of the {@link Solution}s were added to the sequence, false otherwise
     */
    public static boolean addAll(final MutableSolutionSequence theSeq, final Iterable<Solution> theSolutions) {
        // Starting at true makes an empty iterable report true.
        boolean added = true;
        for (Solution aSoln : theSolutions) {
            // Every solution is passed to add; once one add returns false the result stays false.
            added = theSeq.add(aSoln) && added;
        }

        return added;
    }

    /**
     * Same rule as addAll: true for an empty iterable, and every solution is passed to remove even
     * after one remove returns false.
     */
    public static boolean removeAll(final MutableSolutionSequence theSeq, final Iterable<Solution> theSolutions) {
        boolean removed = true;
        for (Solution aSoln : theSolutions) {
            removed = theSeq.remove(aSoln) && removed;
        }

        return removed;
    }

    /**
     * A fixed one-element sequence. Its close does nothing, so one instance can be closed and
     * still be iterated.
     */
    private static final class SingletonSolutionSequence implements SolutionSequence {

        private final Solution mSolution;

        private SingletonSolutionSequence(final Solution theSolution) {
            mSolution = theSolution;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Uses the solution's hash, which keeps it consistent with equals. Two singletons
            // holding equal solutions compare equal and hash alike.
            return mSolution.hashCode();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(final Object theObj) {
            if (theObj == null) {
                return false;
            }
            if (theObj == this) {
                return true;
            }
            // Only another SingletonSolutionSequence can be equal. A different sequence type
            // holding the same single solution is not equal.
            if (theObj instanceof SingletonSolutionSequence) {
                SingletonSolutionSequence aSeq = (SingletonSolutionSequence) theObj;
                return mSolution.equals(aSeq.mSolution);
            }
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Iteration<Solution, OperatorException> iteration() {
            return Iterations.singletonIteration(mSolution);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean contains(final Solution theSolution) {
            // Membership is Solution.equals against the one stored solution; by the equals
            // contract a null argument gives false.
            return mSolution.equals(theSolution);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long size() {
            return 1;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws OperatorException {
            // NOP
        }
    }

    /**
     * Fixed empty sequence shared by every caller of empty(). Its close does nothing, so repeated
     * closes by different callers do no harm.
     */
    private static final SolutionSequence EMPTY_SOLUTION_SEQUENCE = new SolutionSequence() {

        /**
         * {@inheritDoc}
         */
        @Override
        public Iteration<Solution, OperatorException> iteration() {
            return Iterations.emptyIteration();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean contains(final Solution theSolution) {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isEmpty() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long size() {
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(final Object theObj) {
            // Identity equality with hash 0 means two empty sequences of other types never compare
            // equal to this one.
            return theObj == this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws OperatorException {
            // NOP - nothing to close
        }

    };

    /**
     * Passing this as the in-memory limit makes canFitOnHeap measure against the heap still free,
     * Memory.max() minus Memory.used(), instead of a fixed byte count.
     */
    public static final long ENTIRE_HEAP = Long.MAX_VALUE;

    /**
     * Passing this as the off-heap limit makes canFitOffHeap always true. The off-heap tier then
     * moves to disk only when a builder throws NotEnoughMemoryException.
     */
    public static final long ENTIRE_OFF_HEAP = Long.MAX_VALUE;

    /**
     * 100 MB
     */
    public static final long DEFAULT_MAX_HEAP = 100 * 1024 * 1024L;

    /**
     * 100MB
     */
    public static final long DEFAULT_MAX_OFF_HEAP = 100 * 1024 * 1024L; // 100 MB

    /**
     * The smaller of 50 MB and a tenth of the maximum heap.
     */
    private static final long MIN_HEAP = Math.min(50 * 1024 * 1024L, (long) (Memory.max() * 0.1));


    /**
     * Uses the default 100 MB limits for both heap and off-heap, with a caller-chosen starting
     * tier.
     */
    public static SolutionTable.SolutionTableBuilder flowingTableBuilder(final int[] theKeys,
                                                           final boolean theGroupify,
                                                           final boolean theOrdered,
                                                           final MemoryPool theMemoryPool,
                                                           final Storage theStorage) {
        return flowingTableBuilder(theKeys, theGroupify, theOrdered, theMemoryPool, DEFAULT_MAX_HEAP, DEFAULT_MAX_OFF_HEAP, theStorage);
    }

    /**
     * Default limits, starting in the Memory tier.
     */
    public static SolutionTable.SolutionTableBuilder flowingTableBuilder(final int[] theKeys,
                                                           final boolean theGroupify,
                                                           final boolean theOrdered,
                                                           final MemoryPool theMemoryPool) {
        return flowingTableBuilder(theKeys, theGroupify, theOrdered, theMemoryPool, DEFAULT_MAX_HEAP, DEFAULT_MAX_OFF_HEAP, Storage.Memory);
    }

    /**
     * Caller-chosen limits, starting in the Memory tier.
     */
    public static SolutionTable.SolutionTableBuilder flowingTableBuilder(final int[] theKeys,
                                                           final boolean theGroupify,
                                                           final boolean theOrdered,
                                                           final MemoryPool theMemoryPool,
                                                           final long theMaxInMemory,
                                                           final long theMaxOffHeap) {
        return flowingTableBuilder(theKeys, theGroupify, theOrdered, theMemoryPool, theMaxInMemory, theMaxOffHeap, Storage.Memory);
    }

    /**
     * The storage level under which all data may be flow.
     */
    public static enum Storage {
        /**
         * Tiers in the order add moves through them. Storage only ever moves forward, and a
         * builder that starts at Disk skips all size checks.
         */
        Memory, OffHeap, Disk
    }

    /**
     * Every flowingTableBuilder overload ends here; the keys array is kept as given and is used by
     * the tier builders.
     */
    public static SolutionTable.SolutionTableBuilder flowingTableBuilder(final int[] theKeys,
                                                                         final boolean theGroupify,
                                                                         final boolean theOrdered,
                                                                         final MemoryPool theMemoryPool,
                                                                         final long theMaxInMemory,
                                                                         final long theMaxOffHeap,
                                                                         final Storage theStorage) {
        return new FlowingSolutionTableBuilder(theKeys, theGroupify, theOrdered, theMemoryPool, theMaxInMemory, theMaxOffHeap, theStorage);
    }

    /**
     * Sequence builders mirror the table overloads: defaults are 100 MB for each limit and Memory
     * when no tier is given.
     */
    public static SolutionSequence.Builder flowingBuilder(final MemoryPool theMemoryPool, final Storage theStorage) {
        return flowingBuilder(theMemoryPool, DEFAULT_MAX_HEAP, DEFAULT_MAX_OFF_HEAP, theStorage);
    }

    public static SolutionSequence.Builder flowingBuilder(final MemoryPool theMemoryPool) {
        return flowingBuilder(theMemoryPool, DEFAULT_MAX_HEAP, DEFAULT_MAX_OFF_HEAP, Storage.Memory);
    }

    public static SolutionSequence.Builder flowingBuilder(final MemoryPool theMemoryPool,
                                                          final long theMaxInMemory,
                                                          final long theMaxOffHeap) {
        return flowingBuilder(theMemoryPool, theMaxInMemory, theMaxOffHeap, Storage.Memory);
    }

    public static SolutionSequence.Builder flowingBuilder(final MemoryPool theMemoryPool,
                                                          final long theMaxInMemory,
                                                          final long theMaxOffHeap,
                                                          final Storage theStorage) {
        return new FlowingSequenceBuilder(theMemoryPool,
                                          theMaxInMemory,
                                          theMaxOffHeap,
                                          theStorage);
    }

    /**
     * Sorted builders need the comparator in every tier, and the duplicates flag is used only by
     * the disk tier.
     */
    public static SolutionSequence.SortedBuilder flowingSortedBuilder(final SolutionComparator theSolutionComparator, final boolean theHasDuplicates, final MemoryPool theMemoryPool, final Storage theStorage) {
        return flowingSortedBuilder(theSolutionComparator, theHasDuplicates, theMemoryPool, DEFAULT_MAX_HEAP, DEFAULT_MAX_OFF_HEAP, theStorage);
    }

    public static SolutionSequence.SortedBuilder flowingSortedBuilder(final SolutionComparator theSolutionComparator, final boolean theHasDuplicates, final MemoryPool theMemoryPool) {
        return flowingSortedBuilder(theSolutionComparator, theHasDuplicates, theMemoryPool, DEFAULT_MAX_HEAP, DEFAULT_MAX_OFF_HEAP, Storage.Memory);
    }

    /**
     * This overload always starts in the Memory tier, whatever limits are passed.
     */
    public static SolutionSequence.SortedBuilder flowingSortedBuilder(final SolutionComparator theSolutionComparator, final boolean theHasDuplicates, final MemoryPool theMemoryPool, final long theMaxInMemory, final long theMaxOffHeap) {
        return new FlowingSortedSequenceBuilder(theSolutionComparator,
                                                theHasDuplicates,
                                                theMemoryPool,
                                                theMaxInMemory,
                                                theMaxOffHeap,
                                                Storage.Memory);
    }

    public static SolutionSequence.SortedBuilder flowingSortedBuilder(final SolutionComparator theSolutionComparator, final boolean theHasDuplicates, final MemoryPool theMemoryPool, final long theMaxInMemory, final long theMaxOffHeap, final Storage theStorage) {
        return new FlowingSortedSequenceBuilder(theSolutionComparator,
                                                theHasDuplicates,
                                                theMemoryPool,
                                                theMaxInMemory,
                                                theMaxOffHeap,
                                                theStorage);
    }

    /**
     * Builder is the builder interface each subclass itself implements. That is why add can cast
     * this to Builder, and build can cast the current builder's result to Sequence.
     */
    public abstract static class GracefullyFlowAcrossStorageBuilder<Builder extends SolutionSequence.Builder, Sequence extends SolutionSequence> {
        /**
         * The maximum number of bytes in memory before off-heap storage is used.
         */
        private final long mMaxInMemory;

        /**
         * The maximum number of bytes off memory before disk storage is used.
         */
        private final long mMaxOffHeap;

        /**
         * The type of storage we are currently using; changes based on capacity and allocation limitations.
         */
        private Storage mStorage = Storage.Memory;

        /**
         * The estimated number of bytes stored by the current builder.
         */
        protected long mCurrentStoredData = 0;

        /**
         * Counts every solution accepted by a tier builder since creation; it is not reset when
         * data moves to a new tier.
         */
        protected long mStoredSolutions = 0;

        // The builder currently in use
        private Builder mCurrentBuilder;

        /**
         * Read once when the class initializes, so later changes in the maximum heap are not seen
         * by canFitOnHeap.
         */
        private static final long MAX = Memory.max();

        /**
         * The constructor does not create a builder, because the tier factory methods read
         * subclass fields that are unset while this constructor runs. Subclasses call init as
         * their last step.
         */
        protected GracefullyFlowAcrossStorageBuilder(final long theMaxInMemory, final long theMaxOffHeap, final Storage theStorage) {
            mMaxInMemory = theMaxInMemory;
            mMaxOffHeap = theMaxOffHeap;
            mStorage = theStorage;
        }

        /**
         * Creates the first builder for the starting tier. Until this runs, mCurrentBuilder is
         * null and add, build and close would fail.
         */
        protected final void init() {
            switch (mStorage) {
                case Memory:
                    mCurrentBuilder = memoryBuilder();
                    break;
                case OffHeap:
                    mCurrentBuilder = offHeapBuilder();
                    break;
                case Disk:
                    mCurrentBuilder = diskBuilder();
                    break;
                default:
                    break;
            }
        }

        protected abstract Builder memoryBuilder();
        protected abstract Builder offHeapBuilder();
        protected abstract Builder diskBuilder();

        /**
         * mStorage changes only after flowToNext returns normally, so a failed copy leaves the
         * tier field at Memory.
         */
        public void flowOffHeap() throws OperatorException {
            flowToNext(offHeapBuilder());

            mStorage = Storage.OffHeap;
        }

        /**
         * Flow to disk.
         */
        private void flowToDisk() throws OperatorException {
            // Can be reached from either the Memory or the OffHeap tier; each call creates a fresh
            // disk builder.
            flowToNext(diskBuilder());

            mStorage = Storage.Disk;
        }

        /**
         * Moves all data to theNextBuilder. The old builder, the sequence it built and that
         * sequence's iteration are all registered for closing, so the finally block releases them
         * whether the copy succeeds or not.
         */
        private void flowToNext(Builder theNextBuilder) throws OperatorException {
            CloseableCloser aCloser = CloseableCloser.create();
            try {
                aCloser.register(mCurrentBuilder);

                SolutionSequence aSeq = aCloser.register(mCurrentBuilder.build());

                Iteration<Solution, OperatorException> aIter = aCloser.register(aSeq.iteration());

                while (aIter.hasNext()) {
                    theNextBuilder.add(aIter.next());
                }

                // mCurrentBuilder is switched before the finally block runs, so only the old
                // tier's resources are closed; the new builder stays open.
                mCurrentBuilder = theNextBuilder;
            }
            catch (OperatorException e) {
                aCloser.register(theNextBuilder); // will be closed in case of an exception

                throw e;
            }
            finally {
                // If closing throws, that exception replaces any OperatorException already
                // propagating from the try block, as Java finally semantics dictate.
                try {
                    aCloser.close();
                }
                catch (Exception e) {
                    // An OperatorException from closing is rethrown unchanged; any other exception
                    // is wrapped in an OperatorException.
                    Throwables.propagateIfInstanceOf(e, OperatorException.class);
                    throw new OperatorException(e);
                }
            }
        }

        /**
         * Check if the current usage plus the overhead stays below what we estimate to be available on the heap.
         *
         * @return {@code true} if the expected usage is below the estimate for available memory
         */
        private boolean canFitOnHeap() {
            // Example with a fixed 100 MB limit and a table builder adding 25% overhead: 70 MB
            // stored gives 87.5 MB, which fits. 80 MB stored gives 100 MB, which is not below 100
            // MB, so add moves off the heap.
            long aMemLeft = mMaxInMemory == ENTIRE_HEAP ? MAX - Memory.used() : mMaxInMemory;

            // The check runs before the incoming solution's size is counted, so a tier can exceed
            // its limit by the size of the solution being added.
            final long aUsage = mCurrentStoredData + overhead();

            return aUsage < aMemLeft;
        }

        private boolean canFitOffHeap() {
            final long aUsage = mCurrentStoredData + overhead();

            // The Long.MAX_VALUE test comes first, so an unlimited off-heap tier never overflows
            // on size; otherwise the same overhead rule as on the heap applies.
            return mMaxOffHeap == Long.MAX_VALUE || aUsage < mMaxOffHeap;
        }

        /**
         * Accounting comes first: it may move all stored data to a new tier before the solution is
         * handed to mCurrentBuilder. In the Disk tier only the count changes.
         */
        public final Builder add(final Solution theSolution) throws OperatorException {
            switch (mStorage) {
                case Memory:
                    if (canFitOnHeap()) {
                        mCurrentStoredData += Solutions.sizeOf(theSolution);
                    }
                    else if (mMaxOffHeap > 0) {
                        flowOffHeap();

                        // Re-estimates the moved data as count times the off-heap size of a
                        // solution as wide as the incoming one. For example, 1,000 stored
                        // solutions each estimated at S bytes give 1,000 × S. This is exact only
                        // when all solutions have the same size.
                        mCurrentStoredData = mStoredSolutions * Solutions.offHeapSizeOf(theSolution.size());

                        mCurrentStoredData += Solutions.sizeOf(theSolution);
                    }
                    else {
                        // After moving to disk the byte estimate is no longer updated, since the
                        // Disk tier does no size checks.
                        flowToDisk();
                    }
                    break;
                case OffHeap:
                    if (canFitOffHeap()) {
                        mCurrentStoredData += Solutions.offHeapSizeOf(theSolution.size());
                    }
                    else {
                        flowToDisk();
                    }
                    break;
                default:
                    break;
            }

            // A NotEnoughMemoryException from the tier builder moves everything to disk and
            // retries this solution once; an exception from the retry propagates to the caller.
            try {
                mCurrentBuilder.add(theSolution);
                // Counted only after a successful add, so a failed solution is not included in the
                // off-heap re-estimate.
                mStoredSolutions++;
            }
            catch (NotEnoughMemoryException e) {
                flowToDisk();

                mCurrentBuilder.add(theSolution);
                mStoredSolutions++;
            }

            return (Builder) this;
        }

        /**
         * Extra bytes assumed beyond the stored data. The table builder adds 25%, the sorted
         * builder adds twice the data, and the plain sequence builder adds nothing.
         */
        protected long overhead() {
            return 0;
        }

        /**
         * Builds from whichever tier currently holds the data.
         */
        public Sequence build() throws OperatorException {
            return (Sequence) mCurrentBuilder.build();
        }

        /**
         * Only the current builder is closed here; builders from earlier tiers were closed when
         * their data moved.
         */
        public void close() throws OperatorException {
            mCurrentBuilder.close();
        }
    }

    /**
     * Builds a table keyed on mKeys. mGroupify picks grouping table types in each tier, and
     * mOrdered matters only on the heap.
     */
    private static final class FlowingSolutionTableBuilder extends GracefullyFlowAcrossStorageBuilder<SolutionTable.SolutionTableBuilder, SolutionTable> implements SolutionTable.SolutionTableBuilder {
        private final int[] mKeys;
        private final MemoryPool mMemoryPool;
        private final boolean mGroupify;
        private final boolean mOrdered;

        protected FlowingSolutionTableBuilder(final int[] theKeys, final boolean theGroupify, final boolean theOrdered, final MemoryPool theMemoryPool, final long theMaxInMemory, final long theMaxOffHeap, final Storage theStorage) {
            super(theMaxInMemory, theMaxOffHeap, theStorage);
            mMemoryPool = theMemoryPool;
            mGroupify = theGroupify;
            mOrdered = theOrdered;
            mKeys = theKeys;
            // init runs last so memoryBuilder sees mKeys, mGroupify and mOrdered already assigned.
            init();
        }

        @Override
        protected long overhead() {
            // Estimates total footprint as 1.25 times the stored data. For example, 40 MB of
            // solutions counts as 50 MB against the limit.
            return (long) (0.25 * mCurrentStoredData);
        }

        @Override
        protected SolutionTable.SolutionTableBuilder memoryBuilder() {
            // On the heap, grouping uses an ordered map table or a hash table depending on
            // mOrdered; without grouping, a hash join table is built over the keys.
            if (mGroupify) {
                if (mOrdered) {
                    return MutableMapSolutionTable.orderedSolution(mKeys.length);
                }
                else {
                    return GroupifierHash.builder();
                }
            }
            else {
                return new MemoryHashJoinTable(mKeys);
            }
        }

        @Override
        protected SolutionTable.SolutionTableBuilder offHeapBuilder() {
            if (mGroupify) {
                // The off-heap grouping builder takes only the key count and does not use
                // mOrdered.
                return OffHeapSolutionTable.groupifyBuilder(mMemoryPool, mKeys.length);
            }
            else {
                // mGroupify is always false in this branch, so the off-heap builder is asked for a
                // plain table.
                return OffHeapSolutionTable.builder(mMemoryPool, mKeys, mGroupify, false);
            }
        }

        @Override
        protected SolutionTable.SolutionTableBuilder diskBuilder() {
            // Each move to disk creates a new temporary directory with Guava's Files.createTempDir
            // and passes it on for the disk table.
            File aDir = SortedDiskSolutionSequence.createTempDir(Files.createTempDir());

            if (mGroupify) {
                return DiskSolutionTable.orderedBuilder(aDir, mKeys.length);
            }
            else {
                // As in offHeapBuilder, mGroupify is false in this branch.
                return DiskSolutionTable.builder(aDir, mKeys, mGroupify);
            }
        }
    }

    /**
     * Unsorted sequence builder. It keeps the default zero overhead, so only the stored bytes
     * count against each limit.
     */
    private static final class FlowingSequenceBuilder extends GracefullyFlowAcrossStorageBuilder<SolutionSequence.Builder, SolutionSequence> implements SolutionSequence.Builder {

        private final MemoryPool mMemoryPool;

        protected FlowingSequenceBuilder(final MemoryPool theMemoryPool, final long theMaxInMemory, final long theMaxOffHeap, final Storage theStorage) {
            super(theMaxInMemory, theMaxOffHeap, theStorage);
            mMemoryPool = theMemoryPool;
            // init runs after mMemoryPool is assigned, because offHeapBuilder needs the pool when
            // the sequence starts off-heap.
            init();
        }

        @Override
        protected SolutionSequence.Builder memoryBuilder() {
            return LinkedSolutionSequence.builder();
        }

        @Override
        protected SolutionSequence.Builder offHeapBuilder() {
            return UnsafeSolutionSequence.builder(mMemoryPool);
        }

        @Override
        protected SolutionSequence.Builder diskBuilder() {
            // Every disk builder gets its own new temporary directory.
            return DiskSolutionSequence.builder(Files.createTempDir());
        }
    }

    /**
     * Sorted variant: each tier's builder receives the comparator, so the sequence keeps its
     * ordering whichever tier holds the data.
     */
    private static final class FlowingSortedSequenceBuilder extends GracefullyFlowAcrossStorageBuilder<SolutionSequence.SortedBuilder, SolutionSequence.SortedSolutionSequence> implements SolutionSequence.SortedBuilder {
        private final SolutionComparator mSolutionComparator;
        private final MemoryPool mMemoryPool;
        private final boolean mHasDuplicates;

        protected FlowingSortedSequenceBuilder(final SolutionComparator theSolutionComparator, final boolean theHasDuplicates, final MemoryPool theMemoryPool, final long theMaxInMemory, final long theMaxOffHeap, final Storage theStorage) {
            super(theMaxInMemory, theMaxOffHeap, theStorage);
            mSolutionComparator = theSolutionComparator;
            mMemoryPool = theMemoryPool;
            mHasDuplicates = theHasDuplicates;
            init();
        }

        @Override
        protected long overhead() {
            // Shifting left by one doubles the value, so the footprint is three times the stored
            // data. With a 100 MB limit, data moves off the heap once about 33.4 MB is stored.
            return mCurrentStoredData << 1;
        }

        @Override
        protected SolutionSequence.SortedBuilder memoryBuilder() {
            return ArraySolutionSequence.builder(mSolutionComparator);
        }

        @Override
        protected SolutionSequence.SortedBuilder offHeapBuilder() {
            return SortedUnsafeSolutionSequence.builder(mMemoryPool, mSolutionComparator);
        }

        @Override
        protected SolutionSequence.SortedBuilder diskBuilder() {
            return SortedDiskSolutionSequence.builder(mSolutionComparator, mHasDuplicates);
        }
    }

    /**
     * Without equals or hashCode overrides this shared instance compares by identity. Unlike the
     * unsorted empty sequence, its iteration is a SkippingIteration.
     */
    private static final SolutionSequence.SortedSolutionSequence EMPTY_SORTED_SEQUENCE = new SolutionSequence.SortedSolutionSequence() {
        @Override
        public boolean contains(final Solution theSolution) throws OperatorException {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public long size() {
            return 0;
        }

        @Override
        public void close() throws OperatorException {

        }

        @Override
        public SkippingIteration<Solution, OperatorException> iteration() throws OperatorException {
            return SkippingIterations.empty();
        }
    };
}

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
import com.selrobex.drasator.plan.eval.operator.util.ImmutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionLookupTable;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;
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
 * Class with utility methods and constants related to SolutionSequences
 * 
 */
public final class SolutionSequences {

	/**
	 * Throws even when reached through reflection, so no instance is ever created.
	 */
	private SolutionSequences() {
		throw new AssertionError();
	}

	/**
	 * Get an empty solution sequence
	 * 
	 * @return the empty solution sequence
	 */
	public static SolutionSequence empty() {
		return EMPTY_SOLUTION_SEQUENCE;
	}

	/**
	 * Get an empty sorted solution sequence
	 * 
	 * @return the empty sorted solution sequence
	 */
	public static SolutionSequence.SortedSolutionSequence emptySorted() {
		return EMPTY_SORTED_SEQUENCE;
	}

	/**
	 * Get a singleton solution sequence with the given solution
	 * 
	 * @param theSoln the solution
	 * @return the singleton solution sequence
	 * @throws NullPointerException if {@code theSoln} is {@code null}
	 */
	public static SolutionSequence singleton(Solution theSoln) {
		Preconditions.checkNotNull(theSoln);
		return new SingletonSolutionSequence(theSoln);
	}

    /**
     * Creates a solution sequence from the given varargs, where the order
     * of solutions is same as in the given array.
     *
     * @param theSolns the solutions
     * @return the solution sequence
     */
    public static SolutionSequence of(Solution... theSolns) {
        // A null or empty array maps to the shared empty sequence. A single element maps to a
        // singleton, which rejects a null element with NullPointerException.
        if (theSolns == null || theSolns.length == 0) {
            return empty();
        }
        else if (theSolns.length == 1) {
            return SolutionSequences.singleton(theSolns[0]);
        }

        // Arrays.asList is a view over theSolns, not a copy.
        return new ImmutableSolutionSequence(Arrays.asList(theSolns));
    }

	/**
	 * Add all of the entries in {@code theSolutions} to {@code theBuilder} and return it.
	 * 
	 * @param theBuilder the builder
	 * @param theSolutions the solutions
	 * @return {@code theBuilder}
	 * @throws OperatorException
	 */
	public static <T extends SolutionSequence.Builder> T addAll(T theBuilder, Iterable<Solution> theSolutions) throws OperatorException {
		// Each add's return value is ignored. An exception stops the loop with earlier solutions
		// already added.
		for (Solution aEntry : theSolutions) {
			theBuilder.add(aEntry);
		}

		return theBuilder;
	}

	/**
	 * Add all of the solutions in {@code theSolutions} to {@code theSeq} and
	 * return if all of them were added.
	 * 
	 * @param theSeq the solutions
	 * @param theSolutions the solutions to add
	 * @return true if all of the solutions were added
	 */
	public static boolean addAll(MutableSolutionSequence theSeq, Iterable<Solution> theSolutions) {
		boolean added = true;
		for (Solution aSoln : theSolutions) {
			// theSeq.add is evaluated first, so every solution is attempted even after one add
			// returns false; the result only reports it. An empty iterable
			// returns true.
			added = theSeq.add(aSoln) && added;
		}

		return added;
	}

	/**
	 * Remove all of the solutions in {@code theSolutions} from {@code theSeq} and
	 * return if all of them were removed.
	 * 
	 * @param theSeq the solutions
	 * @param theSolutions the solutions to remove
	 * @return true if all of the solutions were removed
	 */
	public static boolean removeAll(MutableSolutionSequence theSeq, Iterable<Solution> theSolutions) {
		boolean removed = true;
		for (Solution aSoln : theSolutions) {
			// theSeq.remove is evaluated first, so a remove is attempted for every solution. An
			// empty iterable returns true.
			removed = theSeq.remove(aSoln) && removed;
		}

		return removed;
	}

	/**
	 * Shared instance. Equality is identity and close does nothing, so it can be handed out and
	 * closed any number of times.
	 */
	private static final SolutionSequence EMPTY_SOLUTION_SEQUENCE = new SolutionSequence() {
		@Override
		public Iteration<Solution, OperatorException> iteration() {
			return Iterations.emptyIteration();
		}

		@Override
		public boolean contains(Solution theSolution) {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public long size() {
			return 0L;
		}

		@Override
		public int hashCode() {
			// it's the empty seq
			return 0;
		}

		@Override
		public boolean equals(Object theObj) {
			return theObj == this;
		}

		@Override
		public void close() throws OperatorException {
			// ignored
		}
	};

	/** Represents an amount of memory, in bytes, that is so large it represents the entire available heap */
	public static final long ENTIRE_HEAP = Long.MAX_VALUE;

	/** Represents an amount of memory, in bytes, that is so large it represents the entire available direct memory */
	public static final long ENTIRE_OFF_HEAP = Long.MAX_VALUE;

    /* Default limits of 100 MB for heap and off-heap storage before flowing to the next storage level */
    public static final long DEFAULT_MAX_HEAP;
    public static final long DEFAULT_MAX_OFF_HEAP;

    static {
        long aMaxHeap = 100;
        aMaxHeap *= 1024; // KB
        aMaxHeap *= 1024; // MB
        // 100 * 1024 * 1024 = 104,857,600, computed in long.
        DEFAULT_MAX_HEAP = aMaxHeap; // bytes

        long aMaxDirect = 100;
        aMaxDirect *= 1024; // KB
        aMaxDirect *= 1024; // MB
        // The same 104,857,600 bytes as the heap default.
        DEFAULT_MAX_OFF_HEAP = aMaxDirect; // bytes
    }

    /**
     * Equal only to another SingletonSolutionSequence holding an equal solution. A different
     * sequence type holding the same one solution is not equal. Its hash is the solution's hash,
     * and close is a no-op.
     */
    private static final class SingletonSolutionSequence implements SolutionSequence {
        private final Solution mSolution;

		private SingletonSolutionSequence(Solution theSolution) {
            mSolution = theSolution;
        }

		@Override
        public int hashCode() {
            return mSolution.hashCode();
        }

		@Override
        public boolean equals(Object theObj) {
            if (theObj == null) {
                return false;
            }
            else if (theObj == this) {
                return true;
            }
            else if (theObj instanceof SingletonSolutionSequence) {
                SingletonSolutionSequence aSeq = (SingletonSolutionSequence) theObj;
                return mSolution.equals(aSeq.mSolution);
            }

            return false;
        }

        public Iteration<Solution,OperatorException> iteration() {
           return Iterations.singletonIteration(mSolution);
        }

        public boolean contains(Solution theSolution) {
           return mSolution.equals(theSolution);
        }

        public boolean isEmpty() {
           return false;
        }

        public long size() {
           return 1L;
        }

        public void close() throws OperatorException {

        }
    }

    /**
     * Create a {@link SolutionSequence.Builder} that will copy {@link Solution}s
     * when adding them to the delegate builder {@code theBuilder}.
     *
     * This is useful to capture mutable Solution acquired from an iterable.
     *
     * @param theBuilder the delegate builder
     * @return a {@link SolutionSequence.Builder}
     */
    public static SolutionSequence.Builder copyingBuilder(final SolutionSequence.Builder theBuilder) {
        return new SolutionSequence.Builder() {
            @Override
            public boolean add(Solution theSolution) throws OperatorException {
                // Copies before delegating, so the delegate never holds an instance the source may
                // reuse and overwrite.
                return theBuilder.add(theSolution.copy());
            }

            @Override
            public SolutionSequence build() throws OperatorException {
                return theBuilder.build();
            }

            @Override
            public void close() throws OperatorException {
                theBuilder.close();
            }
        };
    }

    /**
     * Get a default solution table builder that gracefully flows between implementations as memory
     * becomes constrained.
     *
     * @param theKeys the desired key attributes
     * @param theGroupify if true, solutions added to this table will be treated as distinct and will be grouped post recipe.
     * @param theMemoryPool the memory pool
     * @param theStorage the storage
     * @return the builder
     */
    public static SolutionTable.SolutionTableBuilder flowingTableBuilder(int[] theKeys, boolean theGroupify, MemoryPool theMemoryPool, SolutionSequences.Storage theStorage) {
        return flowingTableBuilder(theKeys, theGroupify, theMemoryPool, DEFAULT_MAX_HEAP, DEFAULT_MAX_OFF_HEAP, theStorage);
    }

    /**
     * Get a default solution table builder that gracefully flows between implementations as memory
     * becomes constrained.
     *
     * @param theKeys the desired key attributes
     * @param theGroupify if true, solutions added to this table will be treated as distinct and will be grouped post recipe.
     * @param theMemoryPool the memory pool
     * @return the builder
     */
    public static SolutionTable.SolutionTableBuilder flowingTableBuilder(int[] theKeys, boolean theGroupify, MemoryPool theMemoryPool) {
        return flowingTableBuilder(theKeys, theGroupify, theMemoryPool, DEFAULT_MAX_HEAP, DEFAULT_MAX_OFF_HEAP, Storage.Memory);
    }

    /**
     * Get a default solution table builder that gracefully flows between implementations as memory
     * becomes constrained.
     *
     * @param theKeys the desired key attributes
     * @param theGroupify if true, solutions added to this table will be treated as distinct and will be grouped post recipe.
     * @param theMemoryPool the memory pool
     * @param theMaxInMemory the maximum number of bytes to hold in memory
     * @param theMaxOffHeap the maximum number of bytes to hold in off-heap memory. Note, if {@code theMaxOffHeap = 0}, off-heap solutions will not be used at all
     * @return the builder
     */
    public static SolutionTable.SolutionTableBuilder flowingTableBuilder(int[] theKeys, boolean theGroupify, MemoryPool theMemoryPool, long theMaxInMemory, long theMaxOffHeap) {
        return flowingTableBuilder(theKeys, theGroupify, theMemoryPool, theMaxInMemory, theMaxOffHeap, Storage.Memory);
    }

   /**
    * Simple way to enumerate where we want to put the intermediary data for this builder.
    */
    public enum Storage {
       /**
        * Listed in flow order. Data only ever moves from Memory to OffHeap to Disk.
        */
       Memory, OffHeap, Disk;

    }

    /**
     * Get a default solution table builder that gracefully flows between implementations as memory
     * becomes constrained.
     *
     * @param theKeys the desired key attributes
     * @param theGroupify if true, solutions added to this table will be treated as distinct and will be grouped post recipe.
     * @param theMemoryPool the memory pool
     * @param theMaxInMemory the maximum number of bytes to hold in memory
     * @param theMaxOffHeap the maximum number of bytes to hold in off-heap memory. Note, if {@code theMaxOffHeap = 0}, off-heap solutions will not be used at all
     * @param theStorage the storage level to start with
     * @return the builder
     */
    public static SolutionTable.SolutionTableBuilder flowingTableBuilder(int[] theKeys, boolean theGroupify, MemoryPool theMemoryPool, long theMaxInMemory, long theMaxOffHeap, Storage theStorage) {
        return new FlowingSolutionTableBuilder(theKeys, theGroupify, theMemoryPool, theMaxInMemory, theMaxOffHeap, theStorage);
    }

    /**
     * Get a default solution sequence builder that gracefully flows between implementations as memory
     * becomes constrained.
     *
     * @param theMemoryPool the memory pool
     * @param theStorage the storage level to start with
     * @return the builder
     */
    public static SolutionSequence.Builder flowingBuilder(MemoryPool theMemoryPool, Storage theStorage) {
        return flowingBuilder(theMemoryPool, DEFAULT_MAX_HEAP, DEFAULT_MAX_OFF_HEAP, theStorage);
    }

    /**
     * Get a default solution sequence builder that gracefully flows between implementations as memory
     * becomes constrained.
     *
     * @param theMemoryPool the memory pool
     * @return the builder
     */
    public static SolutionSequence.Builder flowingBuilder(MemoryPool theMemoryPool) {
        return flowingBuilder(theMemoryPool, DEFAULT_MAX_HEAP, DEFAULT_MAX_OFF_HEAP, Storage.Memory);
    }

    /**
     * Get a default solution sequence builder that gracefully flows between implementations as memory
     * becomes constrained.
     *
     * @param theMemoryPool the memory pool
     * @param theMaxInMemory the maximum number of bytes to hold in memory
     * @param theMaxOffHeap the maximum number of bytes to hold in off-heap memory. Note, if {@code theMaxOffHeap = 0}, off-heap solutions will not be used at all
     * @return the builder
     */
    public static SolutionSequence.Builder flowingBuilder(MemoryPool theMemoryPool, long theMaxInMemory, long theMaxOffHeap) {
        return flowingBuilder(theMemoryPool, theMaxInMemory, theMaxOffHeap, Storage.Memory);
    }

    /**
     * Get a default solution sequence builder that gracefully flows between implementations as memory
     * becomes constrained.
     *
     * @param theMemoryPool the memory pool
     * @param theMaxInMemory the maximum number of bytes to hold in memory
     * @param theMaxOffHeap the maximum number of bytes to hold in off-heap memory. Note, if {@code theMaxOffHeap = 0}, off-heap solutions will not be used at all
     * @param theStorage the storage level to start with
     * @return the builder
     */
    public static SolutionSequence.Builder flowingBuilder(MemoryPool theMemoryPool, long theMaxInMemory, long theMaxOffHeap, Storage theStorage) {
        return new FlowingSequenceBuilder(theMemoryPool, theMaxInMemory, theMaxOffHeap, theStorage);
    }

    /**
     * Get a default sorted solution sequence builder that gracefully flows between implementations as memory
     * becomes constrained.
     *
     * @param theSolutionComparator the solution comparator
     * @param theHasDuplicates if the sorted args contain duplicates
     * @param theStorage the storage level to start with
     * @return the sorted builder
     */
    public static SolutionSequence.SortedBuilder flowingSortedBuilder(SolutionComparator theSolutionComparator, boolean theHasDuplicates, MemoryPool theMemoryPool, Storage theStorage) {
        return flowingSortedBuilder(theSolutionComparator, theHasDuplicates, theMemoryPool, DEFAULT_MAX_HEAP, DEFAULT_MAX_OFF_HEAP, theStorage);
    }

    /**
     * Get a default sorted solution sequence builder that gracefully flows between implementations as memory
     * becomes constrained.
     *
     * @param theSolutionComparator the solution comparator
     * @param theHasDuplicates if the sorted args contain duplicates
     * @return the sorted builder
     */
    public static SolutionSequence.SortedBuilder flowingSortedBuilder(SolutionComparator theSolutionComparator, boolean theHasDuplicates, MemoryPool theMemoryPool) {
       return flowingSortedBuilder(theSolutionComparator, theHasDuplicates, theMemoryPool, DEFAULT_MAX_HEAP, DEFAULT_MAX_OFF_HEAP, Storage.Memory);
    }

    /**
     * Get a default sorted solution sequence builder that gracefully flows between implementations as memory
     * becomes constrained.
     *
     * @param theSolutionComparator the solution comparator
     * @param theHasDuplicates if the sorted args contain duplicates
     * @param theMaxInMemory the maximum number of bytes to hold in memory
     * @param theMaxOffHeap the maximum number of bytes to hold in off-heap memory. Note, if {@code theMaxOffHeap = 0}, off-heap solutions will not be used at all
     * @return the sorted builder
     */
    public static SolutionSequence.SortedBuilder flowingSortedBuilder(SolutionComparator theSolutionComparator, boolean theHasDuplicates, MemoryPool theMemoryPool, long theMaxInMemory, long theMaxOffHeap) {
        return new FlowingSortedSequenceBuilder(theSolutionComparator, theHasDuplicates, theMemoryPool, theMaxInMemory, theMaxOffHeap, Storage.Memory);
    }

    /**
     * Get a default sorted solution sequence builder that gracefully flows between implementations as memory
     * becomes constrained.
     *
     * @param theSolutionComparator the solution comparator
     * @param theHasDuplicates  if the sorted args contain duplicates
     * @param theMaxInMemory the maximum number of bytes to hold in memory
     * @param theMaxOffHeap the maximum number of bytes to hold in off-heap memory. Note, if {@code theMaxOffHeap = 0}, off-heap solutions will not be used at all
     * @param theStorage the storage level to start with
     * @return the sorted builder
     */
    public static SolutionSequence.SortedBuilder flowingSortedBuilder(SolutionComparator theSolutionComparator, boolean theHasDuplicates, MemoryPool theMemoryPool, long theMaxInMemory, long theMaxOffHeap, Storage theStorage) {
        return new FlowingSortedSequenceBuilder(theSolutionComparator, theHasDuplicates, theMemoryPool, theMaxInMemory, theMaxOffHeap, theStorage);
    }

    /**
     * Empty sorted sequence singleton.
     */
    private static final SolutionSequence.SortedSolutionSequence EMPTY_SORTED_SEQUENCE = new SolutionSequence.SortedSolutionSequence() {
        // Unlike EMPTY_SOLUTION_SEQUENCE, this keeps Object's equals and hashCode.
        @Override
        public SkippingIteration<Solution,OperatorException> iteration() throws OperatorException {
            return SkippingIterations.<Solution, OperatorException>empty();
        }

        @Override
        public boolean contains(Solution theSolution) throws OperatorException {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public long size() {
            return 0L;
        }

        @Override
        public void close() throws OperatorException {
            // nothing
        }
    };

    /**
     * Each level is ordered by the same comparator. mHasDuplicates reaches only the disk builder.
     */
    private static final class FlowingSortedSequenceBuilder extends GracefullyFlowAcrossStorageBuilder<SolutionSequence.SortedBuilder, SolutionSequence.SortedSolutionSequence> implements SolutionSequence.SortedBuilder {
        private final SolutionComparator mSolutionComparator;
        private final MemoryPool mMemoryPool;
        private final boolean mHasDuplicates;
        protected FlowingSortedSequenceBuilder(SolutionComparator theSolutionComparator,
                                               boolean theHasDuplicates,
                                               MemoryPool theMemoryPool,
                                               long theMaxInMemory,
                                               long theMaxOffHeap,
                                               Storage theStorage) {
            super(theMaxInMemory, theMaxOffHeap, theStorage);
            mSolutionComparator = theSolutionComparator;
            mMemoryPool = theMemoryPool;
            mHasDuplicates = theHasDuplicates;
            // Must stay after the field assignments above, because the builder factories read
            // them.
            init();
        }

        @Override
        protected long overhead() {
            // Counts stored data three times over. With the default of 104,857,600 bytes, the
            // check fails once about 34,952,534 bytes are stored. The same overhead applies to the
            // off-heap limit.
            return mCurrentStoredData << 1; // since sorting can require extra space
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
     * No overhead is added, so its limits compare against stored bytes alone.
     */
    private static final class FlowingSequenceBuilder extends GracefullyFlowAcrossStorageBuilder<SolutionSequence.Builder, SolutionSequence> implements SolutionSequence.Builder {
        private final MemoryPool mMemoryPool;

        protected FlowingSequenceBuilder(MemoryPool theMemoryPool, long theMaxInMemory, long theMaxOffHeap, Storage theStorage) {
            super(theMaxInMemory, theMaxOffHeap, theStorage);
            mMemoryPool = theMemoryPool;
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
            // Every disk builder gets a fresh temporary directory.
            return DiskSolutionSequence.builder(Files.createTempDir());
        }
    }

    private static final class FlowingSolutionTableBuilder extends GracefullyFlowAcrossStorageBuilder<SolutionTable.SolutionTableBuilder, SolutionTable> implements SolutionTable.SolutionTableBuilder {
        private final int[] mKeys;
        private final MemoryPool mMemoryPool;
        private final boolean mGroupify;

        protected FlowingSolutionTableBuilder(int[] theKeys, boolean theGroupify, MemoryPool theMemoryPool, long theMaxInMemory, long theMaxOffHeap, Storage theStorage) {
            super(theMaxInMemory, theMaxOffHeap, theStorage);
            mMemoryPool = theMemoryPool;
            mGroupify = theGroupify;
            mKeys = theKeys;
            init();
        }

        @Override
        protected long overhead() {
            // Stored bytes plus a quarter, truncated by the cast. With the default of 104,857,600
            // bytes, the check fails at 83,886,080 stored bytes, which is 80 MB.
            return (long) (0.25 * mCurrentStoredData); // 25% overhead for tables
        }

        @Override
        protected SolutionTable.SolutionTableBuilder memoryBuilder() {
            // Groupified tables ignore mKeys at this level. The factory result is cast to a table
            // builder.
            if (mGroupify) {
                return (SolutionTable.SolutionTableBuilder) LinkedSolutionLookupTable.distinctFactory().get();
            }
            else {
                return (SolutionTable.SolutionTableBuilder) LinkedSolutionLookupTable.simpleFactory(mKeys).get();
            }
        }

        @Override
        protected SolutionTable.SolutionTableBuilder offHeapBuilder() {
            if (mGroupify) {
                // Groupified tables pass only the key count, not the key IDs.
                return OffHeapSolutionTable.groupifyBuilder(mMemoryPool, mKeys.length);
            }
            else {
                // mGroupify is always false on this branch.
                return OffHeapSolutionTable.builder(mMemoryPool, mKeys, mGroupify, false);
            }
        }

        @Override
        protected SolutionTable.SolutionTableBuilder diskBuilder() {
            // Each disk table gets its own directory, derived from a new temporary directory.
            File aDir = SortedDiskSolutionSequence.createTempDir(Files.createTempDir());
            if (mGroupify) {
                return DiskSolutionTable.orderedBuilder(aDir, mKeys.length);
            }
            else {
                return DiskSolutionTable.builder(aDir, mKeys, mGroupify);
            }
        }
    }
    /**
     * The builder starts off with a builder for the given storage level, and flows data out to the next
     * storage level as the resources it uses start to get too full.
     * <p>
     */
    public static abstract class GracefullyFlowAcrossStorageBuilder<Builder extends SolutionSequence.Builder, Sequence extends SolutionSequence> {

        /** Threshold after which no more data can be stored in heap */
        private final long mMaxInMemory;

        /** Threshold after which no more data can be stored offheap */
        private final long mMaxOffHeap;

        // track where we currently stand
        private Storage mStorage = Storage.Memory;

        /** The number of bytes that have been *stored* in the particular destination */
        protected long mCurrentStoredData = 0;

        /** The number of stored solutions, so that we can resize off-heap builders correctly */
        protected long mStoredSolutions = 0;

        private Builder mCurrentBuilder;

        /**
         * Read once, when this class is initialized. Only the ENTIRE_HEAP case of canFitOnHeap
         * uses it.
         */
        private static final long MAX = Memory.max();

        /**
         * Create a new instance that begins flow with the given storage
         */
        protected GracefullyFlowAcrossStorageBuilder(long theMaxInMemory, long theMaxOffHeap, Storage theStorage) {
            mMaxInMemory = theMaxInMemory;
            mMaxOffHeap = theMaxOffHeap;
            // Replaces the Memory default, so a builder can start at any level. It never moves
            // back to an earlier one.
            mStorage = theStorage;
        }

        /**
         * Subclass constructors call this as their last step, not the base constructor.
         * memoryBuilder, offHeapBuilder and diskBuilder read subclass fields (comparator, pool,
         * keys) that are still unset while the base constructor runs. If init() is never called,
         * mCurrentBuilder stays null and the first add throws NullPointerException.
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
            }
        }

        protected abstract Builder memoryBuilder();

        protected abstract Builder offHeapBuilder();

        protected abstract Builder diskBuilder();

        /**
         * Public, so callers can move data off-heap ahead of the size checks. mStorage changes
         * only after the copy succeeds.
         */
        public void flowOffHeap() throws OperatorException {
            flowToNext(offHeapBuilder());
            mStorage = Storage.OffHeap;
        }

        private void flowToDisk() throws OperatorException {
            flowToNext(diskBuilder());
            mStorage = Storage.Disk;
        }

        /**
         * The order matters. The current builder is registered before build() so it is closed even
         * if build fails. The built sequence and its iteration are closed whether or not the copy
         * succeeds, so the old level's storage is always released. mCurrentBuilder switches only
         * after every solution has been copied.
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

                mCurrentBuilder = theNextBuilder;
            }
            catch (OperatorException e) {
                // The partly filled next builder is closed too. mStorage keeps its old value
                // because callers set it only after this method returns.
                aCloser.register(theNextBuilder);
                throw e;
            }
            finally {
                try {
                    aCloser.close();
                }
                catch (Exception e) {
                    // Close failures surface as OperatorException: an OperatorException is
                    // rethrown as is, and anything else is wrapped. Under Java rules, an exception
                    // thrown from this finally block replaces one already in flight.
                    Throwables.propagateIfInstanceOf(e, OperatorException.class);
                    throw new OperatorException(e);
                }
            }
        }

        /**
         * When the limit is ENTIRE_HEAP, the budget is MAX minus Memory.used() at this moment, so
         * it shrinks as other work fills the heap. Any other value is a fixed byte budget,
         * independent of actual heap use.
         */
        private boolean canFitOnHeap() {
            // implies that whatever amount remains on the heap, that's the max the user wants to store
            long aMemLeft = (mMaxInMemory == Long.MAX_VALUE) ? MAX - Memory.used() : mMaxInMemory;

            long aUsage = mCurrentStoredData + overhead();

            // Strict comparison of stored bytes plus the subclass overhead against the budget.
            return aUsage < aMemLeft;
        }

        private boolean canFitOffHeap() {
            long aUsage = mCurrentStoredData + overhead();

            // With ENTIRE_OFF_HEAP the size check never fails, so off-heap data moves to disk only
            // when a builder throws NotEnoughMemoryException.
            return mMaxOffHeap == Long.MAX_VALUE || aUsage < mMaxOffHeap;
        }

        /**
         * Size accounting runs before the solution reaches the current builder. A level is judged
         * full on the bytes already stored, so the solution that crosses a limit is still taken at
         * that level, and the flow happens on the next add. On Disk no check runs and no bytes are
         * counted, so Disk is the last level.
         */
        public final boolean add(Solution theSolution) throws OperatorException {
            switch (mStorage) {
                case Memory:
                    if (canFitOnHeap()) {
                        mCurrentStoredData += Solutions.sizeOf(theSolution);
                    }
                    else if (mMaxOffHeap > 0) {
                        // After the flow, mCurrentStoredData is reset to mStoredSolutions times
                        // offHeapSizeOf(theSolution.size()), which prices every earlier solution
                        // at this one's size. For example, 1,000 stored solutions with
                        // offHeapSizeOf returning 40 count as 40,000 bytes. Heap bytes counted
                        // before the flow are dropped.
                        flowOffHeap();
                        // Now, this call should *actually* be re-calculating the off-heap usage, but at this point
                        // we haven't added the solution, so I can add it in.
                        mCurrentStoredData = mStoredSolutions * Solutions.offHeapSizeOf(theSolution.size());
                        mCurrentStoredData += Solutions.sizeOf(theSolution); // now add in the on-heap data
                    }
                    else {
                        // Reached only when mMaxOffHeap is zero or negative. The off-heap level is
                        // skipped and heap data goes straight to disk.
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
            }

            // Any level's builder may throw NotEnoughMemoryException. The data then moves to disk
            // and the add is retried once there, and a second failure propagates. mStoredSolutions
            // counts only adds that return true and is never reset by a flow, so it covers every
            // accepted solution across all levels; the off-heap recount depends on that.
            try {
                if (mCurrentBuilder.add(theSolution)) {
                    mStoredSolutions++;
                    return true;
                }
                else {
                    return false;
                }
            }
            catch (NotEnoughMemoryException e) {
                flowToDisk();
                // retry the add on the disk builder
                if (mCurrentBuilder.add(theSolution)) {
                    mStoredSolutions++;
                    return true;
                }
                else {
                    return false;
                }
            }
        }

        /**
         * Default for plain sequences: the limits compare against the stored bytes alone.
         */
        protected long overhead() {
            return 0;
        }

        /**
         * The cast is unchecked. It holds only if every level's builder returns a Sequence.
         */
        public Sequence build() throws OperatorException {
            return (Sequence) mCurrentBuilder.build();
        }

        /**
         * Only the current builder is closed here. Builders left behind by a flow were already
         * closed during that flow.
         */
        public void close() throws OperatorException {
            mCurrentBuilder.close();
        }
    }
}

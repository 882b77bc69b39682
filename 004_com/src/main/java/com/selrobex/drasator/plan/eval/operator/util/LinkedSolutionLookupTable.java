/*
 * Stores solutions in a hash table of chains for grouping, joins and distinct filtering. A builder
 * hashes each solution with its indexer to a slot of a power-of-two array. An empty slot takes the
 * solution as its head. Otherwise the builder's inserter decides how it joins the chain linked
 * through Solution.getNext/setNext, or rejects it. The array doubles when occupied slots reach a
 * threshold, and build hands that same array to the read-only table. Lookups hash to one slot and
 * walk its chain; the factories pick an indexer by key shape and an inserter by kind.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <p>
 * A linked hash-map like structure for solutions.
 * </p>
 *
 */
public class LinkedSolutionLookupTable<T extends Solution> implements SolutionTable {

    /**
     * 128 slots; doubling from here keeps every capacity a power of two.
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 1 << 7;

    /**
     * 2^30 slots; stretch refuses to double past this.
     */
    private static final int MAXIMUM_CAPACITY = 1 << 30;

    /**
     * Growth starts once occupied heads reach half the slots: 128 * 0.5 = 64 heads.
     */
    private static final float DEFAULT_LOAD_FACTOR = 0.5f;

    /**
     * Set to null by close; size() then fails its precondition.
     */
    private Solution[] mTable;

    /**
     * Number of solutions stored, counting chained ones, not the number of occupied slots.
     */
    private final int mSize;

    private final SolutionIndexer mIndexer;

    private LinkedSolutionLookupTable(Solution[] theData, int theSize, SolutionIndexer theIndexer) {
        mTable = theData;
        mSize = theSize;
        mIndexer = theIndexer;
    }

    /**
     * Returns the head of the chain in the slot the indexer computes for this solution and
     * capacity, or null if the slot is empty.
     */
    protected T get(Solution solution) {
        return (T) mTable[mIndexer.getIndex(solution, mTable.length)];
    }

    protected T get(int theIndex) {
        return (T) mTable[theIndex];
    }

    @Override
    public long size() {
        Preconditions.checkNotNull(mTable, "Table is already closed");
        return mSize;
    }

    /**
     * Walks the whole chain and compares with equals, since one slot may hold solutions that
     * merely share a slot.
     */
    @Override
    public boolean contains(Solution theSolution) throws OperatorException {
        Solution aHead = get(theSolution);

        while (aHead != null) {
            if (aHead.equals(theSolution)) {
                return true;
            }

            aHead = aHead.getNext();
        }

        return false;
    }

    @Override
    public boolean isEmpty() {
        return mSize == 0;
    }

    @Override
    public void close() throws OperatorException {
        mTable = null;
    }

    @Override
    public CloseableIterator<Solution> iterator() {
        // Visits slots in index order and, within each slot, the chain from head to tail.
        return new FullIteration(mTable);
    }

    /**
     * Yields only chain heads; it reads mTable on each call instead of a snapshot.
     */
    public Iterator<T> heads() {
        return new HeadIteration();
    }

    @Override
    public CloseableIterator<Solution> lookup(Solution theSoln) throws OperatorException {
        Solution aHead = get(theSoln);

        if (aHead == null) {
            return CloseableIterator.empty();
        }

        return new LinkedSolutionIterator(aHead);
    }

    @Override
    public CloseableIterator<Solution> compatibleWith(final Solution theSoln) throws OperatorException {
        final Solution aHead = get(theSoln);
        if (aHead == null) {
            return CloseableIterator.empty();
        }
        // Filters the slot's chain down to solutions the indexer finds compatible with theSoln.
        final Iterator<Solution> aIter = Iterators.filter(new LinkedSolutionIterator(aHead), theCandidate -> mIndexer.compatible(theSoln, theCandidate));
        return CloseableIterator.toCloseable(aIter);
    }

    protected Solution[] getTable() {
        return mTable;
    }

    /*
     * Statistics about the table's heads and chains, for debugging the hash distribution.
     */
    String debugInfo() throws OperatorException {
        final StringBuilder aBuilder = new StringBuilder();
        int aHeadCount = 0;
        int aChainCount = 0;
        double aTotalChainLength = 0;
        long aLongestChainLength = 0;
        for (Solution aHead : mTable) {
            if (aHead != null) {
                aHeadCount++;
                if (aHead.getNext() != null) {
                    aChainCount++;
                }
                final long aLen = Iterators.size(new LinkedSolutionIterator(aHead));
                aTotalChainLength += aLen;
                aLongestChainLength = Math.max(aLongestChainLength, aLen);
            }
        }
        aBuilder.append("\nTable allocated size: ").append(mTable.length)
            .append("\nStored solutions: ").append(mSize)
            .append("\nHead count: ").append(aHeadCount)
            .append("\nChain of size > 1 count: ").append(aChainCount)
            .append("\nAvg chain length: ").append(aTotalChainLength / aHeadCount)
            .append("\nLongest chain length: ").append(aLongestChainLength);
        return aBuilder.toString();
    }
    public static SolutionTableBuilderFactory<? extends SolutionTableBuilder> simpleFactory(final int[] theKey) {
        return new SimpleBuilderFactory(theKey);
    }

    /**
     * ALL is later compared by reference in get, which selects the all-keys indexer.
     */
    public static SolutionTableBuilderFactory<? extends SolutionTableBuilder> distinctFactory() {
        return new UniqueBuilderFactory(ALL);
    }

    public static DistinctSolutionsFilterFactory distinctFilterFactory(final boolean theCopySolutions) {
        return DistinctSolutionsFilterFactory.of(distinctFactory(), theCopySolutions);
    }

    /**
     * Caches the next non-empty head in mNext; hasNext advances mIndex past empty slots and next
     * hands out and clears the cache.
     */
    private class HeadIteration implements Iterator<T> {

        private int mIndex = 0;
        private T mNext;

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            T aTmp = mNext;
            mNext = null;
            return aTmp;
        }

        @Override
        public boolean hasNext() {
            if (mNext != null) {
                return true;
            }

            do {
                if (mIndex >= mTable.length) {
                    return false;
                }
                mNext = get(mIndex++);
            } while (mNext == null);

            return true;
        }
    }

    /**
     * Walks each chain through getNext and moves to the next occupied slot when a chain ends; it
     * registers with Disposables on creation and on close.
     */
    private static final class FullIteration extends AbstractTableIteration implements CloseableIterator<Solution> {

        FullIteration(Solution[] theTable) {
            super(theTable);

            Disposables.markCreated(this);
        }

        @Override
        public void close() throws RuntimeException {
            Disposables.markReleased(this);
        }

        @Override
        public Solution next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            Solution aTmp = mNext;
            // The successor is read before the solution is returned, so relinking the returned
            // solution, as stretch does, cannot derail the walk.
            mNext = mNext.getNext();
            return aTmp;
        }

        @Override
        public boolean hasNext() {
            return mNext != null || nextHead();
        }
    }

    static class AbstractTableIteration {

        final Solution[] mTable;
        int mIndex = 0;
        Solution mNext = null;

        AbstractTableIteration(Solution[] theTable) {
            mTable = theTable;
        }

        /**
         * Advances past empty slots; once the array ends it keeps returning false.
         */
        boolean nextHead() {
            do {
                if (mIndex >= mTable.length) {
                    return false;
                }
                mNext = mTable[mIndex++];
            } while (mNext == null);

            return true;
        }
    }

    /**
     * Rejects or drops duplicates through the duplicate-free inserter; the constructor chosen sets
     * whether all attributes, one or several form the key.
     */
    private static class UniqueBuilder extends LinkedSolutionTableBuilder<Solution> implements UniqueSolutionTableBuilder {

        UniqueBuilder() {
            super(SolutionIndexers.allKeys(), SolutionInserters.duplicateFree());
        }

        UniqueBuilder(int theKey) {
            super(SolutionIndexers.singleKey(theKey), SolutionInserters.duplicateFree());
        }

        UniqueBuilder(int[] theKey) {
            super(SolutionIndexers.multiKey(theKey), SolutionInserters.duplicateFree());
        }
    }

    private static class SimpleBuilder extends LinkedSolutionTableBuilder<Solution> {

        SimpleBuilder() {
            super(SolutionIndexers.allKeys(), SolutionInserters.simple());
        }

        SimpleBuilder(int theKey) {
            super(SolutionIndexers.singleKey(theKey), SolutionInserters.simple());
        }

        SimpleBuilder(int[] theKey) {
            super(SolutionIndexers.multiKey(theKey), SolutionInserters.simple());
        }
    }

    /**
     * Tracks three counters: mSize counts accepted solutions, mHeadSize counts occupied slots and
     * mThreshold is the head count that triggers growth.
     */
    abstract static class LinkedSolutionTableBuilder<T extends Solution> implements SolutionTableBuilder {

        Solution[] mData;
        int mSize, mHeadSize, mThreshold;

        final float mLoadFactor;
        final SolutionInserter<T, T> mSolutionInserter;
        /**
         * Used during rehashing instead of mSolutionInserter, so already accepted solutions are
         * only relinked into the new array.
         */
        final SimpleInserter mStretcher;
        final SolutionIndexer mSolutionIndexer;

        LinkedSolutionTableBuilder(SolutionIndexer theIndexer, SolutionInserter<T, T> theAdder) {
            this(theIndexer, theAdder, DEFAULT_LOAD_FACTOR);
        }

        LinkedSolutionTableBuilder(SolutionIndexer theIndexer, SolutionInserter<T, T> theAdder, float theLoadFactor) {
            // A custom load factor only takes effect after the first stretch.
            mData = table(DEFAULT_INITIAL_CAPACITY);
            // the initial threshold always uses the default load factor
            mThreshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
            mSize = 0;
            mHeadSize = 0;

            mSolutionInserter = theAdder;
            mStretcher = SolutionInserters.simple();
            mSolutionIndexer = theIndexer;
            mLoadFactor = theLoadFactor;
        }

        private static Solution[] table(int theSize) {
            return new Solution[theSize];
        }

        @Override
        public void close() throws OperatorException {
            mData = null;
        }

        @Override
        public long size() {
            return mSize;
        }

        @Override
        public boolean add(Solution theSolution) throws OperatorException {
            // Checked before inserting: with 128 slots and threshold 64, the add after the 64th
            // occupied head first grows the array to 256 slots.
            if (mHeadSize >= mThreshold) {
                stretch();
            }

            if (addSolution(theSolution, mData, mSolutionInserter)) {
                mSize++;
                return true;
            } else {
                return false;
            }
        }

        /**
         * mSize is unchanged because the same solutions are kept; mHeadSize restarts because
         * addSolution recounts heads in the new array.
         */
        private void stretch() throws OperatorException {
            int oldCapacity = mData.length;
            if (oldCapacity == MAXIMUM_CAPACITY) {
                throw new IllegalArgumentException("The set cannot grow beyond the capacity: " + MAXIMUM_CAPACITY);
            }

            mHeadSize = 0;
            final Solution[] oldData = mData;
            final int newCapacity = oldCapacity << 1;
            final Solution[] newData = table(newCapacity);

            final CloseableIterator<Solution> aIteration = new FullIteration(oldData);
            while (aIteration.hasNext()) {
                final Solution aSoln = aIteration.next();
                addSolution(aSoln, newData, mStretcher);
            }
            aIteration.close();

            mData = newData;
            // With load factor 0.5 a 256-slot array gets threshold 128.
            mThreshold = (int) (mData.length * mLoadFactor);
        }

        /**
         * Returns false only when the inserter rejects the solution by returning null; otherwise
         * the slot stores the head the inserter returns.
         */
        private boolean addSolution(Solution theSoln, Solution[] theData, SolutionInserter theInserter) {
            final int i = mSolutionIndexer.getIndex(theSoln, theData.length);

            final T aExisting = (T) theData[i];
            if (aExisting == null) {
                mHeadSize++;
                // Clears any link left from the old array so a moved solution does not drag its
                // former chain along.
                theSoln.setNext(null);
                theData[i] = (T) theInserter.head(theSoln);
                return true;
            }

            Solution aInserted = theInserter.insert(theSoln, aExisting);
            if (aInserted != null) {
                theData[i] = (T) aInserted;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public SolutionTable build() throws OperatorException {
            // Building after close fails with IllegalArgumentException.
            Preconditions.checkArgument(mData != null, "This builder has been closed");

            // The table wraps mData itself, so later changes through this builder reach the built
            // table.
            return new LinkedSolutionLookupTable<>(mData, mSize, mSolutionIndexer);
        }

        @Override
        public void reset() {
            // Capacity and threshold are kept, so a reused builder does not shrink.
            mHeadSize = 0;
            mSize = 0;

            // Clears in place; a table built earlier from this builder shares the array and sees
            // it emptied.
            Arrays.fill(mData, null);
        }

        @Override
        public SolutionTable buildFlyweight() {
            // An empty builder yields the shared empty table instead of wrapping its array.
            return mSize == 0 ? SolutionTables.empty() : build();
        }
    }

    private static class UniqueBuilderFactory extends AbstractLinkedSolutionBuilderFactory<UniqueBuilder> {

        UniqueBuilderFactory(int[] theKey) {
            super(theKey);
        }

        /**
         * ALL by reference picks the all-keys indexer and a one-element key the single-key
         * indexer; any other array, an empty one included, goes to the multi-key indexer.
         */
        @Override
        public UniqueBuilder get(CancelHook theHook) {
            if (mKey == ALL) {
                return new UniqueBuilder();
            } else if (mKey.length == 1) {
                return new UniqueBuilder(mKey[0]);
            } else {
                return new UniqueBuilder(mKey);
            }
        }
    }

    private static class SimpleBuilderFactory extends AbstractLinkedSolutionBuilderFactory<SimpleBuilder> {

        SimpleBuilderFactory(int[] theKey) {
            super(theKey);
        }

        /**
         * Same selection as UniqueBuilderFactory, but with the simple inserter that keeps every
         * added solution.
         */
        @Override
        public SimpleBuilder get(CancelHook theHook) {
            if (mKey == ALL) {
                return new SimpleBuilder();
            } else if (mKey.length == 1) {
                return new SimpleBuilder(mKey[0]);
            } else {
                return new SimpleBuilder(mKey);
            }
        }
    }

    abstract static class AbstractLinkedSolutionBuilderFactory<B extends SolutionTableBuilder> implements SolutionTableBuilderFactory<B> {

        /**
         * Stored as given; subclasses read it to choose an indexer, and
         * AggregatedSolutionLookupTableBuilderFactory uses it as its group-by attributes.
         */
        protected final int[] mKey;

        AbstractLinkedSolutionBuilderFactory(int[] theKey) {
            mKey = theKey;
        }
    }
}

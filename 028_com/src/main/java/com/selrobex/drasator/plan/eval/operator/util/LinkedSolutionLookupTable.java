/*
 * Hash table of solutions with separate chaining through each solution's next link, keyed by a
 * SolutionIndexer that picks a slot and tests key compatibility. Builders fill a power-of-two
 * array through a SolutionInserter and double it when the number of occupied slots reaches a
 * threshold; build() hands that array to the table. Lookups hash a probe solution to its slot and
 * walk that chain, while full iteration visits slots in array order and each chain in link order.
 * Factories choose the indexer from the key columns and the inserter by whether duplicates are
 * kept.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.memory.structure.OperationTracker;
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
 * A lookup index for solutions.
 * 
 */
public class LinkedSolutionLookupTable<T extends Solution> implements SolutionTable {

	/**
	 * 16384 slots; the builder's first threshold is half of this, 8192 occupied slots.
	 */
	private static final int DEFAULT_INITIAL_CAPACITY = 1 << 14;

	private static final int MAXIMUM_CAPACITY = 1 << 30;

	private static final float DEFAULT_LOAD_FACTOR = 0.5f;

	/**
	 * Each slot holds the head of a chain or null; the whole array is null after close().
	 */
	private Solution[] mTable;

	/**
	 * Set once from the builder's count, not recomputed from the chains.
	 */
	private final int mSize;

	private final SolutionIndexer mIndexer;

	private LinkedSolutionLookupTable(Solution[] theData, int theSize, SolutionIndexer theIndexer) {
		mTable = theData;
		mSize = theSize;
		mIndexer = theIndexer;
	}

	protected T get(Solution solution) {
		// The indexer reduces the solution's key to a slot below the table length; the chain there
		// can also hold solutions whose keys only share the slot.
		return (T) mTable[mIndexer.getIndex(solution, mTable.length)];
	}

	protected T get(int theIndex) {
		return (T) mTable[theIndex];
	}

	@Override
	public long size() {
		// Fails with NullPointerException once close() has cleared the table.
		Preconditions.checkNotNull(mTable, "Table is already closed");
		return mSize;
	}

	@Override
	public boolean contains(Solution theSolution) throws OperatorException {
		Solution aHead = get(theSolution);

		// Iterate across all solutions in the chain
		while (aHead != null) {
			// Tests full equality, not just key compatibility, against each chained solution.
			if (((Object) aHead).equals(theSolution)) {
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
		return new FullIteration(mTable);
	}

	/**
	 * Yields one solution per occupied slot, the head of its chain.
	 */
	public Iterator<T> heads() {
		return new HeadIteration();
	}

	@Override
	public CloseableIterator<Solution> lookup(final Solution theSoln) throws OperatorException {
		Solution aHead = get(theSoln);
		if (aHead == null) {
			return CloseableIterator.empty();
		}
		// Returns the whole chain in the probe's slot without a compatibility check, so it can
		// include solutions whose keys merely collide with the probe's.
		return new LinkedSolutionIterator(aHead);
	}

	@Override
	public CloseableIterator<Solution> compatibleWith(final Solution theSoln) throws OperatorException {
		Solution aHead = get(theSoln);
		if (aHead == null) {
			return CloseableIterator.empty();
		}

		// Keeps only chained solutions whose indexed attributes match the probe, dropping
		// collisions.
		Iterator<Solution> aIter = Iterators.filter(new LinkedSolutionIterator(aHead), 
		                                            theNext ->  mIndexer.compatible(theSoln, theNext));
		return CloseableIterator.toCloseable(aIter);
	}

	protected Solution[] getTable() {
		return mTable;
	}

	String debugInfo() throws OperatorException {
		StringBuilder aBuilder = new StringBuilder();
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
				long aLen = Iterators.size(new LinkedSolutionIterator(aHead));
				aTotalChainLength += aLen;
				aLongestChainLength = Math.max(aLongestChainLength, aLen);
			}
		}

		// With no occupied slots the average is NaN, since the division is done in double.
		aBuilder.append("\nTable allocated size: ")
		        .append(mTable.length)
		        .append("\nStored solutions: ")
		        .append(mSize)
		        .append("\nHead count: ")
		        .append(aHeadCount)
		        .append("\nChain of size > 1 count: ")
		        .append(aChainCount)
		        .append("\nAvg chain length: ")
		        .append(aTotalChainLength / aHeadCount)
		        .append("\nLongest chain length: ")
		        .append(aLongestChainLength);

		return aBuilder.toString();
	}

	/**
	 * Create a factory with the given key which can create lookup tables.
	 * 
	 * @param theKey
	 *            the identifier keys of the table
	 * @return the factory
	 */
	public static SolutionTableBuilderFactory<? extends SolutionTableBuilder> simpleFactory(final int[] theKey) {
		return new SimpleBuilderFactory(theKey);
	}

	/**
	 * Create a factory which can create lookup tables of distinct values
	 * 
	 * @return the factory
	 */
	public static SolutionTableBuilderFactory<? extends SolutionTableBuilder> distinctFactory() {
		// ALL selects the all-keys indexer together with the duplicateFree inserter.
		return new UniqueBuilderFactory(ALL);
	}

	/**
	 * Create a factory that can generate filters which selects distinct solutions.
	 */
	public static DistinctSolutionsFilterFactory distinctFilterFactory(boolean theCopySolutions) {
		return DistinctSolutionsFilterFactory.of(distinctFactory(), theCopySolutions);
	}

	/**
	 * Caches the next head in mNext, so repeated hasNext calls do not skip slots.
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
			// Clearing the cache makes the next hasNext scan onward from mIndex.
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
				// mIndex moves past the slot just read, so the scan resumes after it.
				mNext = get(mIndex++);
			} while (mNext == null);
			return true;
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
		 * Moves mNext to the head of the next occupied slot at or after mIndex, returning false
		 * once the array is exhausted.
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
			// The successor is captured before returning, so stretch() can relink the returned
			// solution while rehashing without losing the rest of its chain.
			mNext = mNext.getNext();
			return aTmp;
		}

		@Override
		public boolean hasNext() {
			// When the current chain is used up, moves on to the next occupied slot.
			return mNext != null || nextHead();
		}
	}

	/**
	 * Pairs the chosen indexer with the duplicateFree inserter; when that inserter returns null
	 * for a solution, add returns false and does not count it.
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

	static abstract class LinkedSolutionTableBuilder<T extends Solution> implements SolutionTableBuilder {

		Solution[] mData;

		int mSize = 0;

		/**
		 * Counts occupied slots, not solutions; growth follows this count, so many solutions piled
		 * into few slots do not trigger it.
		 */
		int mHeadSize = 0;

		/**
		 * The first threshold is 8192 whatever the load factor; after each growth it becomes
		 * capacity times load factor.
		 */
		int mThreshold = DEFAULT_INITIAL_CAPACITY >> 1;

		final float mLoadFactor;

		final SolutionInserter<T, T> mSolutionInserter;

		/**
		 * Rehashing always uses the simple inserter, whatever inserter add uses.
		 */
		final SimpleInserter mStretcher;

		final SolutionIndexer mSolutionIndexer;

		{
			// Init the table
			mData = table(LinkedSolutionLookupTable.DEFAULT_INITIAL_CAPACITY);
		}

		LinkedSolutionTableBuilder(SolutionIndexer theIndexer, SolutionInserter<T, T> theAdder) {
			this(theIndexer, theAdder, DEFAULT_LOAD_FACTOR);
		}

		LinkedSolutionTableBuilder(SolutionIndexer theIndexer, SolutionInserter<T, T> theAdder, float theLoadFactor) {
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
			// Grows before inserting, using the head count left by earlier adds. Example: with
			// 8192 of 16384 slots occupied, the next add doubles the array to 32768 slots,
			// rehashes, and at the default factor 0.5 sets the threshold to 16384.
			if (mHeadSize >= mThreshold) {
				stretch();
			}
			if (addSolution(theSolution, mData, mSolutionInserter)) {
				mSize++;
				return true;
			}
			return false;
		}

		private void stretch() throws OperatorException {
			int oldCapacity = mData.length;
			// Doubling beyond MAXIMUM_CAPACITY is refused with an exception.
			if (oldCapacity == MAXIMUM_CAPACITY) {
				throw new IllegalArgumentException("The set cannot grow beyond the capacity: " + MAXIMUM_CAPACITY);
			}

			// reset the count of head elements
			mHeadSize = 0;

			Solution[] oldData = mData;

			int newCapacity = oldCapacity << 1;
			Solution[] newData = table(newCapacity);

			// Every chained solution is reinserted into newData, where addSolution recounts
			// occupied slots from zero.
			Iterator<Solution> aIteration = new FullIteration(oldData);

			while (aIteration.hasNext()) {
				Solution aSoln = aIteration.next();
				addSolution(aSoln, newData, mStretcher);
			}

			mData = newData;
			mThreshold = (int) (mData.length * mLoadFactor);
		}

		private boolean addSolution(Solution theSoln, Solution[] theData, SolutionInserter theInserter) {
			int i = mSolutionIndexer.getIndex(theSoln, theData.length);
			T aExisting = (T) theData[i];
			if (aExisting == null) {
				mHeadSize++;
				// A new head's old link is cleared so its chain ends with it.
				theSoln.setNext(null);
				theData[i] = theInserter.head(theSoln);
				return true;
			} else {
				// The inserter returns the new chain head, or null to reject the solution.
				Solution aInserted = theInserter.insert(theSoln, aExisting);
				if (aInserted != null) {
					theData[i] = aInserted;
					return true;
				} else {
					return false;
				}
			}
		}

		@Override
		public SolutionTable build() throws OperatorException {
			Preconditions.checkArgument(mData != null, "This builder has been closed");
			// The table takes this array itself, not a copy, so later add or reset calls on this
			// builder change what the built table holds.
			return new LinkedSolutionLookupTable<>(mData, mSize, mSolutionIndexer);
		}

		@Override
		public void reset() {
			mHeadSize = 0;
			mSize = 0;
			// Keeps the grown array and threshold; only counts and slots are cleared.
			Arrays.fill(mData, null);
		}

		@Override
		public SolutionTable buildFlyweight() {
			// Returns the shared empty table when nothing was added.
			return mSize == 0 ? SolutionTables.empty() : build();
		}
	}

	private static class UniqueBuilderFactory extends AbstractLinkedSolutionBuilderFactory<UniqueBuilder> {
		UniqueBuilderFactory(int[] theKey) {
			super(theKey);
		}

		@Override
		public UniqueBuilder get(OperationTracker theTracker) {
			// Compared by reference, so only the ALL constant selects the all-keys indexer; a
			// one-element key uses the single-key indexer and any other array the multi-key one.
			if (mKey == ALL) {
				return new UniqueBuilder();
			} else {
				return mKey.length == 1 ? new UniqueBuilder(mKey[0]) : new UniqueBuilder(mKey);
			}
		}
	}

	private static class SimpleBuilderFactory extends AbstractLinkedSolutionBuilderFactory<SimpleBuilder> {
		SimpleBuilderFactory(int[] theKey) {
			super(theKey);
		}

		@Override
		public SimpleBuilder get(OperationTracker theTracker) {
			if (mKey == ALL) {
				return new SimpleBuilder();
			} else {
				return mKey.length == 1 ? new SimpleBuilder(mKey[0]) : new SimpleBuilder(mKey);
			}
		}
	}

	static abstract class AbstractLinkedSolutionBuilderFactory<B extends SolutionTableBuilder> implements SolutionTableBuilderFactory<B> {

		protected final int[] mKey;

		AbstractLinkedSolutionBuilderFactory(int[] theKey) {
			mKey = theKey;
		}
	}
}

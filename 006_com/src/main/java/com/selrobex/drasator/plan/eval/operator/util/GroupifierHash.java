/*
 * Groups solutions in memory. The builder hashes each solution's values into a power-of-two array
 * of chained buckets. An incoming solution equal to a stored one only adds its multiplicity to it;
 * otherwise a copy is stored at the head of its chain and at the tail of a separate
 * insertion-order list. The array doubles past 80% load, reusing each entry's cached hash. build()
 * hands the array, count and list to a read-only table that answers lookups by bucket and iterates
 * in first-insertion order.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Pair;
import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.impl.DelegatingSolution;

import java.util.Iterator;

/**
 * <p>
 * A hashtable of chained buckets using a custom hash code. The solutions of a bucket are compared head-to-tail to
 * determine if a new solution matches an existing solution. If it exists, then the new solution's multiplicity is
 * added to the existing solution, otherwise the new solution is added as a new solution.
 * </p>
 */
public final class GroupifierHash implements SolutionTable {
	
	/**
	 * Array of buckets with head of linked list of entries in each bucket.
	 */
	private final SolutionWithCode[] mHashtable;

	/**
	 * The current number of elements
	 */
	private final int mSize;

	/**
	 * The head element of the linked list for all of the solutions in this hashtable.
	 */
	private final LinkNode mHead;

	/**
	 * The last element of the linked list for all of the solutions in this hashtable.
	 */
	private final LinkNode mLast;

	private GroupifierHash(SolutionWithCode[] theHash, int theSize, LinkNode theHead, LinkNode theLast) {
		this.mHashtable = theHash;
		this.mSize = theSize;
		mHead = theHead;
		mLast = theLast;
	}

	/**
	 * The index is the hash masked by length minus one, valid because the length stays a power of
	 * two; the chain can also hold solutions that merely share the index.
	 */
	public Iteration<Solution, OperatorException> compatibleWith(Solution theSoln) {
		int aIndex = generateHashCode(theSoln) & (mHashtable.length - 1);

		SolutionWithCode aBucket = mHashtable[aIndex];

		if (aBucket == null) {
			return Iterations.emptyIteration();
		}
		else {
			return new LinkedSolutionIteration(aBucket);
		}
	}

	/**
	 * Yields one pair per non-empty bucket in array order, with a null key; mIndex advances before
	 * the test, so each bucket is visited once.
	 */
	public Iteration<Pair<SolutionKey, SolutionSequence>, OperatorException> entries() {
		return new AbstractIteration<Pair<SolutionKey, SolutionSequence>, OperatorException>() {

			private int mIndex = 0;

			@Override
			protected Pair<SolutionKey, SolutionSequence> computeNext() throws OperatorException {
				while (mIndex < mHashtable.length) {
					SolutionWithCode aBucket = mHashtable[mIndex++];

					if (aBucket != null) {
						return Pair.create((SolutionKey)null, (SolutionSequence)LinkedSolutionSequence.of(aBucket));
					}
				}

				return endOfData();
			}
		};
	}

	public boolean contains(Solution theSolution) throws OperatorException {
		int aIndex = generateHashCode(theSolution) & (mHashtable.length - 1);
		SolutionWithCode aBucket = mHashtable[aIndex];
		if (aBucket == null) {
			return false;
		} else {
			// Walks the chain through getNext and relies on the wrapper's equals, which compares
			// the wrapped solution.
			for(Solution curr = aBucket; curr != null; curr = curr.getNext()) {
				if(curr.equals(theSolution)) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean isEmpty() {
		return mSize == 0;
	}
	
	public long size() {
		return mSize;
	}

	/**
	 * Holds only heap objects, so there is nothing to release.
	 */
	@Override
	public void close() throws OperatorException {

	}

	@Override
	public Iteration<Solution, OperatorException> iteration() throws OperatorException {
		// Follows the insertion-order list, so solutions come in the order they were first added,
		// with any merged multiplicities included.
		return Iterations.toIteration(new LinkNodeIterator(mHead));
	}

	public static SolutionTableBuilder builder() {
		return new GroupifySolutionTableBuilder();
	}
	
	public static SolutionTableBuilderFactory factory() {
		return new SolutionTableBuilderFactory() {
			@Override
			public SolutionTableBuilder get() {
				return new GroupifySolutionTableBuilder();
			}
		};
	}

	public static final class GroupifySolutionTableBuilder implements SolutionTableBuilder {

		private int mSize = 0;
		/**
		 * Starts at 64 buckets and only ever doubles, keeping the length a power of two so the
		 * mask in add can reach every slot.
		 */
		private SolutionWithCode[] mHashtable = new SolutionWithCode[64];
		private LinkNode mHead;
		private LinkNode mLast;

		public SolutionTableBuilder add(Solution theSolution) {
			long aMult = theSolution.getMultiplicity();

			int aLength = mHashtable.length;
			
			int aHashCode = generateHashCode(theSolution);
			int aIndex = aHashCode & (aLength - 1);
			SolutionWithCode aSlot = mHashtable[aIndex];

			boolean match = false;

			// match ends true only when the loop breaks on an equal entry; it is reset after each
			// unequal one, so an exhausted chain leaves it false.
			for(Solution e = aSlot; e != null; e = e.getNext()) {
				match = true;
				
				if(e.equals(theSolution)) {
					// Merging changes the stored copy, never the caller's solution.
					e.setMultiplicity(e.getMultiplicity() + aMult);
					break;
				}
				
				match = false;
			}

			if (match) {
				return this;
			}

			// The entry wraps a copy and caches its hash so rehash need not recompute it; pushing
			// it at the chain head makes the insert constant time.
			SolutionWithCode aNewEntry = new SolutionWithCode(theSolution.copy());
			aNewEntry.setCode(aHashCode);
			aNewEntry.setNext(aSlot);
			mHashtable[aIndex] = aNewEntry;
			mSize++;

			LinkNode node = new LinkNode();
			node.node = aNewEntry;

			if (mHead == null) {
				mLast = mHead = node;
			}
			else {
				mLast.next = node;
				mLast = node;
			}

			// With 64 buckets the 52nd distinct solution gives 52 > 51.2 and doubles the array to
			// 128; merged duplicates return early and never trigger it.
			if (mSize > (mHashtable.length * 0.8)) {
				rehash();
			}

			return this;
		}

		private void rehash() {
			// Each chain is first copied into a list because relinking entries with setNext below
			// overwrites the links still needed to reach the rest of the old chain.
			LinkNodeList aNodesToRehash = new LinkNodeList();

			SolutionWithCode[] aOldHash = mHashtable;
			mHashtable = new SolutionWithCode[mHashtable.length << 1];

			for (int i = 0; i < aOldHash.length; i++) {
				if (aOldHash[i] != null) {
					aNodesToRehash.clear();
					
					SolutionWithCode aBucket = aOldHash[i];
					aNodesToRehash.addAll(aBucket);

					for (Solution aSoln : aNodesToRehash) {
						// The cached code masked with the new length picks the slot; entries are
						// pushed at the head, so their order within a chain reverses.
						int aIndex = ((SolutionWithCode) aSoln).getCode() & (mHashtable.length - 1);

						aSoln.setNext(mHashtable[aIndex]);

						mHashtable[aIndex] = (SolutionWithCode) aSoln;
					}
				}
			}
		}

		public SolutionTable build() {
			return new GroupifierHash(mHashtable, mSize, mHead, mLast);
		}

		@Override
		public void close() throws OperatorException {
			// Drops the builder's references; a table already built keeps its own references to
			// the same array and list.
			mHashtable = null;
			mLast = null;
			mHead = null;
		}
	}

	private static class LinkNodeList implements Iterable<Solution> {
		public LinkNode head;
		public LinkNode tail;
		/**
		 * One iterator instance is reset and reused by each iterator() call, so only one traversal
		 * at a time is valid.
		 */
		LinkNodeIterator iter = new LinkNodeIterator();

		public final void addAll(SolutionWithCode theEntry) {
			for (SolutionWithCode e = theEntry; e != null; e = (SolutionWithCode) e.getNext()) {
				add(e);
			}
		}

		public final void add(SolutionWithCode theEntry) {
			if (tail == null) {
				tail = head = new LinkNode(theEntry);
			}
			else {
				LinkNode aNode = new LinkNode(theEntry);
				tail.next = aNode;
				tail = aNode;
			}
		}

		public final void clear() {
			tail = null;
			head = null;
		}

		@Override
		public final Iterator<Solution> iterator() {
			iter.setHead(head);

			return iter;
		}
	}

	private static class LinkNodeIterator implements Iterator<Solution> {
		LinkNode curr;

		private LinkNodeIterator() {

		}

		private LinkNodeIterator(LinkNode theNode) {
			curr = theNode;
		}

		public void setHead(LinkNode theNode) {
			curr = theNode;
		}

		@Override
		public boolean hasNext() {
			return curr != null;
		}

		@Override
		public SolutionWithCode next() {
			// Every node in these lists holds a SolutionWithCode, which the cast relies on.
			SolutionWithCode next = (SolutionWithCode) curr.node;
			curr = curr.next;

			return next;
		}

		@Override
		public void remove() {
		}
	}

	private static class LinkNode {
		Solution node;
		LinkNode next;

		private LinkNode() {}

		private LinkNode(Solution theNode) {
			node = theNode;
		}
	}
	
    /**
     * Folds each 64-bit value to an int as Long.hashCode does and combines from the last value to
     * the first: for values [1, 2], h = 2, then 31*2 + 1 = 63, which is slot 63 of 64.
     */
    private static int generateHashCode(final Solution theSolution) {
        int aHashCode = 0;
        
        for (int i = theSolution.size() - 1; i >= 0; --i) {
        	long y = theSolution.get(i);
            aHashCode = 31 * aHashCode + (int)(y ^ (y >>> 32));
        }

        return aHashCode;
    }

	/**
	 * Wraps a stored solution together with its cached bucket hash; equals and hashCode go to the
	 * wrapped solution, so the cached code plays no part in equality.
	 */
	static final class SolutionWithCode extends DelegatingSolution {
		private int mCode = 0;

		public SolutionWithCode(Solution theSolution) {
			super(theSolution);
		}

		public  SolutionWithCode(Solution theSolution, int theCode) {
			super(theSolution);
			mCode = theCode;
		}

		/**
		 * Copies the wrapped solution and keeps the code, so copy() yields a separate entry with
		 * the same bucket hash.
		 */
		SolutionWithCode(SolutionWithCode theSolutionWithCode) {
			super(theSolutionWithCode.delegate().copy());
			mCode = theSolutionWithCode.mCode;
		}
		
		@Override
		public boolean equals(Object o) {
			return delegate().equals(o);
		}
		
		@Override
		public int hashCode() {
			return delegate().hashCode();
		}
		
		@Override
		public Solution copy() {
			return new SolutionWithCode(this);
		}
		
		public int getCode() {
			return mCode;
		}
		
		public void setCode(int theValue) {
			mCode = theValue;
		}
	}
}

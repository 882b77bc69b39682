/*
 * Turns a stream of quads into counts per context, per first key and per (first, second) pair by
 * grouping runs of consecutive quads that share those keys. countAll creates a sorted array for
 * each requested order and wraps it in a listener that appends to the array's end. It then drives
 * a counter over all quads and finishes it, so the last runs are flushed. The order's pair
 * selector decides which quad positions form the first and second keys. A key that comes back
 * after a different one starts a new run, so a value gets a single entry only when equal keys
 * arrive together.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.index.memory.MemIndexUtils;

/**
 * Static factory methods for creating index counters.
 * 
 * 
 */
public class IndexCounters {

	public static IndexCounter create(IndexOrder theOrder,
			AddListener<BinaryCount> theBinaryListener,
			AddListener<UnaryCount> theUnaryListener,
			AddListener<ContextCount> theContextListener) {
		return new IndexCounterWithListeners(theOrder, theBinaryListener,
				theUnaryListener, theContextListener);
	}

	public static IndexCounterResult countAll(Iterable<Quad> theQuads,
			IndexOrder theBinaryOrder, IndexOrder theUnaryOrder,
			IndexOrder theContextOrder) {

        assert theBinaryOrder != null || theUnaryOrder != null
                   || theContextOrder != null : "No order specified";
		assert theBinaryOrder == null || theBinaryOrder.isBinary() : "not a binary index order";
		assert theUnaryOrder == null || theUnaryOrder.isUnary() : "not a unary index order";
		assert theUnaryOrder == null || theBinaryOrder == null
				|| PairSelector.getSelector(theBinaryOrder) == PairSelector
						.getSelector(theUnaryOrder) : "conflicting binary and unary order";

		// The binary order wins, then unary, then context. The assertions above require the binary
		// and unary orders to share a pair selector, so when both are given the terms are paired
		// the same way for each.
		IndexOrder mOrder = theBinaryOrder != null ? theBinaryOrder :
				theUnaryOrder != null ? theUnaryOrder :
				theContextOrder;

		SortedArray<BinaryCount> mBinaryCounts = theBinaryOrder != null ? MemIndexUtils.createBinaryArray(theBinaryOrder) : null;
		SortedArray<UnaryCount> mUnaryCounts = theUnaryOrder != null ? MemIndexUtils.createUnaryArray(theUnaryOrder) : null;
		SortedArray<ContextCount> mContextCounts = theContextOrder != null ? MemIndexUtils.createContextCountArray() : null;

		IndexCounter aCounter = create(mOrder,
				sortedAddListener(mBinaryCounts), sortedAddListener(mUnaryCounts),
				sortedAddListener(mContextCounts));

		for (Quad aQuad : theQuads) {
			aCounter.added(aQuad);
		}

		// Without this call the final run of every level stays inside the counter and never
		// reaches the arrays.
		aCounter.finish();

		return new IndexCounterResult(mBinaryCounts, mUnaryCounts, mContextCounts);
	}

	private static <T> AddListener<T> sortedAddListener(SortedArray<T> theElements) {
	    return theElements == null ? null : IndexListeners.<T> sortedAddListener(theElements);
    }

    private static class IndexCounterWithListeners extends
            IndexListenerBase<Quad> implements IndexCounter {
		private final PairSelector mPairSelector;
		private final AddListener<BinaryCount> mBinaryListener;
		private final AddListener<UnaryCount> mUnaryListener;
		private final AddListener<ContextCount> mContextListener;
		/**
		 * Keys of the run in progress and its counts. They start at zero with zero counts, so the
		 * key change on the first quad emits nothing.
		 */
		private long first = 0l, second = 0l, context = 0l;
		private long contextCount = 0l, firstCount = 0l, secondCount = 0l;

		private IndexCounterWithListeners(IndexOrder theOrder,
				AddListener<BinaryCount> theBinaryListener,
				AddListener<UnaryCount> theUnaryListener,
				AddListener<ContextCount> theContextListener) {
			this.mPairSelector = PairSelector.getSelector(theOrder);
			this.mBinaryListener = theBinaryListener;
			this.mUnaryListener = theUnaryListener;
			this.mContextListener = theContextListener;

            assert mBinaryListener != null || mUnaryListener != null
                       || mContextListener != null : "No listener provided";
		}

		@Override
		public void added(Quad aQuad) {
			count(aQuad, 1L);
		}

		@Override
		public void removed(Quad aQuad) {
			count(aQuad, -1L);
		}

		/**
		 * A count is emitted when its key changes, checked as context, then first, then second, so
		 * a change at a higher level also closes the lower runs. A run whose net count is zero is
		 * not emitted. Example in context 5 with pairs (1,2),(1,2),(1,3),(4,3): the third quad
		 * emits binary (1,2) with count 2. The fourth emits unary 1 with count 3 and binary (1,3)
		 * with count 1. finish then emits context count 4, unary 4 with count 1 and binary (4,3)
		 * with count 1.
		 */
		public void count(Quad aQuad, long theIncrement) {

			long x = mPairSelector.first(aQuad);
			long y = mPairSelector.second(aQuad);
			long c = aQuad.getContext();

			if (c != context) {
				// End of context
				if (contextCount != 0) {
					if (mContextListener != null) {
						mContextListener.added(ContextCounts.create(
								contextCount, context));
					}
					if (mUnaryListener != null) {
						mUnaryListener.added(UnaryCounts.create(first,
								firstCount, context));
					}
					if (mBinaryListener != null) {
						mBinaryListener.added(BinaryCounts.create(first, second,
								secondCount, context));
					}
				}
				context = c;
				contextCount = 0L;
				first = x;
				firstCount = 0L;
				second = y;
				secondCount = 0L;
			} else if (x != first) {
				// End of first
				if (firstCount != 0) {
					if (mUnaryListener != null) {
						mUnaryListener.added(UnaryCounts.create(first,
								firstCount, context));
					}
					if (mBinaryListener != null) {
						mBinaryListener.added(BinaryCounts.create(first, second,
								secondCount, context));
					}
				}
				first = x;
				firstCount = 0L;
				second = y;
				secondCount = 0L;
			} else if (y != second) {
				// End of second
				if (secondCount != 0 && mBinaryListener != null) {
					mBinaryListener.added(BinaryCounts.create(first, second,
							secondCount, context));
				}
				second = y;
				secondCount = 0L;
			}

			contextCount += theIncrement;
			firstCount += theIncrement;
			secondCount += theIncrement;
		}

		@Override
		public void finish() {

			if (contextCount != 0 && mContextListener != null) {
				mContextListener.added(ContextCounts.create(contextCount,
						context));
				mContextListener.finish();
			}
			if (firstCount != 0 && mUnaryListener != null) {
				mUnaryListener.added(UnaryCounts.create(first, firstCount,
						context));
				mUnaryListener.finish();
			}
			if (secondCount != 0 && mBinaryListener != null) {
				mBinaryListener.added(BinaryCounts.create(first, second,
						secondCount, context));
				mBinaryListener.finish();
			}
			contextCount = 0l;
			firstCount = 0l;
			secondCount = 0l;
			context = 0l;
			first = 0l;
			second = 0l;
		}
	}
}

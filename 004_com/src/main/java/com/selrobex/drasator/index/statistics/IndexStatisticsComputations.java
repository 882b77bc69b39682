/*
 * Builds StatisticsComputation objects that each scan an index across all graphs with backend
 * caching disabled. After every entry they advance a progress monitor and poll a cancellation
 * flag. Each one keeps its last computed value for getResult. getMaxProgress gives the expected
 * number of progress units, so that it lines up with how compute increments the monitor.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.google.common.base.Preconditions;

import java.util.function.BooleanSupplier;

/**
 * Factories for the construction of computations of different index statistics.
 */
final class IndexStatisticsComputations {

	/**
	 * compute the size of the index order using a full scan
	 */
	static IndexSize forIndexOrder(IndexOrder io) {
		// The IndexSize constructor rejects ternary orders, so this factory throws
		// IllegalArgumentException for them.
		return new IndexSize(io);
	}

	/**
	 * Compute statistics for the context index.
	 */
	static StatisticsComputation<ContextStatistics> forContextIndex() {
		return new StatisticsComputation<ContextStatistics>() {

			// Holds the value of the last compute call; it is null before compute runs.
			private ContextStatistics mResult;

			@Override
			public ContextStatistics compute(IndexReader theReader, BooleanSupplier theCancel, ProgressMonitor theMonitor) {
				// A reader with a single context needs no scan, so the statistics are built from
				// that context directly.
				if (theReader.hasSingleContext()) {
					return mResult = new PrecomputedContextStatistics(theReader.getSingleContext());
				}

				// full-scan of all contexts to compute the (approximate) sizes of contexts and the number of contexts
				ApproximateLongMultiset aSketch = CountMedianMinSketch.createDefault();
				// Counts the entries seen, one per context in the C index, while the sketch keeps
				// an approximate count for each context id.
				long aSize = 0;
				try (final CloseableIterator<ContextCount> contexts = IteratorBuilder.create(theReader, IndexOrder.C, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled)
				                                                                     .contexts(ID.ALL_GRAPHS)
				                                                                     .iterator()) {
					while (contexts.hasNext()) {
						ContextCount c = contexts.next();
						aSize++;
						aSketch.add(c.getContext(), c.getCount());
						// Progress is advanced by each context's count rather than by 1, which is
						// why getMaxProgress returns the data size.
						theMonitor.increment(c.getCount());

						if (theCancel.getAsBoolean()) {
							// stop on cancellation with what has been counted so far
							return mResult = new PrecomputedContextStatistics(aSketch, aSize);
						}
					}
				}

				return mResult = new PrecomputedContextStatistics(aSketch, aSize);
			}

			@Override
			public long getMaxProgress(IndexReader theReader, long theDataSize) {
				return theDataSize;
			}

			@Override
			public ContextStatistics getResult() {
				return mResult;
			}
		};
	}

	static class IndexSize implements StatisticsComputation<Long> {

		/**
		 * Holds the entry count, or -1 after a cancelled scan; it is 0 before compute runs.
		 */
		private long mSize;
		private final IndexOrder mOrder;

		// ternary index orders are not supported by this computation
		IndexSize(IndexOrder theOrder) {
			Preconditions.checkArgument(!theOrder.isTernary());
			mOrder = theOrder;
		}

		@Override
		public Long compute(IndexReader theReader, BooleanSupplier theCancel, ProgressMonitor theMonitor) {
			// Only entries are counted, so per-entry counts are not requested from the iterator.
			try (final CloseableIterator<?> aIndexIter = IteratorBuilder.create(theReader, mOrder, IteratorBuilder.CountsRequired.No, BackendCache.Disabled)
			                                                            .contexts(ID.ALL_GRAPHS)
			                                                            .iterator()) {
				long count = 0;
				while (aIndexIter.hasNext()) {
					aIndexIter.next();
					count++;
					theMonitor.increment(1);

					if (theCancel.getAsBoolean()) {
						// A cancelled scan reports -1 rather than a partial count, so it cannot be
						// mistaken for a real size.
						return mSize = -1L;
					}
				}

				return mSize = count;
			}
		}

		@Override
		public long getMaxProgress(IndexReader theReader, long theDataSize) {
			if (mOrder == IndexOrder.C) {
				// For order C the estimate is 1 with a single context, otherwise a tenth of the
				// data: 1000 datoms give 100. Other orders scale by SIZE_ESTIMATIONS, so PO with
				// 1000 gives 350, and an order not listed there gives 1000.
				return theReader.hasSingleContext() ? 1 : (long) (theDataSize * 0.1);
			}
			return IndexSizeStatistics.getDefaultSize(mOrder, theDataSize);
		}

		@Override
		public Long getResult() {
			return mSize;
		}

		IndexOrder getOrder() {
			return mOrder;
		}
	}
}

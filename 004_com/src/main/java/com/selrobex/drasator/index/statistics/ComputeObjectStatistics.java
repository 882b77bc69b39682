/*
 * Computes two object-based sums used by selectivity scores: the sum of squared per-value counts
 * in the object counting index, and the sum over values of their object count times their subject
 * count. It walks the object iterator and moves the subject iterator forward with skipTo to the
 * same value, a merge of two sorted streams that relies on both yielding values in ascending
 * order. Each object tuple increments the progress monitor, and the cancel supplier stops the loop
 * early, so partial sums are returned. getMaxProgress estimates that step count from the O_NOC
 * index size.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.google.common.base.Preconditions;

import java.util.function.BooleanSupplier;

/**
 * Compute statistics needed for selectivity scores based on an object
 * <p>
 *
 */
class ComputeObjectStatistics {

	ComputeObjectStatistics() {
	}

	/**
	 * Builds a counting iterator over all graphs for the given context-blind order. If the builder
	 * rejects that with IllegalArgumentException, it falls back to the context-first form of the
	 * order, restricted to context -1. The backend cache is disabled for this scan.
	 */
	private static SkippingIterator<UnaryCount> getUnaryIterator(final IndexOrder theOrder, final IndexReader theReader) {
		try {
			return IteratorBuilder.create(theReader, theOrder, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled)
			               .contexts(ID.ALL_GRAPHS)
			               .iterator();
		}
		catch (IllegalArgumentException e) {
			// no context first indexes, fall back to context index
			return IteratorBuilder.create(theReader, IndexOrders.makeContextFirst(theOrder), IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled)
			               .context(-1L)
			               .iterator();
		}
	}

	/**
	 * Retrieve the index statistics
	 *
	 * @return the object statistics
	 * @throws IndexException
	 */
	public static ObjectStatistics compute(final IndexReader theReader, final BooleanSupplier theCancel, final ProgressMonitor theMonitor) throws IndexException {
		// Both iterators are closed by try-with-resources, including when the loop is cancelled.
		try (SkippingIterator<UnaryCount> aOIter = getUnaryIterator(IndexOrder.O_NOC, theReader);
		     SkippingIterator<UnaryCount> aSIter = getUnaryIterator(IndexOrder.S_NOC, theReader)) {
			// Sum of squared object counts, for example counts 2 and 3 give 4 + 9 = 13. It is kept
			// as a double because Math.pow returns a double.
			double aOOCard = 0;
			double aOSCard = 0;
			// Last subject tuple reached by skipTo. It stays null until the first skip.
			UnaryCount aSTriple = null;

			Preconditions.checkArgument(aOIter != null && aSIter != null, "Failed to get either S or O iterator for object statistics");

			while (aOIter.hasNext()) {
				UnaryCount aOTriple = aOIter.next();
				long aObj = aOTriple.getX();

				// skip the objects which are not present in the subject iterator
				if (aSIter.hasNext() && ((aSTriple == null) || (aSTriple.getX() < aObj))) {
					// Only reached while the last subject value is below aObj, or before any skip,
					// so the subject stream is never asked to move backwards.
					aSTriple = aSIter.skipTo(UnaryCounts.create(aObj, 0, -2));
				}

				// A value seen 3 times as object and 4 times as subject adds 12 to the sum.
				// Objects with no matching subject add nothing.
				if ((aSTriple != null) && aSTriple.getX() == aObj) {
					aOSCard += (aOTriple.getCount() * aSTriple.getCount());
				}

				aOOCard += (Math.pow(aOTriple.getCount(), 2));

				theMonitor.increment(1);

				// Checked after each object tuple has been fully counted, so a cancelled run
				// returns sums over a prefix of the objects.
				if (theCancel.getAsBoolean()) {
					break;
				}
			}

			return new ObjectStatistics(aOOCard, aOSCard);
		}

	}

    /**
     * Get the max amount of work for the computations (approximately!)
     *
     * @param theReader
     * @return
     */
    static long getMaxProgress(IndexReader theReader) {
        return IndexSizeStatistics.getDefaultSize(IndexOrder.O_NOC, theReader.estimatedSize());
    }
}

/*
 * Computes two object-level aggregates: the sum of squared per-object triple counts, and the sum
 * over values that appear both as object and as subject of the product of their object and subject
 * counts. It does a merge join between an object-ordered and a subject-ordered count iterator,
 * which must both yield ascending X. The O iterator drives the loop and the S iterator is only
 * advanced with skipTo. Both iterators are closed by try-with-resources. Cancellation is polled
 * after each object, and partial sums are returned when it fires.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.google.common.base.Preconditions;

import java.util.function.BooleanSupplier;

class ComputeObjectStatistics {

    /**
     * Tries the requested order across all graphs first; if the builder rejects that with
     * IllegalArgumentException, it retries with the context-first variant of the same order,
     * restricted to context -1.
     */
    private static SkippingIterator<UnaryCount> getUnaryIterator(IndexOrder theOrder, IndexReader theReader) {
        try {
            return IteratorBuilder.create(theReader,
                            theOrder,
                            IteratorBuilder.CountsRequired.Yes,
                            BackendCache.Disabled,
                            new DummyCancellationPoint())
                    .contexts(ID.ALL_GRAPHS)
                    .iterator();
        }
        catch (IllegalArgumentException e) {
            return IteratorBuilder.create(theReader,
                            IndexOrders.makeContextFirst(theOrder),
                            IteratorBuilder.CountsRequired.Yes,
                            BackendCache.Disabled,
                            new DummyCancellationPoint())
                    .context(-1)
                    .iterator();
        }
    }

    public static ObjectStatistics compute(IndexReader theReader, BooleanSupplier theCancel, ProgressMonitor theMonitor) {
        try (SkippingIterator<UnaryCount> aOIter = getUnaryIterator(IndexOrder.O_NOC, theReader);
             SkippingIterator<UnaryCount> aSIter = getUnaryIterator(IndexOrder.S_NOC, theReader))
        {
            // aOOCard sums count² per object. aOSCard sums O-count × S-count for each value found
            // in both iterators. For example, value 5 with object count 3 and subject count 4 adds
            // 9 to the first and 12 to the second.
            double aOOCard = 0L;
            double aOSCard = 0L;
            long aObj;
            long aNumTriples;

            UnaryCount aSTriple = null;

            // Both iterators are already open at this point; a null here throws
            // IllegalArgumentException out of compute.
            Preconditions.checkArgument(aOIter != null && aSIter != null, "Failed to get either S or O iterator for object statistics");

            do {
                if (aOIter.hasNext()) {
                    UnaryCount aOTriple = aOIter.next();
                    aObj = aOTriple.getX();
                    // The S iterator only moves forward when it is behind the current object. If
                    // it already sits past aObj, it is kept for a later object with that X. If it
                    // is exhausted, its last entry stays in aSTriple.
                    if (aSIter.hasNext() && (aSTriple == null || aSTriple.getX() < aObj)) {
                        aSTriple = aSIter.skipTo(UnaryCounts.create(aObj, 0, -2));
                    }
                    // Values that appear only as objects add nothing to aOSCard but still add to
                    // aOOCard below.
                    if (aSTriple != null && aSTriple.getX() == aObj) {
                        aNumTriples = aOTriple.getCount() * aSTriple.getCount();
                        aOSCard += aNumTriples;
                    }
                    aOOCard += Math.pow(aOTriple.getCount(), 2);
                    theMonitor.increment(1);
                }
                else {
                    // Normal exit once every object entry has been consumed.
                    return new ObjectStatistics(aOOCard, aOSCard);
                }
            } while (!theCancel.getAsBoolean());

            // Reached only when cancellation was signalled; the sums cover just the objects
            // processed so far.
            return new ObjectStatistics(aOOCard, aOSCard);
        }
    }

    /**
     * Progress bound is the default size estimate for O_NOC, matching the one increment per object
     * entry made in compute.
     */
    static long getMaxProgress(IndexReader theReader) {
        return IndexSizeStatistics.getDefaultSize(IndexOrder.O_NOC, theReader.estimatedSize());
    }
}

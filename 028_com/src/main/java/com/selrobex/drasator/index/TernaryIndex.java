package com.selrobex.drasator.index;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * An index on {@link Quad}s, where the quad's value is used to determine the value of the index.
 */
public interface TernaryIndex extends NaryIndex<Quad> {

	/**
	 * Returns a {@code List} of {@code SkippingIterator}s for the quads in this index.  The number of {@code SkippingIterator}s in
	 * the list is ideally equal to the number provided, but may be less depending on external factors.
	 *
	 * @param theExpectedCount the requested number of iterators
	 * @param theCache         the cache to use for the access
	 * @return the iterators over the quads of this index
	 */
	List<SkippingIterator<Quad>> iterators(int theExpectedCount, BackendCache theCache);

	/**
	 * Returns an iterator over a random sample of the quads of this index between the given bounds, in the order
	 * of this index. Every quad of the range is in the sample with the same probability (reservoir sampling over
	 * the range); indexes with a sampler of their own may use the estimated size and the file ratio to read less.
	 *
	 * @param theBegin            the first quad of the range, {@code null} for the start of the index
	 * @param theEnd              the end of the range, {@code null} for the end of the index
	 * @param theMode             how the samples are drawn
	 * @param theMaxSamples       the largest number of quads returned
	 * @param theTotalEstimate    the estimated number of quads in the range, -1 if not known
	 * @param theRatio            the ratio of the index's files to sample from, for indexes stored in files
	 * @param theCancellationPoint checked while the range is read
	 * @return the sampled quads
	 */
	default SkippingIterator<Quad> sampleIterator(final Quad theBegin, final Quad theEnd, final SampleMode theMode, final long theMaxSamples,
	                                              final long theTotalEstimate, final double theRatio, final CancellationPoint theCancellationPoint) {
		final int aSize = (int) Math.min(Math.max(theMaxSamples, 0L), Integer.MAX_VALUE - 8);
		final List<Quad> aSample = new ArrayList<>();
		if (aSize == 0) {
			return SkippingIterators.emptyIterator();
		}

		final ThreadLocalRandom aRandom = ThreadLocalRandom.current();
		try (SkippingIterator<Quad> aQuads = theBegin == null
		                                     ? theEnd == null
		                                       ? iterator(DEFAULT_CACHE_SETTING, theCancellationPoint)
		                                       : SkippingIterators.iterateUntil(iterator(DEFAULT_CACHE_SETTING, theCancellationPoint), theEnd)
		                                     : theEnd == null
		                                       ? iterator(theBegin, DEFAULT_CACHE_SETTING, theCancellationPoint)
		                                       : iterator(theBegin, theEnd, DEFAULT_CACHE_SETTING, theCancellationPoint)) {
			long aSeen = 0;
			while (aQuads.hasNext()) {
				theCancellationPoint.check();
				final Quad aQuad = aQuads.next();
				if (aSeen < aSize) {
					// iterators may reuse their elements, so the kept ones are copies
					aSample.add(aQuad.copy());
				}
				else {
					final long aSlot = aRandom.nextLong(aSeen + 1);
					if (aSlot < aSize) {
						aSample.set((int) aSlot, aQuad.copy());
					}
				}
				aSeen++;
			}
		}

		aSample.sort(comparator());
		return SkippingIterators.forArray(aSample.toArray(new Quad[0]), comparator());
	}
}

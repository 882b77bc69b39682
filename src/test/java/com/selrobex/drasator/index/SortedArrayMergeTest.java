package com.selrobex.drasator.index;

import java.util.Comparator;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Merging two sorted arrays (the literal index merges its entries this way): the result keeps the key order
 * that lookups binary-search, and holds each key once.
 */
public class SortedArrayMergeTest {

	@Test
	public void mergeKeepsTheOrderAndEachKeyOnce() {
		final SortedArray<Long> aFirst = SortedArray.build(new Long[] { 1L, 4L, 9L }, Comparator.naturalOrder());
		final SortedArray<Long> aSecond = SortedArray.build(new Long[] { 2L, 4L, 10L, 12L }, Comparator.naturalOrder());

		final SortedArray<Long> aMerged = aFirst.merge(aSecond, Long[]::new);

		assertEquals(6, aMerged.sizeAsInt());
		final Long[] aElements = new Long[aMerged.sizeAsInt()];
		for (int i = 0; i < aElements.length; i++) {
			aElements[i] = aMerged.getAt(i);
		}
		assertArrayEquals(new Long[] { 1L, 2L, 4L, 9L, 10L, 12L }, aElements);
		// the inputs are left as they were
		assertEquals(3, aFirst.sizeAsInt());
		assertEquals(4, aSecond.sizeAsInt());
	}

	/**
	 * Updating a key that is not yet there stores what the update function returns.
	 */
	@Test
	public void updateStoresTheFunctionResult() throws Exception {
		final SortedArray<String> aArray = SortedArray.build(new String[] { "a", "c" }, String.CASE_INSENSITIVE_ORDER);
		final IndexUpdateFunction<String> aUpperCase = (theOld, theNew) -> theOld == null ? theNew.toUpperCase() : theOld;

		final IndexUpdater<String> aUpdater = aArray.update(Options.of(IndexUpdateOptions.FUNCTION, aUpperCase));
		aUpdater.value("b");
		aUpdater.finish();

		assertEquals("B", aArray.getAt(1));
	}

	/**
	 * A cancellable iteration with no beginning but an end stops before the end.
	 */
	@Test
	public void cancellableIteratorWithOnlyAnEndStopsBeforeIt() {
		final SortedArray<Long> aArray = SortedArray.build(new Long[] { 1L, 4L, 9L }, Comparator.naturalOrder());
		final SkippingIterator<Long> aIter = aArray.iterator(null, 5L, CancellationPoint.forCancelCheck("test", CancelCheck.DUMMY));

		assertEquals(Long.valueOf(1L), aIter.next());
		assertEquals(Long.valueOf(4L), aIter.next());
		assertEquals(false, aIter.hasNext());
	}
}

package com.selrobex.drasator.plan.eval.operator.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import com.selrobex.common.collect.SkippingIterators;
import org.junit.Test;

/**
 * Checks ReusableRangeIterator over a sorted array of integers: both ends of a range are
 * inclusive, so 3..7 over 1, 3, 5, 7, 9, 11 gives 3, 5, 7; a later range may start before an
 * earlier one; and skipTo stops at the upper bound.
 */
public class ReusableRangeIteratorTest {

	private static ReusableRangeIterator<Integer> over(Integer... theValues) {
		// The values are wrapped in a skipping iterator ordered naturally, so they have to be
		// passed in ascending order.
		return new ReusableRangeIterator<>(SkippingIterators.forArray(theValues, Comparator.naturalOrder()));
	}

	private static List<Integer> rest(ReusableRangeIterator<Integer> theIter) {
		List<Integer> aList = new ArrayList<>();
		// Drains only what is left in the current range, not the rest of the array.
		theIter.forEachRemaining(aList::add);
		return aList;
	}

	@Test
	public void eachRangeReturnsOnlyTheElementsBetweenItsBounds() {
		ReusableRangeIterator<Integer> aIter = over(1, 3, 5, 7, 9, 11);
		aIter.setRange(3, 7);
		assertEquals(Arrays.asList(3, 5, 7), rest(aIter));

		// a later range may lie before the earlier one: the iterator starts over
		aIter.setRange(0, 4);
		assertEquals(Arrays.asList(1, 3), rest(aIter));

		aIter.setRange(8, 100);
		// This range reaches past the last element, so only 9 and 11 fall inside it.
		assertEquals(Arrays.asList(9, 11), rest(aIter));
	}

	@Test
	public void skipToStopsAtTheUpperBound() {
		ReusableRangeIterator<Integer> aIter = over(1, 3, 5, 7, 9, 11);
		aIter.setRange(3, 7);
		// skipTo returns the first element at or above its argument inside the range: 5 for 4.
		assertEquals(Integer.valueOf(5), aIter.skipTo(4));
		// The next element at or above 8 is 9, which lies above the upper bound 7, so skipTo
		// returns null.
		assertNull(aIter.skipTo(8));
	}
}

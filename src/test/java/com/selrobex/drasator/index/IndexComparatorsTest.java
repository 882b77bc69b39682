package com.selrobex.drasator.index;

import com.google.common.collect.Lists;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The order of the keys of each index, which lookups and merges of sorted runs rely on.
 */
public class IndexComparatorsTest {

	@Test
	public void binaryOrdersReadTheirFieldsInOrder() {
		final BinaryCount a = BinaryCounts.create(1, 9, 1, 2);
		final BinaryCount b = BinaryCounts.create(2, 3, 1, 1);
		final BinaryCount c = BinaryCounts.create(2, 3, 1, ID.NO_CONTEXT);

		// SP: context first, then X, then Y; the default graph (-1) comes before every named graph
		assertEquals(Arrays.asList(c, b, a), sorted(IndexComparators.Binary.get(IndexOrder.SP), a, b, c));
		// SPC: X, then Y, then context
		assertEquals(Arrays.asList(a, c, b), sorted(IndexComparators.Binary.get(IndexOrder.SPC), a, b, c));
		// PS: context, then Y, then X
		final BinaryCount d = BinaryCounts.create(1, 3, 1, 1);
		assertEquals(Arrays.asList(d, b, a), sorted(IndexComparators.Binary.get(IndexOrder.PS), a, b, d));
		// the records' natural order is the default one
		assertEquals(sorted(IndexComparators.Binary.DEFAULT, a, b, c), sorted(null, a, b, c));
	}

	@Test
	public void unaryOrdersPutContextFirstOrLast() {
		final UnaryCount a = UnaryCounts.create(1, 5, 2);
		final UnaryCount b = UnaryCounts.create(2, 5, 1);
		final UnaryCount c = UnaryCounts.create(2, 5, ID.NO_CONTEXT);

		assertEquals(Arrays.asList(c, b, a), sorted(IndexComparators.Unary.get(IndexOrder.S), a, b, c));
		assertEquals(Arrays.asList(a, c, b), sorted(IndexComparators.Unary.get(IndexOrder.SC), a, b, c));
	}

	@Test
	public void contextCountsOrderByContextAndAnyMatchesAll() {
		final ContextCount aDefault = ContextCounts.create(4, ID.NO_CONTEXT);
		final ContextCount aNamed = ContextCounts.create(1, 7);
		assertEquals(Arrays.asList(aDefault, aNamed), sorted(null, aNamed, aDefault));

		// a context of ANY compares equal to every context, only the counts decide
		assertEquals(0, ContextCounts.create(1, ID.ANY).compareTo(ContextCounts.create(1, 7)));
	}

	@SafeVarargs
	private static <T> List<T> sorted(final java.util.Comparator<? super T> theComparator, final T... theElements) {
		final List<T> aList = Lists.newArrayList(theElements);
		aList.sort(theComparator);
		return aList;
	}
}

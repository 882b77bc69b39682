/*
 * Exercises the count records behind the aggregate indexes: turning quads into binary counts,
 * merging counts of one key with the update functions, dropping a record whose merged count
 * reaches zero, keeping values outside the int range, and agreement between mutable and immutable
 * forms in equals, hashCode and compareTo.
 */
package com.selrobex.drasator.index;

import com.google.common.collect.Lists;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The count records of the aggregate indexes: how updates merge them and the values they keep.
 */
public class CountsTest {

	@Test
	public void quadsConvertToSeparateBinaryCounts() {
		// Each quad becomes its own binary count of 1, with X and Y taken from the quad and its
		// fourth value as the context, so two quads give two records in input order.
		final List<BinaryCount> aCounts = Lists.newArrayList(BinaryCounts.from(Arrays.asList(Quads.create(1, 2, 3, 4), Quads.create(5, 6, 7, 8))));
		assertEquals(BinaryCounts.create(1, 2, 1, 4), aCounts.get(0));
		assertEquals(BinaryCounts.create(5, 6, 1, 8), aCounts.get(1));
	}

	@Test
	public void mergeAddsCountsUnderTheStoredKey() {
		// The counts 3 and 2 of key (5, 7) in context 9 add up to 5, and X, Y and context stay
		// those of the stored record.
		final BinaryCount aMerged = IndexUpdateFunctions.binaryUpdate().apply(BinaryCounts.create(5, 7, 3, 9), BinaryCounts.create(5, 7, 2, 9));
		assertEquals(BinaryCounts.create(5, 7, 5, 9), aMerged);

		final UnaryCount aUnary = UnaryCounts.unaryAdd().apply(UnaryCounts.create(5, 3, 9), UnaryCounts.create(5, 2, 9));
		assertEquals(UnaryCounts.create(5, 5, 9), aUnary);

		final ContextCount aContext = ContextCounts.update().apply(ContextCounts.create(3, 9), ContextCounts.create(2, 9));
		assertEquals(ContextCounts.create(5, 9), aContext);
	}

	@Test
	public void mergeToZeroRemovesAndFirstValueIsKept() {
		// 3 plus -3 is 0, and each update function must return null for a zero count so that the
		// record is dropped.
		assertNull(IndexUpdateFunctions.binaryUpdate().apply(BinaryCounts.create(5, 7, 3), BinaryCounts.create(5, 7, -3)));
		assertNull(UnaryCounts.unaryAdd().apply(UnaryCounts.create(5, 3), UnaryCounts.create(5, -3)));
		assertNull(ContextCounts.update().apply(ContextCounts.create(3, 9), ContextCounts.create(-3, 9)));

		final BinaryCount aNew = BinaryCounts.create(5, 7, 2);
		// With no stored record, the new record itself is returned, the same instance.
		assertSame(aNew, IndexUpdateFunctions.binaryUpdate().apply(null, aNew));
	}

	@Test
	public void binaryCountsKeepValuesBeyondTheIntRange() {
		final long aBig = 3_000_000_000L;
		final BinaryCount[] aCounts = {
			BinaryCounts.create(aBig, 7, 100),
			BinaryCounts.create(5, Integer.MAX_VALUE, aBig),
			BinaryCounts.create(5, 7, aBig, aBig),
			BinaryCounts.create(5, 7, Integer.MIN_VALUE, 2)
		};
		// Records made with three arguments carry ID.NO_CONTEXT as their context, four-argument
		// ones keep the context they were given, and Integer.MIN_VALUE as a count shows that
		// negative counts also read back unchanged.
		final long[][] aExpected = {
			{aBig, 7, 100, ID.NO_CONTEXT},
			{5, Integer.MAX_VALUE, aBig, ID.NO_CONTEXT},
			{5, 7, aBig, aBig},
			{5, 7, Integer.MIN_VALUE, 2}
		};
		for (int i = 0; i < aCounts.length; i++) {
			assertEquals(aExpected[i][0], aCounts[i].getX());
			assertEquals(aExpected[i][1], aCounts[i].getY());
			assertEquals(aExpected[i][2], aCounts[i].getCount());
			assertEquals(aExpected[i][3], aCounts[i].getContext());
		}
		assertFalse(aCounts[0].hasContext());
		assertTrue(aCounts[2].hasContext());
	}

	@Test
	public void quadsKeepValuesBelowTheIntRange() {
		final long aSmall = -3_000_000_000L;
		assertEquals(aSmall, Quads.create(aSmall, 7, 9).getX());
		assertEquals(aSmall, Quads.create(aSmall, 7, 9, 2).getX());
		assertEquals(aSmall, Quads.create(5, 7, 9, aSmall).getContext());
	}

	@Test
	public void mutableAndImmutableCountsAgree() {
		final UnaryCount aCount = UnaryCounts.create(5, 3, 9);
		final MutableUnaryCount aMutable = UnaryCounts.mutable(5, 3, 9);
		assertEquals(aCount, aMutable);
		assertEquals(aMutable, aCount);
		assertEquals(aCount.hashCode(), aMutable.hashCode());

		final UnaryCount aLarger = UnaryCounts.create(6, 1, 9);
		assertTrue(aMutable.compareTo(aLarger) < 0);
		assertTrue(aCount.compareTo(aLarger) < 0);

		assertEquals(BinaryCounts.create(5, 7, 3, 9), BinaryCounts.mutable(5, 7, 3, 9));
	}
}

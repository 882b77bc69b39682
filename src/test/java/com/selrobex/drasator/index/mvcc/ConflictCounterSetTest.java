package com.selrobex.drasator.index.mvcc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The stored form of the per-transaction conflict counters: only nonzero counters take bytes, and decoding onto a
 * set adds up, which is how stored records are merged.
 */
public class ConflictCounterSetTest {

	@Test
	public void encodesOnlyTheNonzeroCounters() {
		final byte[] aBytes = new ConflictCounterSet(5, 0, 2).encode();

		assertEquals(17, aBytes.length);
		assertEquals(5, aBytes[0]);
		assertEquals(new ConflictCounterSet(5, 0, 2), ConflictCounterSet.decode(aBytes, 0));
		assertEquals(1, new ConflictCounterSet().encode().length);
	}

	@Test
	public void decodingOntoASetMergesTheCounts() {
		final ConflictCounterSet aMerged = new ConflictCounterSet(1, 1, 1);
		ConflictCounterSet.decode(new ConflictCounterSet(5, 0, 2).encode(), 0, aMerged);
		ConflictCounterSet.decode(new ConflictCounterSet(0, 3, 0).encode(), 0, aMerged);

		assertEquals(new ConflictCounterSet(6, 4, 3), aMerged);
	}
}

package com.selrobex.common.primitives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.primitives.UnsignedBytes;
import org.junit.Test;

/**
 * The byte forms of longs that rocks index keys and counters are stored in.
 */
public class SerializersTest {

	@Test
	public void keyBytesSortLikeTheSignedIds() {
		// -1 stands for "no context" in index keys: it must sort before every id, as in the index comparators
		final long[] aSorted = { Long.MIN_VALUE, -2L, -1L, 0L, 1L, 255L, 256L, Long.MAX_VALUE };
		for (int i = 0; i + 1 < aSorted.length; i++) {
			final byte[] aLow = new byte[9];
			final byte[] aHigh = new byte[9];
			Serializers.UNSIGNED_LONG.serialize(aSorted[i], aLow, 1);
			Serializers.UNSIGNED_LONG.serialize(aSorted[i + 1], aHigh, 1);

			assertTrue(aSorted[i] + " < " + aSorted[i + 1],
			           UnsignedBytes.lexicographicalComparator().compare(aLow, aHigh) < 0);
			assertEquals(aSorted[i], Serializers.UNSIGNED_LONG.deserialize(aLow, 1));
		}
	}

	@Test
	public void littleLongPutsTheLowByteFirst() {
		final byte[] aBytes = new byte[10];
		Serializers.LITTLE_LONG.serialize(0x0102030405060708L, aBytes, 2);

		assertArrayEquals(new byte[] { 0, 0, 8, 7, 6, 5, 4, 3, 2, 1 }, aBytes);
		assertEquals(0x0102030405060708L, Serializers.LITTLE_LONG.deserialize(aBytes, 2));

		Serializers.LITTLE_LONG.serialize(-5L, aBytes, 0);
		assertEquals(-5L, Serializers.LITTLE_LONG.deserialize(aBytes, 0));
	}
}

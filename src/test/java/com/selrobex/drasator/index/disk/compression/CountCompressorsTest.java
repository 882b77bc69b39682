package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriters;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ContextCounts;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;

/**
 * Count records written by the disk index's compressors read back as they were.
 */
public class CountCompressorsTest {

	/**
	 * Sorted in the SP order (context, X, Y), with the default graph, a repeated pair in another context, a new
	 * Y, a new X and values beyond the int range.
	 */
	private static final BinaryCount[] BINARY = {
		BinaryCounts.create(1, 2, 3),
		BinaryCounts.create(1, 3, 1),
		BinaryCounts.create(4, 2, 3_000_000_000L),
		BinaryCounts.create(1, 2, 5, 9),
		BinaryCounts.create(1, 300, 1, 9),
		BinaryCounts.create(5_000_000_000L, 1, 2, 9),
		BinaryCounts.create(1, 2, 7, 12)
	};

	private static final UnaryCount[] UNARY = {
		UnaryCounts.create(1, 4),
		UnaryCounts.create(2, 3_000_000_000L),
		UnaryCounts.create(1, 1, 9),
		UnaryCounts.create(700, 2, 9),
		UnaryCounts.create(1, 6, 12)
	};

	private static final ContextCount[] CONTEXT = {
		ContextCounts.create(10, ID.NO_CONTEXT),
		ContextCounts.create(1, 9),
		ContextCounts.create(3_000_000_000L, 12)
	};

	@Test
	public void binaryCountsRoundTrip() throws IOException {
		assertArrayEquals(BINARY, roundTrip(BinaryCompressors.sorted(IndexOrder.SP), BINARY));
		assertArrayEquals(BINARY, roundTrip(BinaryCompressors.unsorted(IndexOrder.SP), BINARY));
		// the reverted orders store Y before X and give back the same records
		assertArrayEquals(BINARY, roundTrip(BinaryCompressors.unsorted(IndexOrder.PS), BINARY));
	}

	@Test
	public void unaryAndContextCountsRoundTrip() throws IOException {
		assertArrayEquals(UNARY, roundTrip(UnaryCompressors.sorted(), UNARY));
		assertArrayEquals(UNARY, roundTrip(UnaryCompressors.unsorted(), UNARY));
		assertArrayEquals(CONTEXT, roundTrip(ContextCompressors.sorted(), CONTEXT));
		assertArrayEquals(CONTEXT, roundTrip(ContextCompressors.unsorted(), CONTEXT));
	}

	private static <T> T[] roundTrip(final DataCompressor<T> theCompressor, final T[] theData) throws IOException {
		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		theCompressor.compress(theData, ByteWriters.asByteWriter(aOut));
		final byte[] aBytes = aOut.toByteArray();
		return theCompressor.decompress(ByteReaders.of(new ByteArrayInputStream(aBytes), aBytes.length));
	}
}

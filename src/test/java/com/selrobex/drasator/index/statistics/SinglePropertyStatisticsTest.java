package com.selrobex.drasator.index.statistics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriters;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The per-property statistics records that the statistics files keep read back as they were written, with their
 * object counts.
 */
public class SinglePropertyStatisticsTest {

	@Test
	public void statisticsRecordRoundTrips() throws Exception {
		final CountMedianMinSketch aCounts = CountMedianMinSketch.createDefault();
		aCounts.add(42L, 7L);
		aCounts.add(43L);
		aCounts.finish();
		final SinglePropertyStatistics aStats = new SinglePropertyStatistics(10L, 20L, 1.5, 2.5, 3.25, null, aCounts);

		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		aStats.write(ByteWriters.asByteWriter(aOut));
		final byte[] aBytes = aOut.toByteArray();

		final SinglePropertyStatistics aRead = new SinglePropertyStatistics();
		aRead.read(ByteReaders.of(new ByteArrayInputStream(aBytes), aBytes.length));

		assertEquals(10L, aRead.getRangeSize());
		assertEquals(20L, aRead.getDomainSize());
		assertEquals(1.5, aRead.getAverageInDegree(), 0.0);
		assertEquals(2.5, aRead.getAverageOutDegree(), 0.0);
		// a record written without chain statistics reads back the empty ones
		assertEquals(ChainStatistics.EMPTY_MARKER, aRead.getChainStatistics().getMarker());
		// the sketch never undercounts
		assertTrue(aRead.getObjectCount(42L) >= 7L);
		assertTrue(aRead.getObjectCount(43L) >= 1L);
	}
}

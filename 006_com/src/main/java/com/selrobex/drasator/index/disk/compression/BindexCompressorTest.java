/*
 * Runs the shared round-trip tests against twelve Quad compressors, the sorted and unsorted
 * QuadCompressors for six IndexOrder values. The Parameterized runner creates one test instance
 * per row of COMPRESSORS and passes that row's single element to the constructor. An extra test
 * round-trips 300 quads whose second value grows by ever larger steps.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.io.mem.MemoryByteWriter;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class BindexCompressorTest extends AbstractDataCompressorTest<Quad> {

	@Parameterized.Parameters
	public static Collection COMPRESSORS() {
		return Arrays.asList(new Object[][] {
			{QuadCompressors.sorted(IndexOrder.SP) },
			{QuadCompressors.sorted(IndexOrder.SO) },
			{QuadCompressors.sorted(IndexOrder.PO) },
			{QuadCompressors.sorted(IndexOrder.PS) },
			{QuadCompressors.sorted(IndexOrder.OS) },
			{QuadCompressors.sorted(IndexOrder.OP) },
			{QuadCompressors.unsorted(IndexOrder.SP) },
			{QuadCompressors.unsorted(IndexOrder.SO) },
			{QuadCompressors.unsorted(IndexOrder.PO) },
			{QuadCompressors.unsorted(IndexOrder.PS) },
			{QuadCompressors.unsorted(IndexOrder.OS) },
			{QuadCompressors.unsorted(IndexOrder.OP) }
		});
	}

	public BindexCompressorTest(DataCompressor<Quad> theCompressor) {
		super(theCompressor);
	}

	@Override
	protected Quad[] data(int n) {
		// Element i, counted from 1, is Quads.create(i/25+1, i, i), so the first value changes
		// only every 25 elements: i = 24 gives (1, 24, 24) and i = 25 gives (2, 25, 25).
		final Quad[] triples = new Quad[n];

		for (int i = 1; i <= n; i++) {
			triples[i-1] = Quads.create(i/25+1, i, i);
		}

		return triples;
	}

	@Test
	public void oneByte() throws IOException {
		final int n = 300;
		final Quad[] triples = new Quad[n];
		Quad previous = Quads.create(1L, 1L, 1L);

		triples[0] = previous;

		// X and Z stay 1 while Y grows by i at each step: 1, 2, 4, 7, 11 and so on, ending at
		// 44851, so the gaps between neighbours range from 1 up to 299.
		for (int i = 1; i < n; i++) {
			Quad current = Quads.create(previous.getX(), previous.getY()+i, previous.getZ());
			triples[i] = current;
			previous = current;
		}

		final MemoryByteWriter bytes = new MemoryByteWriter();

		comp.compress(triples, bytes);

		Assert.assertTrue(bytes.length() > 0);

		final Quad[] triples_ = comp.decompress(new MemoryByteReader(bytes.toArray()));

		Assert.assertNotNull(triples);

		Assert.assertTrue(Arrays.equals(triples, triples_));
	}
}

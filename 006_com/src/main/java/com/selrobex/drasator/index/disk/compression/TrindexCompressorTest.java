/*
 * Runs the shared round-trip tests against the sorted and unsorted QuadCompressors for six
 * IndexOrder values, one test instance per row of COMPRESSORS, handed to the constructor by the
 * Parameterized runner. The data has three levels of repetition, and an extra test grows only the
 * third value by widening steps.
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
public class TrindexCompressorTest extends AbstractDataCompressorTest<Quad> {

	@Parameterized.Parameters
	public static Collection COMPRESSORS() {
		return Arrays.asList(new Object[][] {
			{QuadCompressors.sorted(IndexOrder.SPO) },
			{QuadCompressors.sorted(IndexOrder.SOP) },
			{QuadCompressors.sorted(IndexOrder.POS) },
			{QuadCompressors.sorted(IndexOrder.PSO) },
			{QuadCompressors.sorted(IndexOrder.OSP) },
			{QuadCompressors.sorted(IndexOrder.OPS) },
			{QuadCompressors.unsorted(IndexOrder.SPO) },
			{QuadCompressors.unsorted(IndexOrder.SOP) },
			{QuadCompressors.unsorted(IndexOrder.POS) },
			{QuadCompressors.unsorted(IndexOrder.PSO) },
			{QuadCompressors.unsorted(IndexOrder.OSP) },
			{QuadCompressors.unsorted(IndexOrder.OPS) }
		});
	}

	public TrindexCompressorTest(DataCompressor<Quad> theCompressor) {
		super(theCompressor);
	}

	@Override
	protected Quad[] data(int n) {
		final Quad[] triples = new Quad[n];

		for (int i = 1; i <= n; i++) {
			// Element i, counted from 1, is (i/25+1, i/10+1, i): i = 9 gives (1, 1, 9), i = 10
			// gives (1, 2, 10) and i = 25 gives (2, 3, 25), so the first value repeats longest and
			// the third never repeats.
			triples[i-1] = Quads.create(i/25+1, i/10+1, i);
		}

		return triples;
	}

	@Test
	public void oneByte() throws IOException {
		final int n = 300;
		final Quad[] triples = new Quad[n];
		Quad previous = Quads.create(1L, 1L, 1L);

		triples[0] = previous;

		for (int i = 1; i < n; i++) {
			// X and Y stay 1 while Z grows by i at each step: 1, 2, 4, 7 and so on, so
			// neighbouring gaps range from 1 to 299.
			Quad current = Quads.create(previous.getX(), previous.getY(), previous.getZ()+i);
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

/*
 * Round-trip tests shared by every compressor test: a subclass passes a DataCompressor to the
 * constructor and supplies data(n), and each test compresses into a MemoryByteWriter, reads the
 * bytes back through a MemoryByteReader and compares the result with the input. The tests cover
 * empty input, full round trips of 1 to 99 elements, size-bounded compressUntil, and
 * element-by-element lazy decoding.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.io.mem.MemoryByteWriter;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public abstract class AbstractDataCompressorTest<T> {

	protected DataCompressor<T> comp;

	public AbstractDataCompressorTest(DataCompressor<T> comp) {
		this.comp = comp;
	}

	/**
	 * Must return exactly n elements whose equals holds after a round trip, since Arrays.equals
	 * and assertEquals compare them.
	 */
	protected abstract T[] data(int n);

	@Test
	public void empty() throws IOException {
		final T[] data = data(0);

		final MemoryByteWriter bytes = new MemoryByteWriter();

		comp.compress(data, bytes);

		// With AbstractDataCompressor, empty input writes nothing because compressUntil returns
		// before any compressTo call, and decompress then returns array(0) rather than null.
		Assert.assertEquals(0L, bytes.getPosition());

		T[] data_ = comp.decompress(new MemoryByteReader(bytes.toArray()));

		Assert.assertNotNull(data_);

		Assert.assertEquals(0L, data_.length);
	}

	@Test
	public void severalElements() throws IOException {
		for (int i = 1; i < 100; i++) {
			final T[] data = data(i);

			final MemoryByteWriter bytes = new MemoryByteWriter();

			comp.compress(data, bytes);

			Assert.assertTrue(bytes.length() > 0);

			final T[] data_ = comp.decompress(new MemoryByteReader(bytes.toArray()));

			Assert.assertNotNull(data_);

			Assert.assertTrue(Arrays.equals(data, data_));
		}
	}

	@Test
	public void compressUntil() throws IOException {
		for (int i = 0; i < 100; i++) {
			T[] data = data(i);

			// The byte budget grows with i, for example 1 byte for i = 0 and 21 bytes for i = 10,
			// so small budgets stop partway through the data.
			final int max = i * 2 + 1;

			final MemoryByteWriter bytes = new MemoryByteWriter();

			int written = comp.compressUntil(data, data.length, max, bytes);

			Assert.assertTrue(bytes.getPosition() <= max);
			Assert.assertTrue(written <= data.length);

			final T[] data_ = comp.decompress(new MemoryByteReader(bytes.toArray()));

			Assert.assertNotNull(data_);

			// Only the decoded prefix is compared: the original is cut to the decoded length, so
			// the bytes written must decode to the leading elements in order.
			data = Arrays.copyOf(data, data_.length);
			Assert.assertTrue(Arrays.equals(data, data_));
		}
	}

	@Test
	public void lazyDecompression() throws IOException {
		for (int i = 1; i < 100; i++) {
			final T[] data = data(i);

			final MemoryByteWriter bytes = new MemoryByteWriter();

			comp.compress(data, bytes);

			Assert.assertTrue(bytes.length() > 0);

			final PeekingIterator<T> lazyIter = comp.decompressLazy(new MemoryByteReader(bytes.toArray()));

			int j = 0;
			// The iterator reports no next element once the reader position reaches its length.
			while (lazyIter.hasNext()) {
				final T elem = lazyIter.next();

				Assert.assertEquals(data[j], elem);

				j++;
			}

			Assert.assertEquals(data.length, j);
		}
	}
}

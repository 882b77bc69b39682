/*
 * Stores Integer sequences as variable-length ints, writing the first value as is and each later
 * one as its difference from the one before. Decoding adds each difference back to the previous
 * value.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

public class IntCompressor extends AbstractDataCompressor<Integer> implements SortedDataCompressor<Integer> {

	@Override
	protected Integer[] array(int theSize) {
		return new Integer[theSize];
	}

	@Override
	protected void compressTo(ByteWriter writer, Integer theCurrent) throws IOException {
		writer.writeVInt(theCurrent);
	}

	@Override
	protected Integer decompressFrom(ByteReader reader) throws IOException {
		return reader.readVInt();
	}

	@Override
	public int uncompressedSize() throws UnsupportedOperationException {
		return 4;
	}

	@Override
	protected void compressTo(ByteWriter writer, Integer thePrevious, Integer theCurrent) throws IOException {
		// For example, 10, 13, 20 is written as 10, 3, 7.
		writer.writeVInt(theCurrent - thePrevious);
	}

	@Override
	protected Integer decompressFrom(ByteReader reader, Integer thePrevious) throws IOException {
		return thePrevious + reader.readVInt();
	}
}

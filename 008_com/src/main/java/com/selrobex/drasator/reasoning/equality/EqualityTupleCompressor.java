/*
 * Serialises each equality tuple as two variable-length longs, ID first and canonical second. The
 * variants that take a previous tuple ignore it, so tuples are written and read independently with
 * no delta against the previous one.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.google.common.primitives.Longs;

import java.io.IOException;

final class EqualityTupleCompressor extends AbstractDataCompressor<EqualityTuple> implements SortedDataCompressor<EqualityTuple> {

	static final EqualityTupleCompressor INSTANCE = new EqualityTupleCompressor();

	@Override
	protected void compressTo(ByteWriter theWriter, EqualityTuple theCurrent) throws IOException {
		theWriter.writeVLong(theCurrent.getID());
		theWriter.writeVLong(theCurrent.getCanonical());
	}

	@Override
	protected void compressTo(ByteWriter theWriter, EqualityTuple thePrevious, EqualityTuple theCurrent) throws IOException {
		compressTo(theWriter, theCurrent);
	}

	@Override
	protected EqualityTuple decompressFrom(ByteReader theReader) throws IOException {
		// Java evaluates arguments left to right, so the first read is the ID and the second the
		// canonical, matching the write order.
		return EqualityTuples.create(theReader.readVLong(), theReader.readVLong());
	}

	@Override
	protected EqualityTuple decompressFrom(ByteReader theReader, EqualityTuple thePrevious) throws IOException {
		return decompressFrom(theReader);
	}

	@Override
	protected EqualityTuple[] array(int theSize) {
		return new EqualityTuple[theSize];
	}

	public int uncompressedSize() {
		// Two raw longs, 16 bytes.
		return Longs.BYTES + Longs.BYTES;
	}

	public int compressedMinSize() {
		// Two bytes, one for each variable-length long at its smallest.
		return 2;
	}

	public int compressedMaxSize() {
		return uncompressedSize();
	}
}

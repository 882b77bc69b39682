/*
 * Serializes equality tuples for sorted storage as two variable-length longs: the ID, then the
 * canonical. No delta against the previous tuple is taken, so the previous-aware methods delegate
 * to the plain ones and each tuple decodes on its own.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;

/**
 * <p>Compresses Equality Tuples</p>
 *
 */
final class EqualityTupleCompressor extends AbstractDataCompressor<EqualityTuple> implements SortedDataCompressor<EqualityTuple> {

	static final EqualityTupleCompressor INSTANCE = new EqualityTupleCompressor();

	@Override
	protected void compressTo(final ByteWriter writer, final EqualityTuple theCurrent) throws IOException {
		writer.writeVLong(theCurrent.getID());
		writer.writeVLong(theCurrent.getCanonical());
	}

	@Override
	protected void compressTo(final ByteWriter writer, final EqualityTuple thePrevious, final EqualityTuple theCurrent) throws IOException {
		compressTo(writer, theCurrent);
	}

	@Override
	protected EqualityTuple decompressFrom(final ByteReader reader) throws IOException {
		// create puts the smaller value first, so a tuple comes back as written only if its ID was
		// not above its canonical.
		return EqualityTuples.create(reader.readVLong(), reader.readVLong());
	}

	@Override
	protected EqualityTuple decompressFrom(final ByteReader reader, final EqualityTuple thePrevious) throws IOException {
		return decompressFrom(reader);
	}

	@Override
	protected EqualityTuple[] array(final int theSize) {
		return new EqualityTuple[theSize];
	}

	@Override
	public int uncompressedSize() {
		// Two raw 8-byte longs.
		return 16;
	}

	@Override
	public int compressedMinSize() {
		// At least one byte for each of the two variable-length longs.
		return 2;
	}

	@Override
	public int compressedMaxSize() {
		return uncompressedSize();
	}
}

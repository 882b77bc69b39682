/*
 * Writes each characteristic set as its distinct-subject count, then the signature size and one
 * property/count pair per signature key, in key order. The two-argument forms ignore the previous
 * element, so every set is encoded on its own and subclasses supply the matching decoder.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;

/**
 * An {@link com.selrobex.drasator.index.disk.compression.AbstractDataCompressor} implementation
 * for {@link com.selrobex.drasator.index.statistics.CharacteristicSet} instances.
 */
public abstract class AbstractCharacteristicSetCompressor<T extends CharacteristicSet> extends AbstractDataCompressor<T> implements SortedDataCompressor<T> {

	@Override
	protected void compressTo(ByteWriter writer, T theCurrent) throws IOException {
		// The distinct-subject count goes first, so a decoder must read it before the property
		// pairs.
		writer.writeVLong(theCurrent.distinctSubjects());
		serializePropertyCounts(writer, theCurrent);
	}

	private void serializePropertyCounts(final ByteWriter writer, final T theSet) throws IOException {

		// The size uses writeInt, while each pair below uses writeVLong.
		writer.writeInt(theSet.signature().size());
		for (long aProperty : theSet.signature().getKeys()) {

			writer.writeVLong(aProperty);
			writer.writeVLong(theSet.propertyCount(aProperty));
		}
	}

	/**
	 * No delta against the previous set.
	 */
	@Override
	protected void compressTo(ByteWriter writer, T thePrevious, T theCurrent) throws IOException {
		compressTo(writer, theCurrent);
	}

	@Override
	protected T decompressFrom(ByteReader reader, T thePrevious) throws IOException {
		return decompressFrom(reader);
	}

	/**
	 * This must read exactly the layout compressTo writes.
	 */
	@Override
	protected abstract T decompressFrom(ByteReader reader) throws IOException;
}

/*
 * Serialises ObjectCount records as variable-length integers, delta-encoding a record against the
 * one before it when both have the same characteristic-set id. The one-argument compressTo and
 * decompressFrom pair writes and reads a full record. The two-argument pair first writes a marker
 * byte, then either an object-id delta or a full record. Records must therefore be decoded in the
 * order they were written, with the previously decoded record passed back in.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.google.common.primitives.Longs;

import java.io.IOException;

class ObjectCountCompressor extends AbstractDataCompressor<ObjectCount> implements SortedDataCompressor<ObjectCount> {

	/**
	 * Marker bytes. The first means the record reuses the previous set id and carries only an
	 * object-id delta and a count; the second means a full record follows.
	 */
	private static final byte SAME_SET = 1;
	private static final byte NEW_SET = 2;


	@Override
	protected void compressTo(final ByteWriter theWriter,
							  final ObjectCount theCurrent) throws IOException {
		theWriter.writeVInt(theCurrent.getCharSetID());
		theWriter.writeVLong(theCurrent.getObjectID());
		theWriter.writeVInt(theCurrent.getCount());
	}

	@Override
	protected void compressTo(final ByteWriter theWriter,
							  final ObjectCount thePrevious,
							  final ObjectCount theCurrent) throws IOException {
		// Example: previous (set 3, object 100, count 7) and current (set 3, object 105, count 2)
		// writes SAME_SET, then 5, then 2. Decoding adds 5 back to 100.
		if (thePrevious.getCharSetID() == theCurrent.getCharSetID()) {
			theWriter.writeByte(SAME_SET);
			theWriter.writeVLong(theCurrent.getObjectID() - thePrevious.getObjectID());
			theWriter.writeVInt(theCurrent.getCount());
		} else {
			theWriter.writeByte(NEW_SET);
			compressTo(theWriter, theCurrent);
		}
	}

	@Override
	public int uncompressedSize() throws UnsupportedOperationException {
		// Reports a fixed 16 bytes, whatever the record's encoded length.
		return 2 * Longs.BYTES;
	}

	@Override
	protected ObjectCount decompressFrom(final ByteReader theReader) throws IOException {
		int setId = theReader.readVInt();
		long objId = theReader.readVLong();
		return new ObjectCount(setId, objId, theReader.readVInt());
	}

	@Override
	protected ObjectCount decompressFrom(final ByteReader theReader, final ObjectCount thePrevious) throws IOException {
		byte aType = theReader.readByte();
		if (aType == SAME_SET) {
			long objId = thePrevious.getObjectID() + theReader.readVLong();
			return new ObjectCount(thePrevious.getCharSetID(), objId, theReader.readVInt());
		}
		else {
			return decompressFrom(theReader);
		}

	}

	@Override
	protected ObjectCount[] array(int theSize) {
		return new ObjectCount[theSize];
	}

}

/*
 * Encodes sorted ObjectCount entries with variable-length integers. The first entry is written in
 * full, and each later entry is written relative to the one before it. Within the same
 * characteristic set, an entry becomes a SAME_SET marker, the object ID delta and the count. For
 * example, going from <3: 100=2> to <3: 105=7> writes SAME_SET, 5, 7. A change of set writes
 * NEW_SET followed by the full triple. Decoding reverses this by adding the delta to the previous
 * object ID.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;

/**
 * Stores all objects for each characteristic set's ID in order, together with
 * the number of times the object is seen per characteristic set.
 */
class ObjectCountCompressor extends AbstractDataCompressor<ObjectCount> implements SortedDataCompressor<ObjectCount> {
	
	// possible operations
	private final byte SAME_SET = 1;
	/**
	 * Both markers are written as a single byte in front of each entry after the first.
	 */
	private final byte NEW_SET = 2;

	@Override
	protected void compressTo(final ByteWriter writer, final ObjectCount theCurrent) throws IOException {
		writer.writeVInt(theCurrent.getCharSetID());
		writer.writeVLong(theCurrent.getObjectID());
		writer.writeVInt(theCurrent.getCount());
	}

	@Override
	protected void compressTo(final ByteWriter writer, final ObjectCount thePrevious, final ObjectCount theCurrent) throws IOException {
		if (thePrevious.getCharSetID() == theCurrent.getCharSetID()) {
			writer.writeByte(SAME_SET);
			// The delta is non-negative only when entries arrive in compareTo order, because
			// within one set the object IDs then ascend.
			writer.writeVLong(theCurrent.getObjectID() - thePrevious.getObjectID());
			writer.writeVInt(theCurrent.getCount());
		}
		else {
			writer.writeByte(NEW_SET);
			compressTo(writer, theCurrent);
		}
	}

	@Override
	public int uncompressedSize() throws UnsupportedOperationException {
		// This gives 16 bytes for the fixed-width form of one entry.
		return 4 + 8 + 4; // charset id + object id + count
	}

	@Override
	protected ObjectCount decompressFrom(final ByteReader reader) throws IOException {
		final int aCharSetID = reader.readVInt();
		final long aObjID = reader.readVLong();
		return new ObjectCount(aCharSetID, aObjID, reader.readVInt());
	}

	@Override
	protected ObjectCount decompressFrom(final ByteReader reader, final ObjectCount thePrevious) throws IOException {
		// Any byte other than SAME_SET is decoded as a full entry, so this depends on the writer
		// emitting only the two markers.
		if (reader.readByte() == SAME_SET) {
			final long aObjID = thePrevious.getObjectID() + reader.readVLong();
			return new ObjectCount(thePrevious.getCharSetID(), aObjID, reader.readVInt());
		}
		else {
			return decompressFrom(reader);
		}
	}

	@Override
	protected ObjectCount[] array(final int theSize) {
		return new ObjectCount[theSize];
	}
	
}

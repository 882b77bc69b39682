package com.selrobex.drasator.index.disk.compression;

import com.carrotsearch.hppc.LongArrayList;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.primitives.LongIterator;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes values as back-to-back VLongs with no count or terminator, so decompress reads until the
 * reader is consumed and the reader must hold nothing else.
 */
public class LongCompressor {

	private static final Logger LOGGER = LoggerFactory.getLogger(LongCompressor.class);

	public static final LongCompressor INSTANCE = new LongCompressor();

	public void compress(final ByteWriter theWriter, final LongIterator theData) throws IOException {
		while (theData.hasNext()) {
			theWriter.writeVLong(theData.next());
		}
	}

	public long[] decompress(final ByteReader theReader) {

		LongArrayList aList = new LongArrayList();

		try {
			while (!ByteReaders.isConsumed(theReader)) {
				aList.add(theReader.readVLong());
			}
		}
		catch (IOException e) {
			// unreadable data yields no values at all
			LOGGER.warn("Problem decompressing data", e);

			// Values read before the failure are dropped as well, so an empty array means either
			// empty input or unreadable data.
			return new long[0];
		}

		return aList.toArray();
	}
}

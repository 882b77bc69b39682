package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.primitives.LongIterator;

import java.io.IOException;

/**
 * Compresses and uncompresses sequences of longs.
 *
 */
public interface LongArrayCompressor {
	/**
	 * Compresses the given longs.
	 * @param theData the longs to compress
	 * @param theMaxUncompressedSize the maximum number of uncompressedLongs to compress
	 * @param theWriter the ByteWriter to write values to
	*/
public int compress(final LongIterator theData, final int theMaxUncompressedSize, final ByteWriter theWriter)
			throws IOException;

	/**
	 * Uncompress the data into the given ByteWriter.
	 * 
	 * @param theData   	 The ByteReader holding the values to uncompress. The reader must be pointing to the desired starting position. The reader state will be updated accordingly.
	 * @param theWriter 	 The writer to write uncompressed long values to
	 */
public void uncompress(final ByteReader theData, final ByteWriter theWriter) throws IOException ;
}

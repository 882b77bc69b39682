package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

/**
 * This interface is intended for block-based compressors:
 * the data is splitted in blocks of integers values, and each block
 * is compressed/uncompressed independently of the others.
 * 
 */
public interface BlockBasedLongArrayCompressor extends LongArrayCompressor {

	/**
	 * Returns the maximum size of each block
	 */
	public int getMaxBlockSize();


	/**
	 * Returns the minimum size of each block
	 */
	public int getMinBlockSize();


	/**
	 * 
	 * Uncompresses a single block and stores the results in theWriter.
	 * 
	 * @param theData 		   The data source for this uncompression block
	 * @param theWriter 	   The writer to write uncompressed long values to
	 * @return the number of integer values uncompressed. Returns 0 if no value is uncompressed.
	 */
	public int uncompressLazy(final ByteReader theData, final ByteWriter theWriter)
			throws IOException ;
	
	

}

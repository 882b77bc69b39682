package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;

/**
 * Defines a class that is capable of compressing data in to a binary representation.
 */
public interface DataCompressor<T> extends ObjectWriterFactory<T> {

	/**
	 * Sentinel returned by the size methods when a size cannot be known in advance. Check for it
	 * before using a size in buffer arithmetic, since adding -1 silently shrinks a total.
	 */
	public static final int UNKNOWN = -1;

	/**
	 * Defines whether PFOR should be used.
	 */
	public static final boolean PFOR = false;

	/**
	 * Returns the uncompressed size of a single object.  If this value is {@link #UNKNOWN}, then it's not possible
	 * to know how big the uncompressed data is going to be.
	 * 
	 * @return The uncompressed size, or {@link #UNKNOWN} if unknown
	 */
	public int uncompressedSize();

	/**
	 * The maximum possible number of bytes required in the compressed representation of <b>a</b> single object. If this value is
	 * {@link #UNKNOWN}, then it's not possible to know the maximal number of bytes.
	 * 
	 * @return The maximum possible number of bytes required by the compressed data of a single object.
	 */
	public int compressedMaxSize();

	/**
	 * The minimum possible number of bytes required in the compressed representation of <b>a</b> single object. If this value is
	 * {@link #UNKNOWN}, then it's not possible to know the minimum number of bytes.
	 * 
	 * @return The minimum possible number of bytes required by the compressed data of a single object.
	 */
	public int compressedMinSize();

	/**
	 * Decompress the data from the reader into an array of objects.  The array's size will be exactly the number of
	 * items contained in the data that was decompressed
	 *
	 * @param theReader The data to be decompressed
	 * @return The decompressed data
	 */
	public T[] decompress(ByteReader theReader) throws IOException;

	/**
	 * Decompress the data from the current reader into an iterator.
	 *
	 * @param theReader The data to be decompressed
	 * @return The iterator over the data
	 */
	public PeekingIterator<T> decompressLazy(ByteReader theReader) throws IOException;

	/**
	 * Compress the data contained in the array to the writer
	 *
	 * @param theData The data to be compressed
	 * @param theWriter The writer to capture the data
	 * @throws java.io.IOException
	 */
	public void compress(T[] theData, ByteWriter theWriter) throws IOException;

	/**
	 * Compress count number of data contained in the array to the writer
	 *
	 * @param theData The data to be compressed
	 * @param theCount The number of data elements from <code>theData</code> to be compressed
	 * @param theWriter The writer to capture the data
	 * @throws java.io.IOException
	 */
	public void compress(T[] theData, int theCount, ByteWriter theWriter) throws IOException;

	/**
	 * Continuously compress all of the data in the iterator to the writer
	 *
	 * @param theData The data to be compressed
	 * @param theWriter The writer to capture the data
	 * @throws java.io.IOException
	 */
	public void compress(PeekingIterator<T> theData, ByteWriter theWriter) throws IOException;

	/**
	 * Continuously compress the data from the array to the {@link ByteWriter}, at most theCount elements starting
	 * at theOffset.
	 *
	 * @param theData The data to be compressed
	 * @param theCount The number of data elements to be compressed
	 * @param theOffset The position in <code>theData</code> at which to start
	 * @param theWriter The writer to capture the data
	 * @return The number of data elements that were compressed
	 */
	public int compressUntil(T[] theData, final int theCount, int theOffset, ByteWriter theWriter) throws IOException;

	/**
	 * Continuously compress the data until {@code theLimit} bytes has been written to the {@link ByteWriter} or theCount elements has been
	 * compressed to the writer.
	 * 
	 * @param theData The data to be compressed
	 * @param theCount The number of data elements to be compressed
	 * @param theOffset The position in <code>theData</code> at which to start
	 * @param theLimit The maximum number of bytes in which to stop compressing.
	 * @param theWriter The writer to capture the data
	 * @return The number of data elements that were able to be compressed before {@code theLimit} bytes were written to theWriter
	 */
	public int compressUntil(T[] theData, int theCount, int theOffset, int theLimit, ByteWriter theWriter) throws IOException;

	/**
	 * Continuously compress the data in the iterator until {@code theLimit} bytes has been written to the {@link ByteWriter}.
	 *
	 * @param theData The data to be compressed
	 * @param theLimit The maximum number of bytes in which to stop compressing.
	 * @param theWriter The writer to capture the data
	 * @return The number of data elements that were able to be compressed before {@code theLimit} bytes were written to theWriter
	 */
	public int compressUntil(PeekingIterator<T> theData, int theLimit, ByteWriter theWriter) throws IOException;

}

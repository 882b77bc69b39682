package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;

/**
 * <p>Interface for compressing data into a {@link ByteWriter} and decompressing data from a {@link ByteReader}.</p>
 *
 * @param <T> The type of objects this compressor compresses.
 */
public interface DataCompressor<T> extends ObjectWriterFactory<T> {

	/**
	 * Indicates that the compressed size is not known.
	 */
	public static final int UNKNOWN = -1;

	/**
	 * Like every interface field, this is implicitly public, static and final, a shared constant
	 * rather than a per-instance setting.
	 */
	boolean PFOR = false;

	/**
	 * Returns the size, in bytes, of an uncompressed element. If this value can vary between objects, 
	 * then an {@link UnsupportedOperationException} is thrown.
	 *
	 * @return The number of bytes that an uncompressed element occupies
	 * @throws UnsupportedOperationException if the size can change between objects
	 */
	int uncompressedSize() throws UnsupportedOperationException;

	/**
	 * Returns the maximum number of bytes that a compressed element occupies. If this value can vary between objects, 
	 * then an {@link UnsupportedOperationException} is thrown.
	 *
	 * @return The maximum number of bytes that a compressed element occupies
	 * @throws UnsupportedOperationException if the maximum size can change between objects
	 */
	int compressedMaxSize() throws UnsupportedOperationException;

	/**
	 * Counterpart of compressedMaxSize. Returns the fewest bytes a compressed element occupies,
	 * and throws UnsupportedOperationException when that can vary between objects.
	 * AbstractDataCompressor always throws here.
	 */
	int compressedMinSize() throws UnsupportedOperationException;

	/**
	 * Reads compressed data from the specified {@code ByteReader} uninterrupted and returns an array of elements of type {@code T}.
	 */
	T[] decompress(ByteReader theData) throws IOException;

	/**
	 * Reads compressed data from the specified {@code ByteReader} lazily and returns a {@code PeekingIterator} over elements of type {@code T}.
	 */
	PeekingIterator<T> decompressLazy(ByteReader theData) throws IOException;

	/**
	 * Compresses the supplied array into the specified writer.
	 *
	 * @param theData   the values to be compressed
	 * @param theWriter the writer
	 * @throws IOException if there was a writing error
	 */
	void compress(T[] theData, ByteWriter theWriter) throws IOException;

	/**
	 * Compresses the supplied array into the specified writer.
	 *
	 * @param theData the array of data to compress
	 * @param theLength the length of the array to be compressed
	 * @param theWriter the byte writer
	 * @throws IOException if there was a writing error
	 */
	void compress(T[] theData, int theLength, ByteWriter theWriter) throws IOException;

	/**
	 * Compresses the data of the supplied iterator into the specified writer.
	 *
	 * @param theData   the values to be compressed
	 * @param theWriter the writer
	 * @throws IOException if there was a writing error
	 */
	void compress(PeekingIterator<T> theData, ByteWriter theWriter) throws IOException;

	/**
	 * Attempt to compress the supplied array into the specified writer until {@code theLength} has been reached or {@code theMaxSize} bytes have been written. The number of
	 * objects compressed is returned.
	 *
	 * @param theData    the array of data to be compressed
	 * @param theLength  the length of the array to be compressed
	 * @param theMaxSize the maximum size of the compressed data
	 * @param theWriter  the writer
	 * @return the number of values written from the supplied array
	 * @throws IOException          if there was a writing error
	 */
	int compressUntil(T[] theData, int theLength, int theMaxSize, ByteWriter theWriter) throws IOException;

	/**
	 * Attempt to compress the supplied array into the specified writer starting from element {@code theBegin} until element {@code theEnd} has been reached or {@code theMaxSize}
	 * bytes have been written. The number of objects compressed is returned.
	 *
	 * @param theData   the array of data to compress
	 * @param theBegin  the first element that should be compressed
	 * @param theEnd    the last element that should be compressed
	 * @param theMaxSize the maximum number of bytes that can be written
	 * @param theWriter the byte writer
	 * @return the number of values compressed
	 * @throws IOException if there was a problem writing
	 */
	int compressUntil(T[] theData, int theBegin, int theEnd, int theMaxSize, ByteWriter theWriter) throws IOException;

	/**
	 * Compresses data from the specified iterator into the specified writer until there's no more data to compress or a total of {@code theMaxSize} bytes have been written. The number
	 * of objects compressed is returned.
	 *
	 * @param theData   the iterator of data to be compressed
	 * @param theMaxSize the maximum size of the compressed data
	 * @param theWriter  the writer
	 * @return the number of values written from the supplied iterator
	 * @throws IOException if there was a writing error
	 */
	int compressUntil(PeekingIterator<T> theData, int theMaxSize, ByteWriter theWriter) throws IOException;

}

package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.impl.AbstractObjectWriter;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.primitives.ArrayUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;

import java.io.Flushable;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract data compressor class that provides default implementations of its compress and decompress methods
 * and requires subclasses to only provide the compression and decompression of single elements.
 *
 * @param <T> The type of objects this compressor compresses.
 */
public abstract class AbstractDataCompressor<T> implements DataCompressor<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDataCompressor.class);

	/**
	 * To be implemented by subclasses to compress the first element, i.e. run against no previous element.
	 *
	 * @param theDataAccess the data accessor
	 * @param theCurrent    the current element to be compressed
	 */
	protected abstract void compressTo(ByteWriter theDataAccess, T theCurrent) throws IOException;

	/**
	 * To be implemented by subclasses to compress the next element against a previous element.
	 *
	 * @param theDataAccess the data accessor
	 * @param thePrevious   the previous element
	 * @param theCurrent    the current element to be compressed
	 */
	protected abstract void compressTo(ByteWriter theDataAccess, T thePrevious, T theCurrent) throws IOException;

	/**
	 * To be implemented by subclasses to decompress the first element, i.e. run against no previous element.
	 *
	 * @param theDataAccess the data accessor
	 */
	protected abstract T decompressFrom(ByteReader theDataAccess) throws IOException;

	/**
	 * To be implemented by subclasses to decompress the next element against a previous element.
	 *
	 * @param theDataAccess the data accessor
	 * @param thePrevious   the previous element
	 */
	protected abstract T decompressFrom(ByteReader theDataAccess, T thePrevious) throws IOException;

	/**
	 * To be implemented by subclasses to provide a suitable typed array of size {@code theSize}.
	 *
	 * @param theSize the size of the array to be returned
	 */
	protected abstract T[] array(int theSize);

	/**
	 * Writes one element with the first-element encoding, so it decodes on its own. If the writer
	 * overflows, its position is rewound so no partial element stays and false is returned.
	 * Nothing is rolled back when an IOException is thrown.
	 */
	public final boolean compress(T theElement, ByteWriter theWriter) throws IOException {
		// save the current position
		long aPosition = theWriter.getPosition();

		compressTo(theWriter, theElement);

		if (theWriter.isOverflowed()) {
			// if the writer has overflowed, rewind it
			theWriter.setPosition(aPosition);
			return false;
		}

		return true;
	}

	@Override
	public void compress(T[] theData, ByteWriter theWriter) throws IOException {
		compress(theData, theData.length, theWriter);
	}

	@Override
	public void compress(T[] theData, int theLength, ByteWriter theWriter) throws IOException {
		// Integer.MAX_VALUE as the byte budget leaves only the writer's own overflow as a limit.
		// maxPosition below is a long, so adding it to the position cannot overflow.
		compressUntil(theData, theLength, Integer.MAX_VALUE, theWriter);
	}

	@Override
	public void compress(final PeekingIterator<T> theData, final ByteWriter theWriter) throws IOException {
		compressUntil(theData, Integer.MAX_VALUE, theWriter);
	}

	@Override
	public int compressUntil(T[] theData, int theLength, int theMaxSize, ByteWriter theWriter) throws IOException {
		return compressUntil(theData, 0, theLength, theMaxSize, theWriter);
	}

	@Override
	public int compressUntil(T[] theData, int theBegin, int theEnd, int theMaxSize, ByteWriter theWriter) throws IOException {
		return compressUntil(ArrayUtil.iterator(theData, theBegin, theEnd), theMaxSize, theWriter);
	}

	@Override
	public int compressUntil(final PeekingIterator<T> theData, final int theMaxSize, final ByteWriter theWriter) throws IOException {

		// Output is kept strictly below theMaxSize bytes, because an element whose end reaches
		// maxPosition is rolled back. With theMaxSize 5 from position 0, an element ending at 5 is
		// discarded.
		final long maxPosition = theWriter.getPosition() + theMaxSize;

		if (theData.hasNext()) {
			// The element is peeked, not consumed, and leaves the iterator only once it fits. A
			// rejected element is still next for the caller to write elsewhere.
			T previous = theData.peek();
			int count = 0;

			long pos = theWriter.getPosition();
			// Every call starts with the standalone encoding, so each call's output can be decoded
			// without earlier bytes.
			compressTo(theWriter, previous);
			if (theWriter.isOverflowed() || (theWriter.getPosition() >= maxPosition)) {
				theWriter.setPosition(pos);
				return count;
			}

			count++;

			theData.next();

			while (theData.hasNext()) {
				T next = theData.peek();

				pos = theWriter.getPosition();
				// Each element is encoded against the last accepted one, never against a rejected
				// one.
				compressTo(theWriter, previous, next);
				if (theWriter.isOverflowed() || (theWriter.getPosition() >= maxPosition)) {
					theWriter.setPosition(pos);
					break;
				}

				count++;
				previous = theData.next();
			}

			return count;
		}
		return 0;
	}

	public T[] decompress(byte[] theData) {
		try {
			return decompress(new MemoryByteReader(theData));
		}
		catch (IOException e) {
			// Decode errors are logged and surface as a RuntimeException, so they are not mistaken
			// for empty input.
			LOGGER.warn("Problem decompressing " + theData.length + " bytes", e);
			throw new RuntimeException("Unexpected error while decompressing ", e);
		}
	}

	public PeekingIterator<T> decompressLazy(byte[] theData) {
		return decompressLazy(new MemoryByteReader(theData));
	}

	@Override
	public T[] decompress(final ByteReader theData) throws IOException {
		final long length = theData.length();

		// No count or terminator is stored, so decoding runs to the reader's length and the reader
		// must hold exactly one compressed run. Empty input gives an empty array, never null.
		if (theData.getPosition() < length) {

			final List<T> triples = Lists.newArrayList();

			T previous = decompressFrom(theData);
			triples.add(previous);

			while (theData.getPosition() < length) {
				T current = decompressFrom(theData, previous);
				triples.add(current);

				previous = current;
			}

			return triples.toArray(array(triples.size()));
		}

		return array(0);
	}

	@Override
	public PeekingIterator<T> decompressLazy(final ByteReader theData) {
		return new PeekingIterator<T>() {
			private T curr = null;

			{
				// The first element is decoded when the iterator is built. An IOException here or
				// in next() surfaces as a RuntimeException.
				updateCurrent();
			}

			private void updateCurrent() {
				try {
					if (theData.getPosition() < theData.length()) {
						// A null curr both marks the end and selects the first-element decoding,
						// so a decoder returning null would end the iteration.
						if (curr == null) {
							curr = decompressFrom(theData);
						}
						else {
							curr = decompressFrom(theData, curr);
						}
					}
					else {
						curr = null;
					}
				} catch (IOException e) {
					throw new RuntimeException("Unexpected error while decompressing ", e);
				}
			}

			@Override
			public boolean hasNext() {
				return curr != null;
			}

			@Override
			public T peek() {
				// Reading past the end is checked only when assertions are enabled.
				assert curr != null;
				return curr;
			}

			@Override
			public T next() {
				assert curr != null;
				T result = curr;
				updateCurrent();
				return result;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public int uncompressedSize() {
		// Reports DataCompressor.UNKNOWN (-1) instead of throwing.
		return -1;
	}

	@Override
	public int compressedMinSize() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int compressedMaxSize() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ObjectWriter<T> writer(final ByteWriter theByteWriter) {
		return new AbstractObjectWriter<T>() {

			// Null means the next element is written with the first-element encoding.
			private T mPrevious;

			@Override
			public void write(T theElement) throws IOException {
				// if this is the first element written
				if (mPrevious == null) {
					compressTo(theByteWriter, theElement);
				}
				else {
					compressTo(theByteWriter, mPrevious, theElement);
				}

				// The element is kept by reference, so changing it after write alters the base for
				// the next delta.
				mPrevious = theElement;
			}

			@Override
			public void flush() throws IOException {
				// note we also clear the previous element
				mPrevious = null;
				// Clearing mPrevious makes the bytes after a flush a fresh run that decodes from
				// its own first element.
				if (theByteWriter instanceof Flushable) {
					((Flushable)theByteWriter).flush();
				}
			}
		};
	}
}

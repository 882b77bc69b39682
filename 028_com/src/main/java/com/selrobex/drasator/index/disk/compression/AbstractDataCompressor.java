/*
 * Implements the shared parts of DataCompressor on top of four encoding hooks: one that writes an
 * element on its own, one that writes it relative to the element before it, and the matching
 * decoders. A run is written as one standalone element followed by relative ones, and every reader
 * here decodes in that same order, so a byte range must be decoded from its first element.
 * Size-bounded writing rolls the writer back to before any element that overflows or reaches the
 * limit, so only whole elements remain.
 */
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
 * Utility compressor that provides implementations of many of the common methods
 */
public abstract class AbstractDataCompressor<T> implements DataCompressor<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDataCompressor.class);

    /**
     * Writes one standalone element; on overflow the writer is moved back to where it started and
     * false is returned, so no partial bytes are left behind.
     */
    public final boolean compress(T theElement, ByteWriter theWriter) throws IOException {
		final long aPosition = theWriter.getPosition();
		compressTo(theWriter, theElement);
		if (theWriter.isOverflowed()) {
			theWriter.setPosition(aPosition);
			return false;
		}
		else {
			return true;
		}
	}

	@Override
	public void compress(final T[] theData, final ByteWriter theWriter) throws IOException {
		compress(theData, theData.length, theWriter);
	}

	@Override
	public void compress(final T[] theData, final int theLength, final ByteWriter theWriter) throws IOException {
		// Integer.MAX_VALUE as the limit means that in practice only writer overflow stops the
		// run.
		compressUntil(theData, theLength, Integer.MAX_VALUE, theWriter);
	}

	@Override
	public void compress(final PeekingIterator<T> theData, final ByteWriter theWriter) throws IOException {
		compressUntil(theData, Integer.MAX_VALUE, theWriter);
	}

	@Override
	public int compressUntil(final T[] theData, final int theLength, final int theMaxSize, final ByteWriter theWriter) throws IOException {
		return compressUntil(theData, 0, theLength, theMaxSize, theWriter);
	}

	@Override
	public int compressUntil(final T[] theData, final int theBegin, final int theEnd, final int theMaxSize, final ByteWriter theWriter) throws IOException {
		return compressUntil(ArrayUtil.iterator(theData, theBegin, theEnd), theMaxSize, theWriter);
	}

	@Override
	public int compressUntil(final PeekingIterator<T> theData, final int theMaxSize, final ByteWriter theWriter) throws IOException {

		// The limit is relative to the writer's current position. Example: starting at 0 with
		// theMaxSize 10, a first element ending at 4 is kept, but a second ending at 10 meets the
		// >= test, so the writer returns to 4 and the count is 1.
		final long maxPosition = theWriter.getPosition() + theMaxSize;

		int count = 0;
		if (theData.hasNext()) {
			// The first element is only peeked and is consumed after it fits, so an element that
			// does not fit stays in the iterator for the caller's next attempt.
			T previous = theData.peek();
			long pos = theWriter.getPosition();
			compressTo(theWriter, previous);
			if (theWriter.isOverflowed() || theWriter.getPosition() >= maxPosition) {
				theWriter.setPosition(pos);
				return count;
			}
			count++;

			theData.next();
			T next;
			while (theData.hasNext()) {
				next = theData.peek();
				pos = theWriter.getPosition();
				// Encoded against the last element actually written; previous advances only after
				// the new one fits.
				compressTo(theWriter, previous, next);	

				if (theWriter.isOverflowed() || theWriter.getPosition() >= maxPosition) {
					theWriter.setPosition(pos);
					break;
				}
				count++;

				previous = theData.next();
			}
		}

		return count;
	}

	public T[] decompress(byte[] theData) {
		try {
			return decompress(new MemoryByteReader(theData));
		}
		catch (IOException e) {
			// A read failure is logged and rethrown unchecked.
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

		if (theData.getPosition() < length) {

			/*
			 * We have to create the array before we actually know how many
			 * elements we have, so the elements are collected in a list whose
			 * initial capacity is estimated from the data length and the
			 * compressed sizes, with at least 256 slots.
			 */
			int compressedMinSize = compressedSize(compressedMinSize(), 8);
			// A value of -1 means the size is unknown: the minimum falls back to 8 and the maximum
			// to the minimum. With both unknown, min = max = avg = 8, so 4000 bytes give a
			// capacity of 500; with max 32 and min unknown, avg = (72 + 32) / 10 = 10.
			int compressedMaxSize = compressedSize(compressedMaxSize(), compressedMinSize);

			// weighted average leaning towards the minimum size
			int compressedAvgSize = (9 * compressedMinSize + compressedMaxSize) / 10;
			int expectedSize = Math.max(256, (int) (theData.length() / compressedAvgSize));
			List<T> triples = Lists.newArrayListWithCapacity(expectedSize);

			// The first element is decoded standalone and each later one relative to its
			// predecessor, matching the order compressUntil writes.
			T previous = decompressFrom(theData);

			triples.add(previous);

			while (theData.getPosition() < length) {
				T current = decompressFrom(theData, previous);
				triples.add(current);

				previous = current;
			}

			// array supplies a correctly typed array, since a generic T[] cannot be created here.
			return triples.toArray(array(triples.size()));
		}

		// A reader already at its end yields an empty array rather than null.
		return array(0);
	}

	private int compressedSize(int compressedSize, int defaultSize) {
		return compressedSize == -1 ? defaultSize : compressedSize;
	}

	@Override
	public PeekingIterator<T> decompressLazy(final ByteReader theData) {

		return new PeekingIterator<T>() {

			private static final boolean DEBUG = false;

			StringBuilder mDebug = null;

			private T curr = null;
			{
				// Decodes the first element at construction, so hasNext is ready immediately and
				// an I/O error can surface from decompressLazy itself.
				updateCurrent();
			}

			private void updateCurrent() {
				try {
					if (theData.getPosition() < theData.length()) {

						// curr is null only before the first element and after the end; the first
						// case selects the standalone decoder, and hasNext relies on the second.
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
					return;
				}
				catch (IOException e) {
					throw new RuntimeException("Unexpected error while decompressing ", e);
				}
			}

			@Override
			public boolean hasNext() {
				return curr != null;
			}

			@Override
			public T peek() {
				// Checked only when assertions are enabled; callers must check hasNext first.
				assert curr != null;
				return curr;
			}

			@Override
			public T next() {
				assert curr != null;
				final T result = curr;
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
	public ObjectWriter<T> writer(final ByteWriter theByteWriter) {
		return new AbstractObjectWriter<T>() {

			private T mPrevious;

			@Override
			public void write(T theElement) throws IOException {
				// The first write, and the first after each flush, is standalone, so each flushed
				// run can be decoded from its own start.
				if (mPrevious == null) {
					compressTo(theByteWriter, theElement);
				}
				else {
					compressTo(theByteWriter, mPrevious, theElement);
				}
				mPrevious = theElement;
			}

			@Override
			public void flush() throws IOException {
				mPrevious = null;
				if (theByteWriter instanceof Flushable) {
					((Flushable) theByteWriter).flush();
				}
			}
		};
	}

	protected abstract void compressTo(ByteWriter theWriter, T theElement) throws IOException;

	protected abstract void compressTo(ByteWriter theWriter, T thePrevious, T theElement) throws IOException;

	protected abstract T decompressFrom(ByteReader theReader) throws IOException;

	protected abstract T decompressFrom(ByteReader theReader, T thePrevious) throws IOException;

	/**
	 * Lets subclasses create the typed array that decompress returns.
	 */
	protected abstract T[] array(final int theSize);

	@Override
	public int uncompressedSize() {
		// -1 here and in the two methods below means unknown; decompress substitutes defaults, and
		// TreePageManagerImpl will not cache pages whose compressor reports it.
		return -1;
	}

	@Override
	public int compressedMinSize() {
		return -1;
	}

	@Override
	public int compressedMaxSize() {
		return -1;
	}
}

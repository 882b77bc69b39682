/*
 * Adapts a long-sequence block compressor to typed index elements. Compression wraps the input as
 * a peeking iterator, turns elements into longs through the subclass's
 * ElementToLongIteratorFactory and hands them to the shared SimplePFORLongCompressor.
 * Decompression reverses this: DecompressingLongIterator pulls longs block by block and the same
 * factory rebuilds elements. Every array and single-element overload funnels into
 * compressUntil(PeekingIterator, ...), and the unbounded overloads pass Integer.MAX_VALUE as the
 * limit. Subclasses supply the factory and a typed array constructor.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.collect.ArrayIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.disk.compression.UnsortedDataCompressor;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.List;

/**
 * Base class to facilitate compressing and uncompressing arrays using PFOR.
 * All iterators for T must be Peeking otherwise you can only read one item ahead which would preclude modifying the values before they get written.
 * Sub-classes need to supply an appropriate iterator transform
 *
 */
abstract class AbstractPFORDataCompressor<T> implements SortedDataCompressor<T>, UnsortedDataCompressor<T>{
	/**
	 * The "real" compressor which compresses sequences of longs
	 */
	protected final BlockBasedLongArrayCompressor mLongCompressor = new SimplePFORLongCompressor();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized T[] decompress(final ByteReader theData) throws IOException {
		final LongToElementIterator<T> aElementIter = decompressLazy(theData);
		// Pre-sized for one maximum block only; the list grows when more elements are decoded.
		final List<T> aQuads = Lists.newArrayListWithExpectedSize(mLongCompressor.getMaxBlockSize());
		while (aElementIter.hasNext()) {
			aQuads.add(aElementIter.next());
		}
		// Generic arrays cannot be created directly, so the subclass's array() builds one of
		// exactly the decoded size.
		return aQuads.toArray(array(aQuads.size()));
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized LongToElementIterator<T> decompressLazy (final ByteReader theData) throws IOException {
		final LongIterator aUncompressedLongsIter = new DecompressingLongIterator(mLongCompressor, theData);
		// The minimum block size is the alignment here, the same value compressUntil passes when
		// encoding.
		return getElementToLongIteratorFactory().getLongToElementIterator(aUncompressedLongsIter, mLongCompressor.getMinBlockSize());
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void compress(final T[] theData, ByteWriter theWriter)
			throws IOException {
		compress(ArrayUtil.iterator(theData), theWriter);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void compress(final T[] theData, final int theLength, ByteWriter theWriter)
			throws IOException {
		compress(ArrayUtil.iterator(theData, 0, theLength), theWriter);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void compress(final PeekingIterator<T> theData, ByteWriter theWriter)
			throws IOException {
		compressUntil(theData, Integer.MAX_VALUE, theWriter);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compressUntil(final T[] theData, final int theLength, final int theMaxSize, ByteWriter theWriter)
			throws IOException {
		return compressUntil(ArrayUtil.iterator(theData, 0, theLength), theMaxSize, theWriter);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compressUntil(final T[] theData, int theBegin, int theEnd, final int theMaxSize, final ByteWriter theWriter)
			throws IOException {
		return compressUntil(ArrayUtil.iterator(theData, theBegin, theEnd), theMaxSize, theWriter);
	}

	@Override
	public boolean compress(final T theElement, final ByteWriter theWriter) throws IOException {
		// Wraps the element in a one-item iterator and reports true only when the processed count
		// comes back above zero.
		return compressUntil((PeekingIterator<T>) ArrayIterator.create(theElement), Integer.MAX_VALUE, theWriter) > 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int compressUntil(final PeekingIterator<T> theData, final int theMaxSize, final ByteWriter theWriter)
			throws IOException {
		final ElementToLongIterator aElementToLongIter = getElementToLongIteratorFactory().getElementToLongIterator(theData, mLongCompressor.getMinBlockSize());
		mLongCompressor.compress(aElementToLongIter, theMaxSize, theWriter);
		// theMaxSize caps the uncompressed longs written, and the result counts elements rather
		// than longs, since one element may yield several longs; callers can resume at that
		// element.
		return aElementToLongIter.getProcessedElementCount();
	}
	
	protected abstract ElementToLongIteratorFactory<T> getElementToLongIteratorFactory();
	protected abstract T[] array(int theSize);

	@Override
	public ObjectWriter<T> writer(final ByteWriter theByteWriter) {
		// No streaming writer exists; callers must use the compress methods.
		throw new UnsupportedOperationException();
	}
}

package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.UnaryCount;

/**
 * Base class to facilitate compressing and uncompressing arrays using PFOR.
 * All iterators for T must be Peeking otherwise you can only read one item ahead which would preclude modifying the values before they get written.
 * Sub-classes need to supply an appropriate iterator transform
 *
 */
abstract class AbstractPFORUnaryCompressor extends AbstractPFORDataCompressor<UnaryCount> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int uncompressedSize() throws UnsupportedOperationException {
		return 24;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compressedMaxSize() throws UnsupportedOperationException {
		// Follows uncompressedSize, so the two stay equal if the element width changes.
		return uncompressedSize();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compressedMinSize() throws UnsupportedOperationException {
		return 1;
	}

	@Override
	protected UnaryCount[] array(final int theSize) {
		// Lets decompress build a typed result array.
		return new UnaryCount[theSize];
	}
}

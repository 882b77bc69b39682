package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;

import java.util.Iterator;

/**
 * AbstractPFORDataCompressor passes the long compressor's minimum block size as theAlignment in
 * both directions.
 */
interface ElementToLongIteratorFactory<E> {

	/**
	 * Returns an iterator converting the given elements into longs.
	 */
	public ElementToLongIterator getElementToLongIterator(final Iterator<E> theData, final int theAlignment);
	/**
	 * Returns an iterator converting the given longs back into elements.
	 */
	public LongToElementIterator<E> getLongToElementIterator(final LongIterator theData, final int theAlignment);
	public boolean filtersDuplicates();
}

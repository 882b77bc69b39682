package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.compression.DataCompressor;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Comparator;
import java.util.Iterator;

/**
 * A couple of utility functions to make iterators from pages.
 *
 */
public class PageIterators {
	/**
	 * Creates an iterator over the contents of the given pages
	 * @param thePageManager The durable store
	 * @param theCompressor	The data compression
	 * @param thePages		The page to iterate over
	 * @return the iterator over the pages in the range
	 */
	public static <T> Iterator<T> rangeIterator(final PageManager thePageManager, final DataCompressor<T> theCompressor, final LongIterator thePages) {
		// One lazily decompressed iterator per page, in the order the page ids are given.
		Iterator<PeekingIterator<T>> aPageIterator = new UnmodifiableIterator<PeekingIterator<T>>() {
			public boolean hasNext() {
				return thePages.hasNext();
			}

			public PeekingIterator<T> next() {
				try {
					// A page is fetched only when the concatenation reaches it.
					return theCompressor.decompressLazy(thePageManager.getPage(thePages.next()).read());
				} catch (Exception e) {
					// Wrapped because Iterator.next cannot throw checked exceptions.
					throw new RuntimeException(e);
				}
			}
		};

		// Concatenation keeps page order, so the result is sorted only if the pages are given in
		// order.
		return Iterators.concat(aPageIterator);
	}

	/**
	 * Creates a skipping iterator for the pages within the range.
	 * @param thePageManager The durable store
	 * @param theCompressor	The data compression
	 * @param theComparator the comparator used within the page
	 * @param thePages		The page to iterate over
	 * @return the iterator over the pages in the range
	 */
	public static <T> SkippingIterator<T> skippingRangeIterator(final PageManager thePageManager, final DataCompressor<T> theCompressor, final Comparator<T> theComparator, final SkippingLongIterator thePages) {
		ResettableIterator<SkippingIterator<T>> aPageIterator = Disposables.markCreated(new ResettableIterator<SkippingIterator<T>>() {
			public boolean hasNext() {
				return thePages.hasNext();
			}

			public SkippingIterator<T> next() {
				try {
					// Each page is fully decompressed into a sorted array so it can be skipped by
					// comparator.
					return SortedArray.build(theCompressor.decompress(thePageManager.getPage(thePages.next()).read()), theComparator).iterator();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void close() {
				Disposables.markReleased(this);
			}

			@Override
			public void reset() {
				// Rewinds the page ids, so pages are fetched and decompressed again.
				thePages.reset();
			}
		});

		// Skipping across pages assumes the pages are in comparator order.
		return SkippingIterators.concat(aPageIterator, theComparator, -1);
	}
}

package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.CloneableByteReader;
import com.selrobex.common.io.Page;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.TreePageManager;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An array based leaf page that can lazily decompress the data stored in the leaf.<br>
 * Iteration decompresses on demand, while lookups (get, contains, size, ...) decompress the whole page.
 * 
 *
 * @param <T> The type of data Java type
 */
public class LazyArrayTreePage<T> extends AbstractTreePage<T> {

	/**
	 * The data contained in the leaf (this is only set when the page is not lazy).
	 */
	private SortedArray<T> mData = null;

	/**
	 * The raw page contents; iterators work on their own clone so the position of this one is not shared.
	 */
	private CloneableByteReader mPageContents;

	/**
	 * The constructor.
	 * @param thePageManager	The manager
	 * @param thePage			the page to manage
	 * @param theNew			If this is a newly created node
	 * @throws IOException		If any error happen during reading or writing this node
	 */
	public LazyArrayTreePage(TreePageManager<T> thePageManager, Page thePage, boolean theNew) throws IOException {
		super(thePageManager, thePage);

		if (theNew) {
			// A new page starts eager, with an empty array of capacity 10 and no raw contents.
			mData = SortedArray.build(ArrayUtil.<T>newArray(10), 0, comparator());

			abandonLaziness();

		} else {
			// keep the raw contents, they are decompressed only when needed
			mPageContents = (CloneableByteReader) thePage.read();
		}
	}

	/**
	 * Used to copy the page.
	 * @param theOther	The other to copy
	 * @throws IOException	If any IO error happens during the copy
	 */
	private LazyArrayTreePage(LazyArrayTreePage<T> theOther) throws IOException {
		super(theOther);

		if (theOther.isLazy()) {
			// A lazy copy shares the same reader. Iterators clone it, and decompressEagerly
			// rewinds it before reading.
			mPageContents = theOther.mPageContents;
		} else {
			// Eager data is copied, so changes to one page do not reach the other.
			mData = theOther.mData.copy();
		}		
	}

	private SortedArray<T> getData() {
		return mData;
	}

	private void abandonLaziness() {
		// isLazy looks only at mPageContents, so this must come after mData is set.
		mPageContents = null;
	}

	private void decompressEagerly() {
		try {
			// Rewind, since the shared reader may have been left at any position.
			mPageContents.setPosition(0);

			mData = SortedArray.build(compressor().decompress(mPageContents), comparator());

			abandonLaziness();
		} catch (IOException e) {
			// IO errors become unchecked because the lookup methods calling this declare no
			// IOException.
			throw new RuntimeException(e);
		}
	}

	private boolean isLazy() {
		return mPageContents != null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public T getFirst() {
		T aFirst = null;

		if (isLazy()) {
			// Reads only the head of the lazy stream instead of decompressing the whole page;
			// getLast has no such shortcut and turns the page eager.
			LazySkippingIterator aIter = new LazySkippingIterator(mPageContents, null, null);

			try {
				aFirst = (aIter.hasNext()) ? aIter.next() : null;
			} finally {
				aIter.close();
			}

		} else {
			aFirst = mData.first();
		}

		return aFirst;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public T getLast() {
		if (isLazy()) {
			decompressEagerly();
		}
		return mData.last();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		if (isLazy()) {
			// Checked through an iterator, so testing for emptiness does not force full
			// decompression.
			LazySkippingIterator aIter = new LazySkippingIterator(mPageContents, null, null);
			try {
				return !aIter.hasNext();
			} finally {
				aIter.close();
			}
		} else {
			return mData.size() == 0L;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(T theValue) {
		if (isLazy()) {
			decompressEagerly();
		}
		return mData.contains(theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public T get(T theValue) throws IndexException {
		if (isLazy()) {
			decompressEagerly();
		}
		return mData.get(theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SkippingIterator<T> iterator(T theBegin, T theEnd) {
		// Lazy iterators clone the reader. The begin bound is inclusive and the end bound
		// exclusive.
		return isLazy() ? new LazySkippingIterator(mPageContents, theBegin, theEnd) : mData.iterator(theBegin, theEnd);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SkippingIterator<T> iterator(T theBegin) {
		return isLazy() ? new LazySkippingIterator(mPageContents, theBegin, null) : mData.iterator(theBegin);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PeekingSkippingIterator<T> iterator() {
		return isLazy() ? new LazySkippingIterator(mPageContents, null, null) : mData.iterator();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<SkippingIterator<T>> iterators(int theCount) {
		// Splitting needs the whole array, so this turns the page eager.
		if (isLazy()) {
			decompressEagerly();
		}

		return mData.iterators(theCount);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long size() {
		if (isLazy()) {
			decompressEagerly();
		}

		return mData.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "LazyArrayTreePage(" + getID() + ")" + (isLazy()?", lazy mode":", eager mode");
	}

	/**
	 * A {@link SkippingIterator}  that lazily decompress the data.<br>
	 * It's resettable like the other.
	 *
	 *
	 */
	class LazySkippingIterator implements PeekingSkippingIterator<T> {

		/**
		 * The reader of the leaf
		 */
		private final ByteReader mPageReader;

		/**
		 * The inclusive first element to start from
		 */
		private final T mBegin;

		/**
		 * The exclusive last element of the range
		 */
		private final T mEnd;

		private final Comparator<T> mComparator;

		/**
		 * The lazy decompressor
		 */
		private PeekingIterator<T> mLazyDecompressor;

		/**
		 * The current element
		 */
		private T mCurrent = null;

		/**
		 * Create an iterator over the data within the range.
		 * @param theBegin	the inclusive first element to start from
		 * @param theEnd	the exclusive last element of the range
		 */
		private LazySkippingIterator(CloneableByteReader theByteReader, T theBegin, T theEnd) {
			mComparator = LazyArrayTreePage.this.comparator();
			// The clone gives each iterator its own position within the page bytes.
			mPageReader = theByteReader.clone();
			mBegin = theBegin;
			mEnd = theEnd;

			reset();

			// Paired with markReleased in close.
			Disposables.markCreated(this);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void close() {
			Disposables.markReleased(this);
		}

		/**
	 	 * {@inheritDoc}
	 	 */
		public void remove() {
			throw new UnsupportedOperationException();
		}

		/**
		 * {@inheritDoc}
		 */
		public Comparator<T> comparator() {
			return mComparator;
		}

		/**
		 * {@inheritDoc}
		 */
		public long estimatedSize() {
			// -1 means the size is unknown.
			return -1;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean hasNext() {
			// A non-null mCurrent is an element already read and checked against the end; null
			// means none is pending.
			if (mCurrent != null) {
				return true;
			}

			if (mLazyDecompressor.hasNext()) {
				// get the next
				mCurrent = mLazyDecompressor.next();

				// check whether we're the end
				if (mEnd==null || getComparator().compare(mEnd, mCurrent)>0) {
					return true;
				}
				// The first element at or past the exclusive end stops iteration and is dropped.
				mCurrent = null;
				return false;
			} else {
				return false;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public T next() {
			if (mCurrent != null || hasNext()) {
				return returnCurrent();
			} else {
				throw new NoSuchElementException();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public T peek() {
			if (mCurrent != null || hasNext()) {
				return mCurrent;
			} else {
				throw new NoSuchElementException();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public T skipTo(T theElement) {
			T aElem = skipToBefore(theElement);//go to

			// Returns and consumes the first element >= theElement, or null if none comes before
			// the end.
			return aElem==null?null:next();
		}

		/**
		 * Skip to the element but without returning it.
		 * If the exact item returned will be the first better or equals to {@code theElement}
		 * @param theElement	The element to skip
		 * @return The {@code theElement} or the first better or equals to it.
		 */
		private T skipToBefore(T theElement) {
			// A target at or past the exclusive end can never match.
			if (mEnd!=null && getComparator().compare(theElement, mEnd)>=0) {
				// we've asked to skip further than the end
				// so just say no to the  user
				return null;
			}
			// The pending element already satisfies the target, so nothing more is read; skipping
			// never moves backwards.
			if (mCurrent !=null && getComparator().compare(mCurrent, theElement)>=0) {
				return mCurrent;
			} else {
				// try to find it on the remaining elements
				while (mLazyDecompressor.hasNext()) {
					// Stops at the first element >= theElement, or at the first one reaching the
					// end bound.
					mCurrent = mLazyDecompressor.next();

					if (mEnd != null && getComparator().compare(mCurrent, mEnd)>=0) {
						// we've reached the end
						break;
					}

					// the first element greater or equal to the requested one
					if (getComparator().compare(theElement, mCurrent)<=0) {
						return mCurrent;
					}
				}
			}

			// Exhausted or at the end bound: nothing is left pending.
			mCurrent = null;
			return null;
		}

		private T returnCurrent() {
			T aTmp = mCurrent;
            mCurrent=null;
            return aTmp;
		}

		/**
		 * {@inheritDoc}
		 */
		public void reset() {
			mCurrent = null;

			try {
				// Rewinds to the start of the page and decompresses again, then re-applies the
				// begin bound.
				mPageReader.setPosition(0);

				mLazyDecompressor = compressor().decompressLazy(mPageReader);

				if (mBegin != null) {
					// skip to the first
					skipToBefore(mBegin);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static class Factory implements TreePage.Factory {

		@Override
		public <T> TreePage<T> create(TreePageManager<T> thePageManager, Page thePage, boolean theNew) throws IOException {
			return new LazyArrayTreePage<T>(thePageManager, thePage, theNew);
		}
	}
}

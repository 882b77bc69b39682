/*
 * Keeps elements in a plain array whose first mSize slots are sorted by the comparator, answering
 * lookups by binary search through ArrayUtil. Range iterators read that array in place. The
 * contents can be loaded from and persisted to an IOFile through a SortedDataCompressor, written
 * as a varint count followed by the compressed elements. Changes go either through sortedUpdater,
 * which searches and then inserts, replaces or deletes one element at a time, or through
 * InsertingBuilder, which merges an ascending stream with the current contents into a new buffer
 * and swaps it in on finish. Iterators read mData and mSize directly, so changing the array while
 * iterating changes what they return.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Options;
import com.selrobex.common.collect.BidirectionalIterator;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.memory.MemExternalSorter;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.UnmodifiableIterator;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Collection implementation backed by the sorted data arrays.
 *
 */
public final class SortedArray<T> extends AbstractIndexedCollection<T> implements IndexedCollection<T>, Disposable, AutoCloseable {

	/**
	 * The data buffer
	 */
	private T[] mData;
	/**
	 * The size of the collection
	 */
	private int mSize;
	/**
	 * Target of persist(); null means the array is not persistable, and persist() and close() then
	 * touch no file.
	 */
	private IOFile mFile;
	/**
	 * Used both to read the elements back in build(IOFile, ...) and to write them in persist();
	 * makePersistable sets it together with mFile.
	 */
	private SortedDataCompressor<T> mCompression;

	/**
	 * The array is held by reference, not copied or sorted, so the caller must pass data already
	 * ordered by the comparator; every slot counts as an element.
	 */
	public static <T> SortedArray<T> build(T[] data, Comparator<T> comparator) {
		return new SortedArray<>(data, comparator);
	}

	/**
	 * Only the first size slots are elements; the rest is spare capacity that insertAt can fill.
	 */
	public static <T> SortedArray<T> build(T[] data, int size, Comparator<T> comparator) {
		return new SortedArray<>(data, size, comparator);
	}

	public static <T> SortedArray<T> build(IOFile theFile, SortedDataCompressor<T> theCompression, Comparator<T> theComparator) throws IOException {
		T[] aData;

		// A zero-length file, such as one just created, yields an empty array instead of an
		// attempt to read a count.
		if (theFile.length() != 0) {
			// The element count precedes the compressed data, mirroring the writeVLong in
			// persist().
			int size = (int) theFile.readVLong();
			// The lazy iterator is pulled exactly size times, so the stored count must match the
			// compressed content.
			Iterator<T> iterator = theCompression.decompressLazy(theFile);
			aData = ArrayUtil.newArray(size);
			for (int i = 0; i < size; i++) {
				aData[i] = iterator.next();
			}
		}
		else {
			aData = ArrayUtil.<T>newArray(0);
		}

		// The stored order is taken as sorted, which holds because persist() writes in iterator
		// order.
		SortedArray<T> aResult = new SortedArray<>(aData, theComparator);

		aResult.makePersistable(theFile, theCompression);

		return aResult;
	}

	/**
	 * Construct the sorted array from the unsorted data presented in given collection
	 */
	public static <T> SortedArray<T> build(Set<T> theCollection, Comparator<T> theComparator) {
		// The array is sized exactly to the set, so toArray fills it without allocating a new one;
		// the sort then establishes the order build(T[], ...) requires.
		T[] aData = ArrayUtil.newArray(theCollection.size());

		theCollection.toArray(aData);
		ArrayUtil.sort(aData, theComparator);

		return build(aData, theComparator);
	}	
	
	private SortedArray(T[] data, Comparator<T> comparator) {
		this(data, data.length, comparator);
	}

	private SortedArray(T[] data, int size, Comparator<T> comparator) {
		super(comparator);
		// This is checked only when assertions are enabled, and size is never checked against
		// data.length.
		assert data != null;
		mData = data;
		mSize = size;
	}

	public void insertAt(int pos, T theElement) {
		// ArrayUtil.insert may return a different array when capacity runs out, hence the
		// reassignment; pos must keep the order intact, as the normalized position of a failed
		// search does.
		mData = ArrayUtil.insert(mData, mSize, pos, theElement);
		mSize++;
	}

	public T[] toArray() {
		T[] aArray = ArrayUtil.newArray(mSize);
		// Only the live slots are copied, so spare capacity never leaks out.
		System.arraycopy(mData, 0, aArray, 0, mSize);

		return aArray;
	}

	@Override
	public void clear() {
		// Live slots are nulled so that no stale references are kept; capacity stays the same.
		Arrays.fill(mData, 0, mSize, null);
		mSize = 0;
	}

	public void deleteAt(int thePosition) {
		// mSize-- passes the old size to delete and then shrinks the live range by one.
		ArrayUtil.delete(mData, mSize--, thePosition);
	}

	@Override
	public boolean contains(T theElement) {
		// A negative search result means that no element compares equal.
		return ArrayUtil.search(mData, theElement, 0, mSize, mComparator) >= 0;
	}

	public T first() {
		return mSize == 0 ? null : mData[0];
	}

	public T last() {
		return mSize == 0 ? null : mData[mSize - 1];
	}

	@Override
	public T get(T theElement) {
		int pos = ArrayUtil.search(mData, theElement, 0, mSize, mComparator);
		if (pos >= 0) {
			return mData[pos];
		}
		else {
			return null;
		}
	}

	/**
	 * Swaps in an instance that compares equal, so the order is unchanged; an absent element is
	 * not inserted and false is returned.
	 */
	public boolean update(T theElement) {
		int pos = ArrayUtil.search(mData, theElement, 0, mSize, mComparator);
		if (pos >= 0) {
			mData[pos] = theElement;
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Neither accessor checks the index against mSize, and setAt must not break the sort order.
	 */
	public T getAt(int theIndex) {
		return mData[theIndex];
	}

	public void setAt(int theIndex, T theValue) {
		mData[theIndex] = theValue;
	}

	@Override
	public ExternalSorter<T> sorter(Options theOptions) {
		// The options are ignored; sorting happens in memory with this array's comparator.
		return new MemExternalSorter<>(mComparator);
	}

	@Override
	protected IndexUpdater<T> sortedUpdater(Options theOptions) {
		IndexUpdateFunction<T> theFunction = IndexUpdateOptions.function(theOptions);
		return new IndexUpdaterBase<T>(theFunction) {

			@Override
			public Result value(T theElement, IndexUpdateFunction<T> theUpdateFunction) throws IndexException {
				Result aStatus = Result.IGNORED;
				int pos = ArrayUtil.search(mData, theElement, 0, mSize, mComparator);
				// The update function receives the stored element, or null if there is none, plus
				// the incoming one; its result decides the case below.
				T theResult = theUpdateFunction.apply((pos >= 0 ? mData[pos] : null), theElement);
				// Existing and non-null result: replace, reported as UPDATED only for a different
				// instance. Existing and null: delete, REMOVED. Absent and non-null: insert,
				// ADDED. Absent and null: IGNORED.
				if (pos >= 0) {
					if (theResult != null) {
						if (mData[pos] != theResult) {
							if (mListener != null) {
								mListener.removed(theElement);
								mListener.added(theResult);
							}
							aStatus = Result.UPDATED;
						}
						mData[pos] = theResult;
					}
					else {
						deleteAt(pos);
						if (mListener != null) {
							mListener.removed(theElement);
						}
						aStatus = Result.REMOVED;
					}
				}
				else {
					if (theResult != null) {
						// Turns the negative miss result from search into the index where the
						// element belongs.
						pos = ArrayUtil.normalizeAfter(pos);
						insertAt(pos, theResult);
						if (mListener != null) {
							mListener.added(theResult);
						}
						aStatus = Result.ADDED;
					}
				}
				return aStatus;
			}
		};
	}

	@Override
	public ArraySkippingIterator iterator() {
		return new ArraySkippingIterator(0);
	}

	@Override
	public ArraySkippingIterator iterator(T from) {
		return new ArraySkippingIterator(from);
	}

	@Override
	public ArraySkippingIterator iterator(T from, T to) {
		return new ArraySkippingIterator(from, to);
	}

	public ArraySkippingIterator iterator(int from) {
		return new ArraySkippingIterator(from);
	}

	public ArraySkippingIterator iterator(int from, int to) {
		return new ArraySkippingIterator(from, to);
	}

	@Override
	public List<SkippingIterator<T>> iterators(int theCount) {
		Preconditions.checkArgument(theCount > 0, "Iterator count should be a positive number: %s", theCount);
		
		// Blocks use floor division and the last one takes the remainder. For example, 10 elements
		// in 3 blocks give [0,3), [3,6) and [6,10); 2 elements in 3 blocks give two empty blocks
		// and [0,2).
		int aBlockSize = mSize / theCount;
		List<SkippingIterator<T>> aResult = Lists.newArrayListWithExpectedSize(theCount);
		for (int i = 0; i < theCount; i++) {
			int aStart = i * aBlockSize;
			int aEnd = (i == theCount - 1) ? mSize : aStart + aBlockSize;
			aResult.add(iterator(aStart, aEnd));
		}
		return aResult;
	}

	@Override
	public SortedArray<T> copy() {
		// The data is trimmed to mSize, but file and compressor are shared, so persisting either
		// copy writes the same file.
		SortedArray<T> aCopy = new SortedArray<>(ArrayUtil.copyOf(mData, mSize), mComparator);
		if (isPersistable()) {
			aCopy.makePersistable(mFile, mCompression);
		}
		return aCopy;
	}

	public SortedArray<T> sort(Comparator<T> theComparator) {
		// This array is left untouched; the re-sorted copy uses the new comparator for all its
		// searches.
		T[] aData = ArrayUtil.copyOf(mData, mSize);
		ArrayUtil.sort(aData, 0, mSize, theComparator);
		return new SortedArray<>(aData, mSize, theComparator);
	}

	@Override
	public long size() {
		return mSize;
	}

	public int sizeAsInt() {
		return mSize;
	}

	public int getCapacity() {
		// The capacity can exceed size() by the spare slots left after inserts, deletes or split.
		return mData.length;
	}

	/**
	 * Split current array into several parts and return all parts except of the current array. All splitted parts are
	 * sorted so current array could be just replaced with any of them.
	 * 
	 * @param theSplitCount
	 *            number of splitted parts + 1 (current array)
	 * @return list of splitted parts except the one left as current array
	 */
	public List<T[]> split(int theSplitCount) {
		// A count above mSize would produce empty parts, so it is rejected.
		if ((theSplitCount < 1) || (theSplitCount > mSize)) {
			throw new IllegalArgumentException("Invalid split count: " + theSplitCount);
		}

		List<T[]> aResult = Lists.newArrayListWithExpectedSize(theSplitCount - 1);
		// For example, 10 elements split 3 ways: part size ceil(10/3)=4, so [4,8) and [8,10) are
		// returned and this array keeps the first 4.
		int aNewSize = (int) Math.ceil(mSize / (double) theSplitCount);
		int aStart = aNewSize;
		int aEnd = aStart + aNewSize;
		while (aEnd < mSize) {
			aResult.add(Arrays.copyOfRange(mData, aStart, aEnd));
			aStart = aEnd;
			aEnd += aNewSize;
		}
		aResult.add(Arrays.copyOfRange(mData, aStart, mSize));

		// Only mSize shrinks; the elements copied out stay in mData beyond the live range.
		mSize = aNewSize;

		return aResult;
	}

	public int search(T theElem) {
		return ArrayUtil.search(mData, theElem, 0, mSize, mComparator);
	}

	public int searchAfter(T theElem) {
		return ArrayUtil.searchAfter(mData, theElem, 0, mSize, mComparator);
	}

	public int searchBefore(T theElem) {
		return ArrayUtil.searchBefore(mData, theElem, 0, mSize, mComparator);
	}

	/**
	 * Searches only within [theStart, theEnd), so callers can narrow a lookup to a known block.
	 */
	public int searchBefore(T theElem, int theStart, int theEnd) {
		return ArrayUtil.searchBefore(mData, theElem, theStart, theEnd, mComparator);
	}

	public void makePersistable(IOFile theFile, SortedDataCompressor<T> theCompression) {
		// This is checked only when assertions are enabled.
		assert theFile != null && theCompression != null;
		mFile = theFile;
		mCompression = theCompression;
	}

	public boolean isPersistable() {
		return mFile != null;
	}

	@Override
	public void persist() throws IndexException {
		// A non-persistable array has no file, and persist() does nothing.
		if (mFile != null) {
			IOFile aTmpFile = null;
			try {
				Directory aDir = mFile.getDirectory();

				// The temporary file sits in the same directory under a dot-prefixed name, so the
				// final step is a move within one directory.
				String aTmpFileName = "." + mFile.getName();
				aTmpFile = aDir.getFile(aTmpFileName, IOFile.Mode.READ_WRITE);

				// The header and body must keep the layout that build(IOFile, ...) reads: a varint
				// count, then the compressed elements.
				aTmpFile.writeVLong(mSize);
				mCompression.compress(iterator(), aTmpFile);
				// The temporary file is flushed and closed before the old file is removed, so the
				// data is on disk before the swap.
				aTmpFile.persist();
				aTmpFile.close();

				// The existing target is closed and deleted before the move; the move then makes
				// the temporary file the new target.
				if (mFile.getDirectory().fileExists(mFile.getName())) {
					mFile.close();
					mFile.getDirectory().deleteFile(mFile.getName());
				}
				aDir.moveFilePersistently(aTmpFileName, mFile.getName());
			} catch (IOException e) {
				throw new IndexException(e);
			}
			finally {
				try {
					// With swallow set to true, Closeables logs any IOException instead of
					// throwing it; this also closes the temporary file if an error came before the
					// earlier close.
					Closeables.close(aTmpFile, true);
				} catch (IOException e) {
					//not thrown
					throw new AssertionError("Should not happen", e);
				}	
			}
		}
	}

	@Override
	public void dispose() {
		try {
			// Unlike close(), any IndexException from closing is dropped.
			close();
		} catch (IndexException e) {
			//do nothing;
		}
	}

	@Override
	public void close() throws IndexException {
		// The parent's close runs before the file is closed.
		super.close();
		if (mFile != null) {
			try {
				mFile.close();
			} catch (IOException e) {
				throw new IndexException(e);
			}
		}
	}

	@Override
	public String toString() {
		// The identity hash tells instances apart without walking the elements.
		return "SortedArray(" + System.identityHashCode(this) + ")";
	}
	
	/**
	 * Iterates over the index range [mStart, mEnd) of the enclosing array; mPos is the index of
	 * the next element to return.
	 */
	private final class ArraySkippingIterator extends UnmodifiableIterator<T> implements PeekingSkippingIterator<T>, SkippingIterator<T>, BidirectionalIterator<T> {

		protected int mStart, mEnd, mPos = -1;

		private ArraySkippingIterator(T theStartElem, T theEndElem) {
			// Negative search results are clamped to 0, so the iteration never starts before the
			// array.
			mStart = Math.max(0, searchAfter(theStartElem));
			mPos = mStart;
			mEnd = searchAfter(theEndElem);
			// A negative result for the end bound falls back to the full live size.
			if (mEnd < 0) {
				mEnd = mSize;
			}
			// Every constructor registers the iterator with Disposables, and close() releases it,
			// so each created iterator should be closed.
			Disposables.markCreated(this);
		}

		private ArraySkippingIterator(T theStartElem) {
			mStart = Math.max(0, searchAfter(theStartElem));
			mPos = mStart;
			mEnd = mSize;
			Disposables.markCreated(this);
		}

		private ArraySkippingIterator() {
			this(0);
		}

		private ArraySkippingIterator(int thePos, int theEnd) {
			// Bounds are clamped to mSize, so iterator(5, 100) over 3 elements gives start 3, end
			// 3 and an empty iteration.
			mStart = Math.min(thePos, mSize);
			mPos = mStart;
			mEnd = Math.min(theEnd, mSize);
			Disposables.markCreated(this);
		}

		private ArraySkippingIterator(int thePos) {
			this(thePos, mSize);
		}

		@Override
		public void close() throws RuntimeException {
			Disposables.markReleased(this);
		}
		
		@Override
		public Comparator<T> comparator() {
			return mComparator;
		}

		@Override
		public boolean hasNext() {
			return mPos < mEnd;
		}

		@Override
		public T next() {
			// There is no bounds check; callers must check hasNext() first.
			return mData[mPos++];
		}

		public T beforeNext() {
			// Returns the element just returned by next(); it gives null only at array index 0,
			// not at mStart.
			return mPos > 0 ? mData[mPos - 1] : null;
		}

		@Override
		public T skipTo(T theElement) {
			if (hasNext()) {
				// The search covers only [mPos, mEnd), so skipping never moves backwards; the
				// element found is consumed and returned.
				mPos = ArrayUtil.searchAfter(mData, theElement, mPos, mEnd, mComparator);
				return hasNext() ? next() : null;
			}
			else {
				return null;
			}
		}

		public boolean hasPrevious() {
			return mPos > mStart;
		}

		public T previous() {
			// Steps back and returns that element; hasPrevious() stops at mStart, not at 0.
			return mData[--mPos];
		}

		@Override
		public T peek() {
			// There is no check; calling it with mPos at mEnd reads past the range.
			return mData[mPos];
		}

		@Override
		public long estimatedSize() {
			// This is the full range size, independent of how far the iterator has advanced.
			return mEnd - mStart;
		}

		@Override
		public void reset() {
			mPos = mStart;
		}
	}

	
	/**
	 * Base implementation for the built-in traversing updaters
	 */
	private class InsertingBuilder extends IndexUpdaterBase<T> {

		/**
		 * Merges ascending incoming values with the array's current contents. mCurr holds the next
		 * existing element not yet consumed, or null once all are consumed.
		 */
		private final Iterator<T> mIterator;
		private T mCurr = null;
		private final BufferList<T> mBuffer;

		/**
		 * Construct new traversing updater with given external update function
		 *
		 * @param theUpdateFunc external update function
		 */
		public InsertingBuilder(IndexUpdateFunction<T> theUpdateFunc) {
			super(theUpdateFunc);
			mIterator = iterator();
			// The buffer's initial capacity is capped at 256 and grows as needed.
			mBuffer = BufferLists.unlimited(Math.min(256, sizeAsInt()));
			mCurr = mIterator.hasNext() ? mIterator.next() : null;
		}

		@Override
		public Result value(final T theElement, IndexUpdateFunction<T> theUpdateFunc) throws IndexException {
			// A null mCurr counts as greater, so once the existing elements are used up every new
			// element is appended.
			int aCmp = (mCurr == null) ? 1 : mComparator.compare(mCurr, theElement);
			// Existing elements smaller than the incoming one are copied over first. For example,
			// with [2,5] and incoming 3, 2 is buffered, then 3; 5 stays in mCurr until finish.
			while (aCmp < 0) {
				mBuffer.add(mCurr);
				if (mIterator.hasNext()) {
					mCurr = mIterator.next();
					aCmp = mComparator.compare(mCurr, theElement);
				}
				else {
					mCurr = null;
					aCmp = 1;
				}
			}
			// An equal element is merged by the update function, and the result stays as mCurr to
			// be written out later. Incoming values must be ascending, since mCurr only moves
			// forward.
			if (aCmp == 0) {
				mCurr = theUpdateFunc.apply(mCurr, theElement);
			}
			else {
				if (mListener != null) {
					mListener.added(theElement);
				}
				mBuffer.add(theElement);
			}
			return null;
		}

		@Override
		public void values(final BufferList<T> theBuffer) throws IndexException {
			for (T aElement : theBuffer) {
				value(aElement);
			}
		}

		@Override
		public void finish() throws IndexException {
			// The held element and the rest of the existing elements follow everything merged so
			// far.
			if (mCurr != null) {
				mBuffer.add(mCurr);
				while (mIterator.hasNext()) {
					mBuffer.add(mIterator.next());
				}
			}
			if (mListener != null) {
				mListener.finish();
			}
			// The buffer becomes the new contents; before this, the array still shows the old
			// data.
			mData = mBuffer.array();
			mSize = mBuffer.size();
		}

		@Override
		public long size() {
			// Counts what has been buffered so far, not the final size.
			return mBuffer.size();
		}
	}
}

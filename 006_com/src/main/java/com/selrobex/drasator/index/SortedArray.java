package com.selrobex.drasator.index;

import com.selrobex.common.collect.BidirectionalIterator;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.UnmodifiableIterator;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>A specialized {@link com.selrobex.drasator.index.IndexedCollection}, designed specifically for in-memory work.  The collection is backed by a Java
 * <code>Object</code> array, and is always maintained in sorted order.</p>
 *
 * <p>The type parameter is a non-null type.</p>
 *
 *
 * @param <T> the type of the elements in the {@code SortedArray}.
 */
public final class SortedArray<T> extends AbstractIndexedCollection<T> implements IndexedCollection<T> {

    /**
     * The underlying array backing this collection, possibly unused at the end
     */
    private T[] mData;

    /**
     * The size of this collection
     */
    private int mSize;

    /**
     * File where the contents of the collection are persisted, when persistence is enabled.
     */
    private IOFile mFile;

    /**
     * Data compression/decompression filter, when persistence is enables.
     */
    private SortedDataCompressor<T> mCompression;

    /**
     * Creates a new {@link SortedArray} over the supplied array.
     *
     * @param theData       the initial contents of the collection.
     * @param theComparator the comparator for the order of the collection.
     * @return the initialized collection.
     */
    public static <T> SortedArray<T> build(T[] theData, Comparator<T> theComparator) {
        // The array is kept as the backing store without copying, and all of its slots count as
        // elements. The caller must pass it already sorted by theComparator.
        return new SortedArray<T>(theData, theComparator);
    }

    /**
     * Only the first theSize slots hold elements, and the slots after them are spare capacity.
     * Those first theSize elements must already be sorted by theComparator.
     */
    public static <T> SortedArray<T> build(T[] theData, int theSize, Comparator<T> theComparator) {
      return new SortedArray<T>(theData, theSize, theComparator);
    }

   /**
     * Builds a {@link SortedArray} initializing its contents from the {@code theFile}
     * uncompressed using the {@code compression} compression filter.
     *
     * @param theFile        the persistence file.
     * @param theCompression the compression filter used to decompress the file.
     * @param theComparator  the comparator for the order of the collection.
     * @return the new collection initialized from the file.
     */
    public static <T> SortedArray<T> build(IOFile theFile,
                                           SortedDataCompressor<T> theCompression,
                                           Comparator<T> theComparator)
            throws IOException {
        // number of stored elements
        int aSize = (int) theFile.readVLong();
        // The file layout is the element count followed by the compressed elements, as written by
        // persist(). Exactly aSize elements are pulled from the lazy iterator.
        Iterator<T> iterator = theCompression.decompressLazy(theFile);
        T[] aData = ArrayUtil.newArray(aSize);
        for (int i = 0; i < aSize; i++) {
            aData[i] = iterator.next();
        }
        // no need for resizing, create store directly
        SortedArray<T> aResult = new SortedArray<T>(aData, theComparator);
        // Keeping the file and filter means a later persist() rewrites the same file this
        // collection was loaded from.
        aResult.makePersistable(theFile, theCompression);
        return aResult;
    }

    /**
     * Creates a {@link SortedArray} initialized with the values from the specified collection
     *
     * @param theCollection the values to initialize the collection.
     * @param theComparator the sorting order of the collection.
     * @return the initialized collection.
     */
    public static <T> SortedArray<T> build(final Set<T> theCollection, Comparator<T> theComparator) {
        // A set holds no duplicates, but its iteration order is arbitrary, so the array must be
        // sorted before it becomes the backing store.
        T[] aData = ArrayUtil.newArray(theCollection.size());
        theCollection.toArray(aData);
        ArrayUtil.sort(aData, theComparator);
        return build(aData, theComparator);
    }

    /**
     * The array is not copied, so later changes to it by the caller are seen by this collection.
     */
    private SortedArray(T[] theData, Comparator<T> theComparator) {
        this(theData, theData.length, theComparator);
    }

    private SortedArray(T[] theData, int theSize, Comparator<T> theComparator) {
        super(theComparator);
        assert theData != null;
        mData = theData;
        mSize = theSize;
    }

    /**
     * The caller must choose a position that keeps the order. The result of insert is kept because
     * it may be a larger array when capacity runs out.
     */
    public void insertAt(int thePos, T theElement) {
        mData = ArrayUtil.insert(mData, mSize, thePos, theElement);
        ++mSize;
    }

    /**
     * Returns a trimmed copy holding only the live elements, so changes to it do not reach this
     * collection.
     */
    public T[] toArray() {
        final T[] aArray = (T[]) ArrayUtil.newArray(mSize);
        System.arraycopy(mData, 0, aArray, 0, mSize);
        return aArray;
    }

    private static <T> T[] toArray(Iterable<T> theCollection) {
        if (theCollection instanceof SortedArray) {
            return (T[]) ((SortedArray) theCollection).mData;
        }
        else if (theCollection instanceof Collection) {
            T[] aArray = ArrayUtil.newArray(0);
            return ((Collection<T>) theCollection).toArray(aArray);
        }
        else {
            throw new UnsupportedOperationException();
        }
    }

    private static <T> int size(Iterable<T> theCollection) {
        if (theCollection instanceof SortedArray) {
            return ((SortedArray) theCollection).sizeAsInt();
        }
        else if (theCollection instanceof Collection) {
            return ((Collection<T>) theCollection).size();
        }
        else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns an updater performing an optimized, element by element insertion of new elements; the caller must guarantee
     * that the input elements are sorted according to the same comparator used by the {@code SortedArray};
     * elements already in the {@code SortedArray} are ignored.
     *
     * @return the updater, whose {@code finish} returns {@code true} if any element was actually inserted
     */
    private IndexUpdater<T> insert_optimized_buggy() {
        return new IndexUpdaterBase<T>(IndexUpdateFunctions.<T>insert()) {

            int lastInsertionPos = 0;
            int insertionCount = 0;
            T aPrev = null;
            T[] theResult = ArrayUtil.<T>newArray(mSize + 10);

            @Override
            protected Result update(T aCurr) throws IndexException {
                int aCmp = aPrev == null ? -1 : mComparator.compare(aPrev, aCurr);
                if (aCmp == 0) {
                    return IndexUpdater.Result.IGNORED;
                }

                Preconditions.checkArgument(aCmp < 0, "Incorrect order for insertion: %s > %s", aPrev, aCurr);

                int pos = ArrayUtil.search(mData, aCurr, lastInsertionPos, mSize, mComparator);
                if (pos >= 0) {
                    return IndexUpdater.Result.IGNORED;
                }
                int insertionPos = ArrayUtil.normalizeAfter(pos);
                if (insertionPos + insertionCount + 1 >= theResult.length) {
                    theResult = ArrayUtil.increaseSize(theResult);
                }
                // insert after necessary copying
                int blockLength = insertionPos - lastInsertionPos;
                System.arraycopy(mData, lastInsertionPos, theResult, lastInsertionPos + insertionCount, blockLength);
                theResult[insertionPos + insertionCount++] = aCurr;

                lastInsertionPos = insertionPos;
                return IndexUpdater.Result.ADDED;
            }

            @Override
            public boolean finish() throws IndexException {
                if (lastInsertionPos < mSize) {
                    if (mSize + insertionCount >= theResult.length) {
                        theResult = ArrayUtil.copyOf(theResult, mSize + insertionCount);
                    }
                    System.arraycopy(mData, lastInsertionPos, theResult, lastInsertionPos + insertionCount, mSize - lastInsertionPos);
                }
                // reset to new values
                mData = theResult;
                mSize += insertionCount;
                return insertionCount > 0;
            }
        };
    }

    @Override
    public void clear() {
        // Live slots are nulled so the removed elements can be collected. The capacity is kept for
        // reuse.
        Arrays.fill(mData, 0, mSize, null);
        mSize = 0;
    }

    public void deleteAt(int thePosition) {
        // The old size is passed to delete, and the size then shrinks by one.
        ArrayUtil.delete(mData, mSize--, thePosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(T theElement) {
        return ArrayUtil.search(mData, theElement, 0, mSize, mComparator) >= 0;
    }

    public T first() {
        // Elements are non-null, so null here always means the collection is empty.
        return mSize == 0 ? null : mData[0];
    }

    public T last() {
        return mSize == 0 ? null : mData[mSize - 1];
    }

    /**
     * {@inheritDoc}
     */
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
     * Replaces the stored element that compares equal with the new one. The replacement must sort
     * to the same place, or the order breaks.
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
     * Only the array length bounds the index, not mSize, so slots past the live elements are
     * readable.
     */
    public T getAt(int theIndex) {
        return mData[theIndex];
    }

    /**
     * The caller must keep the sorted order and stay within the live elements.
     */
    public void setAt(int theIndex, T theValue) {
        mData[theIndex] = theValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final IndexUpdater<T> update(IndexUpdateFunction<T> theFunction) {
        return new IndexUpdaterBase<T>(theFunction) {

            @Override
            public Result update(T theElement) throws IndexException {
                Result aStatus = IndexUpdater.Result.IGNORED;
                // A negative result means the element is missing. It still encodes where the
                // element would go, which the insert branch below recovers.
                int pos = ArrayUtil.search(mData, theElement, 0, mSize, mComparator);
                if (pos >= 0) {
                    T theResult = mFunction.apply(mData[pos], theElement);
                    // A null result from the function means the stored element is deleted.
                    if (theResult != null) {
                        // This is a reference check. A result that is the same object is stored
                        // without firing an updated event.
                        if (mData[pos] != theResult) {
                            mListener.updated(theElement, theResult);
                            aStatus = IndexUpdater.Result.UPDATED;
                        }
                        mData[pos] = theResult;
                    }
                    else {
                        deleteAt(pos);
                        mListener.removed(theElement);
                        aStatus = IndexUpdater.Result.REMOVED;
                    }
                }
                else if (mFunction.addsMissing()) {
                    // Converts the negative miss code into the insertion point that keeps the
                    // array sorted.
                    pos = ArrayUtil.normalizeAfter(pos);
                    insertAt(pos, theElement);
                    mListener.added(theElement);
                    aStatus = IndexUpdater.Result.ADDED;
                }
                return aStatus;
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArraySkippingIterator iterator() {
        return new ArraySkippingIterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArraySkippingIterator iterator(T theStart) {
        return new ArraySkippingIterator(theStart);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArraySkippingIterator iterator(T theStart, T theEnd) {
        return new ArraySkippingIterator(theStart, theEnd);
    }

    public ArraySkippingIterator iterator(int theStart) {
        return new ArraySkippingIterator(theStart);
    }

    public ArraySkippingIterator iterator(int theStart, int theEnd) {
        return new ArraySkippingIterator(theStart, theEnd);
    }

    /**
     * Returns a list of {@link com.selrobex.common.collect.SkippingIterator}s that cover the entire collection concurrently.
     *
     * @param theCount the number of iterators to return
     * @return the list of iterators
     */
    @Override
    public List<SkippingIterator<T>> iterators(int theCount) {
        Preconditions.checkArgument(theCount > 0, "Iterator count should be a positive number: %s", theCount);

        // Blocks use floor division, and the last iterator takes the remainder. For example, 10
        // elements and 3 iterators give ranges [0,3), [3,6) and [6,10). When theCount exceeds the
        // size, every range but the last is empty.
        int aBlockSize = mSize / theCount;

        List<SkippingIterator<T>> aResult = Lists.newArrayListWithExpectedSize(theCount);

        for (int i = 0; i < theCount; i++) {
            int aStart = i * aBlockSize;
            int aEnd = i == theCount - 1
                       ? mSize
                       : aStart + aBlockSize;
            aResult.add(iterator(aStart, aEnd));
        }

        return aResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortedArray<T> copy() {
        // The copy holds only the live elements. It shares the file and filter, so persisting
        // either collection writes the same file.
        SortedArray<T> aCopy = new SortedArray<T>(ArrayUtil.copyOf(mData, mSize), mComparator);
        if (isPersistable()) {
            aCopy.makePersistable(mFile, mCompression);
        }
        return aCopy;
    }

    /**
     * Returns a new collection in the new order, leaving this one unchanged. The result is not
     * persistable.
     */
    public SortedArray<T> sort(Comparator<T> theComparator) {
        T[] aData = ArrayUtil.copyOf(mData, mSize);
        ArrayUtil.sort(aData, 0, mSize, theComparator);
        return new SortedArray<T>(aData, mSize, theComparator);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long size() {
        return mSize;
    }

    public int sizeAsInt() {
        return mSize;
    }

    public int getCapacity() {
        return mData.length;
    }

    /**
     * Splits the sorted array into {@code theSplitCount} parts of roughly equal size: the first part stays in
     * this array, whose size is truncated, and copies of the remaining parts are returned.
     *
     * @param theSplitCount the count of the split
     * @return the parts after the first one
     * @throws IllegalArgumentException if the split count is less than one or greater than the size
     */
    public List<T[]> split(int theSplitCount) {
        if (theSplitCount < 1 || theSplitCount > mSize) {
            throw new IllegalArgumentException("Invalid split count: " + theSplitCount);
        }

        List<T[]> aResult = Lists.newArrayListWithExpectedSize(theSplitCount - 1);

        // Parts use the ceiling of size / count. For example, 10 elements split 3 ways gives a
        // part size of 4: this array keeps [0,4), and copies of [4,8) and [8,10) are returned.
        // With 9 elements split 4 ways, only two parts are returned. A count of 1 returns one
        // empty array.
        int aNewSize = (int) Math.ceil((double) mSize / theSplitCount);

        int aStart = aNewSize;
        int aEnd = aStart + aNewSize;
        while (aEnd < mSize) {
            aResult.add(Arrays.copyOfRange(mData, aStart, aEnd));
            aStart = aEnd;
            aEnd += aNewSize;
        }

        aResult.add(Arrays.copyOfRange(mData, aStart, mSize));

        // Elements past the new size stay in the backing array and are not nulled.
        mSize = aNewSize;

        return aResult;
    }

    /**
     * Returns the position of the specified element with O(log n) complexity in the collection, a negative value if the element is missing.
     *
     * @param theElem the element to search
     * @return the position of the element, otherwise a negative value
     */
    public int search(T theElem) {
        return ArrayUtil.search(mData, theElem, 0, mSize, mComparator);
    }

    /**
     * Returns the position of the given element, or of the first element after it, in the collection.
     *
     * @param theElem the element to search for
     * @return the position, negative if there is no such element
     */
    public int searchAfter(T theElem) {
        return ArrayUtil.searchAfter(mData, theElem, 0, mSize, mComparator);
    }

    /**
     * Returns the position of the given element, or of the last element before it, in the collection.
     *
     * @param theElem the element to search for
     * @return the position
     */
    public int searchBefore(T theElem) {
        return ArrayUtil.searchBefore(mData, theElem, 0, mSize, mComparator);
    }

    /**
     * Same as {@link #searchBefore(Object)}, restricted to the given range of positions.
     *
     * @param theElem  theElem the element to search for
     * @param theStart start position
     * @param theEnd   end positio
     * @return the position
     */
    public int searchBefore(T theElem, int theStart, int theEnd) {
        return ArrayUtil.searchBefore(mData, theElem, theStart, theEnd, mComparator);
    }

    /**
     * @param theFile the file were the collection should be persisted.
     * @param theCompression the compression filter to store the data.
     */
    public void makePersistable(IOFile theFile, SortedDataCompressor<T> theCompression) {
        assert theFile != null && theCompression != null;
        mFile = theFile;
        mCompression = theCompression;
    }

    /**
     * @return true if the collection is persisted to disk.
     */
    public boolean isPersistable() {
        return mFile != null;
    }

    /**
     * Writes the content of this collection into a file on disk.
     *
     * @throws IndexException if writing to disk throws an IO exception
     */
    @Override
    public void persist() throws IndexException {
        // This does nothing when the collection was never made persistable.
        if (mFile != null) {
            IOFile aTmpFile = null;
            try {
                Directory aDir = mFile.getDirectory();
                // Data is written to a dot-prefixed file in the same directory and then moved over
                // the real file. The old contents are replaced only after the whole write
                // succeeds.
                String aTmpFileName = "." + mFile.getName();
                aTmpFile = aDir.getFile(aTmpFileName, IOFile.Mode.READ_WRITE);
                // The count goes first because build(IOFile, ...) reads it before decompressing.
                aTmpFile.writeVLong(mSize);
                mCompression.compress(iterator(), aTmpFile);
                // The file is closed before the move so that everything written is in place under
                // the final name.
                aTmpFile.close();
                aDir.moveFile(aTmpFileName, mFile.getName());
            }
            catch (IOException e) {
                throw new IndexException(e);
            }
            finally {
                try {
                    // The second argument swallows the IOException, so a file already closed above
                    // or a failed close does not hide the original error.
                    Closeables.close(aTmpFile, true);
                }
                catch (IOException e) {
                    // Not possible
                    throw new AssertionError("Should not happen");
                }
            }
        }
    }

    @Override
    public String toString() {
        // Uses the identity hash rather than the contents, so the output stays short for large
        // collections.
        return "SortedArray(" + System.identityHashCode(this) + ")";
    }

    /**
     * An {@link UnmodifiableIterator} over an {@link SortedArray}, that can efficiently skip to any position
     * in the collection.
     */
    public class ArraySkippingIterator extends UnmodifiableIterator<T> implements PeekingSkippingIterator<T>, SkippingIterator<T>, BidirectionalIterator<T> {

        protected int mStart;
        protected int mEnd;
        protected int mPos = -1;

        private ArraySkippingIterator(T theStartElem, T theEndElem) {
            // The start is the first position at or after theStartElem. The end is the first
            // position at or after theEndElem, so the end element is excluded.
            mStart = searchAfter(theStartElem);
            if (mStart < 0) {
                mStart = mSize;
            }
            mPos = mStart;
            mEnd = searchAfter(theEndElem);
            // A negative result means nothing sorts at or after the end element, so the range runs
            // to the last element.
            if (mEnd < 0) {
                mEnd = mSize;
            }
        }

        private ArraySkippingIterator(T theStartElem) {
            mStart = searchAfter(theStartElem);
            if (mStart < 0) {
                mStart = mSize;
            }
            mPos = mStart;
            mEnd = mSize;
        }

        private ArraySkippingIterator() {
            this(0);
        }

        private ArraySkippingIterator(int thePos, int theEnd) {
            // Positions are clamped to the size, so ranges past the end become empty.
            mStart = Math.min(thePos, mSize);
            mPos = mStart;
            mEnd = Math.min(theEnd, mSize);
        }

        private ArraySkippingIterator(int thePos) {
            this(thePos, mSize);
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
            // There is no bounds check, so callers must test hasNext() first.
            return mData[mPos++];
        }

        public T beforeNext() {
            // This checks against 0, not mStart, so at the start of a sub-range it returns the
            // element just before the range.
            return mPos > 0 ? mData[mPos - 1] : null;
        }

        @Override
        public T skipTo(T theElement) {
            if (hasNext()) {
                // The search is limited to the unread range, so the iterator only moves forward.
                // The element found is consumed and returned.
                mPos = ArrayUtil.searchAfter(mData, theElement, mPos, mEnd, mComparator);
                if (mPos < 0) {
                    mPos = mEnd;
                }
                return hasNext() ? next() : null;
            }
            else {
                return null;
            }
        }

        @Override
        public boolean hasPrevious() {
            return mPos > mStart;
        }

        @Override
        public T previous() {
            // There is no check against mStart, so callers must test hasPrevious() first.
            return mData[--mPos];
        }

        @Override
        public long estimatedSize() {
            // This is the size of the whole range, not of the part still unread.
            return mEnd - mStart;
        }

        @Override
        public T peek() {
            // Reads the next element without consuming it. There is no bounds check, so call it
            // only while hasNext() is true.
            return mData[mPos];
        }
    }
}

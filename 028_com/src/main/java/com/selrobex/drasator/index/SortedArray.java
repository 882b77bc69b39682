package com.selrobex.drasator.index;

import com.selrobex.common.base.Closeable;
import com.selrobex.common.base.Disposable;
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

import java.util.function.IntFunction;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>Indexed collection backed by a sorted array.</p>
 *
 * <p>Sorted array related functions are performed using {@link ArrayUtil} class.</p>
 *
 * <p>In addition to the standard indexed collection interface, the array based implementation provides
 * {@code position} based access methods such as {@link #insertAt(int, Object)}, {@link #getAt(int)}, etc.</p>
 */
public final class SortedArray<T> extends AbstractIndexedCollection<T> implements IndexedCollection<T>, Disposable, Closeable {
    /**
     * Data array
     */
    private T[] mData;
    /**
     * Size of array
     */
    private int mSize;
    /**
     * Persistable state
     */
    private IOFile mFile;
    /**
     * Compression mechanism
     */
    private SortedDataCompressor<T> mCompression;

    /**
     * Build new sorted array from given data
     * @param data data stored in array
     * @param comparator comparator used for array sorting
     * @param <T> the element type
     * @return sorted array instance
     */
    public static <T> SortedArray<T> build(T[] data, Comparator<T> comparator) {
        return new SortedArray<T>(data, comparator);
    }

    /**
     * Build new sorted array from given data
     * @param data data stored in array
     * @param size size of stored data
     * @param comparator comparator used for array sorting
     * @param <T> the element type
     * @return sorted array instance
     */
    public static <T> SortedArray<T> build(T[] data, int size, Comparator<T> comparator) {
        return new SortedArray<T>(data, size, comparator);
    }

    /**
     * Read array from given file with specified comparator and compression algorithm, make the index
     * persistable for the subsequent calls.
     * @param theFile data file
     * @param theCompression data compressor
     * @param theComparator data comparator used
     * @param <T> the element type
     * @return created array
     * @throws IOException
     */
    public static <T> SortedArray<T> build(IOFile theFile, SortedDataCompressor<T> theCompression, Comparator<T> theComparator) throws IOException {
        // The layout is a variable-length size followed by the compressed elements, the same
        // layout persist() writes. The size is narrowed to int because it becomes the array
        // length.
        int size = (int)theFile.readVLong();
        Iterator<T> iterator = theCompression.decompressLazy(theFile);
        T[] aData = ArrayUtil.newArray(size);
        for (int i = 0; i < size; i++) {
            aData[i] = iterator.next();
        }
        // The decoded elements are stored without sorting or duplicate checks, so the file must
        // already hold them in comparator order.
        SortedArray<T> aResult = new SortedArray<T>(aData, theComparator);
        // Binding the file here means a later persist() rewrites this same file.
        aResult.makePersistable(theFile, theCompression);
        return aResult;
    }

    /**
     * Build sorted array from given collection
     * @param theCollection collection of elements
     * @param theComparator element comparator
     * @param <T> the element type
     * @return sorted array instance
     */
    public static <T> SortedArray<T> build(Set<T> theCollection, Comparator<T> theComparator) {
        // A set holds no duplicates, so the sorted array holds each element once, which the binary
        // searches rely on.
        T[] aData = ArrayUtil.newArray(theCollection.size());
        // The array is sized exactly to the set, so toArray fills it in place and its return value
        // can be ignored.
        theCollection.toArray(aData);
        ArrayUtil.sort(aData, theComparator);
        return SortedArray.build(aData, theComparator);
    }

    /**
     * Build sorted array from a list that holds each element once (the binary searches rely on it); the
     * list is copied and sorted.
     */
    public static <T> SortedArray<T> build(List<T> theElements, Comparator<T> theComparator) {
        T[] aData = ArrayUtil.newArray(theElements.size());
        theElements.toArray(aData);
        ArrayUtil.sort(aData, theComparator);
        return SortedArray.build(aData, theComparator);
    }

    /**
     * The whole array is taken as live data, so capacity equals size.
     */
    private SortedArray(T[] data, Comparator<T> comparator) {
        this(data, data.length, comparator);
    }

    /**
     * The array is kept, not copied. Slots from size up to data.length are spare capacity and are
     * outside every search range.
     */
    private SortedArray(T[] data, int size, Comparator<T> comparator) {
        super(comparator);
        assert data != null;
        mData = data;
        mSize = size;
    }

    /**
     * Insert a new element at the specified position
     * @param pos position of insertion
     * @param theElement element to insert
     */
    public void insertAt(int pos, T theElement) {
        // insert may return a larger array, so mData must be reassigned. Nothing here compares
        // elements, so the caller must pick a position that keeps comparator order.
        mData = ArrayUtil.insert(mData, mSize, pos, theElement);
        mSize++;
    }

    /**
     * Convert content of the index to array
     * @return array containing index elements
     */
    public T[] toArray() {
        // Only the live prefix is copied; spare capacity is left out.
        T[] aArray = ArrayUtil.newArray(mSize);
        System.arraycopy(mData, 0, aArray, 0, mSize);
        return aArray;
    }

    /**
     * Convert collection of objects to array - either by copying, or if possible, via {@code toArray}
     * method
     * @param theCollection collection to convert
     * @return underlying array
     */
    private static <T> T[] toArray(Iterable<T> theCollection) {
        if (theCollection instanceof SortedArray) {
            // This is the backing array itself, not a copy, and its length can exceed the element
            // count. Use size(Iterable) for the live range.
            return ((SortedArray<T>)theCollection).mData;
        } else if (theCollection instanceof Collection) {
            // A zero-length array lets Collection.toArray allocate one of the right size.
            T[] aArray = ArrayUtil.newArray(0);
            return ((Collection<T>)theCollection).toArray(aArray);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Get size of an iterable
     * @param theCollection collection to convert
     * @return size of a given collection
     */
    private static <T> int size(Iterable<T> theCollection) {
        if (theCollection instanceof SortedArray) {
            // This is the live count, not the backing array length.
            return ((SortedArray<T>)theCollection).sizeAsInt();
        } else if (theCollection instanceof Collection) {
            return ((Collection<T>)theCollection).size();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private IndexUpdater<T> insert_optimized_buggy() {
        return new IndexUpdaterBase<T>(IndexUpdateFunctions.<T>insert()) {

            int                   lastInsertionPos = 0;
            int                   insertionCount = 0;
            T                     aPrev = null;
            T[]                   theResult = ArrayUtil.<T>newArray(SortedArray.this.mSize + 10);

            /** {@inheritDoc} */
            @Override
            public Result value(T aCurr, IndexUpdateFunction<T> theUpdateFunc) throws IndexException {
                int aCmp = (aPrev == null) ? -1 : mComparator.compare(aPrev, aCurr);
                if (aCmp == 0) { //skip duplicate
                    return Result.IGNORED;
                } else {
                    //test sorted order of the insertion data
                    Preconditions.checkArgument(aCmp < 0, "Incorrect order for insertion: %s > %s", aPrev, aCurr);
                }
                int pos = ArrayUtil.search(mData, aCurr, lastInsertionPos, SortedArray.this.mSize, mComparator);
                if (pos >= 0) {
                    return Result.IGNORED;
                } else {
                    int insertionPos = ArrayUtil.normalizeAfter(pos);
                    //ensure capacity
                    if (insertionPos + insertionCount + 1 >= theResult.length) {
                        theResult = ArrayUtil.increaseSize(theResult);
                    }
                    //copy memory block and add to result
                    int blockLength = insertionPos - lastInsertionPos;
                    System.arraycopy(mData, lastInsertionPos, theResult,
                                     lastInsertionPos + insertionCount, blockLength);
                    theResult[insertionPos + insertionCount++] = aCurr;
                    lastInsertionPos = insertionPos;
                    return Result.ADDED;
                }
            }

            /** {@inheritDoc} */
            @Override
            public void finish() throws IndexException {
                if (lastInsertionPos < SortedArray.this.mSize) {
                    //copy the rest of array
                    if (SortedArray.this.mSize + insertionCount >= theResult.length) {
                        //trim array to exact size
                        theResult = ArrayUtil.copyOf(theResult, SortedArray.this.mSize + insertionCount);
                    }

                    System.arraycopy(mData, lastInsertionPos, theResult,
                            lastInsertionPos + insertionCount, SortedArray.this.mSize - lastInsertionPos);
                }
                mData = theResult;
                SortedArray.this.mSize += insertionCount;
            }

        };
    }


    @Override
    public void clear() {
        // Nulling the live slots drops the references, and the capacity is kept for reuse.
        Arrays.fill(mData, 0, mSize, null);
        this.mSize = 0;
    }

    /**
     * Remove an element at specified position.
     *
     * @param thePosition a given position to remove
     */
    public void deleteAt(int thePosition) {
        // The post-decrement passes the old size, so the tail over the old live range is shifted,
        // and then the count shrinks by one.
        ArrayUtil.delete(mData, mSize--, thePosition);
    }

    /**
     * Check if an index contains an element
     * @param theElement element
     * @return true if an element is contained
     */
    @Override
    public boolean contains(T theElement) {
        // The binary search covers only [0, mSize) and needs the live range sorted by mComparator.
        return ArrayUtil.search(mData, theElement, 0, mSize, mComparator) >= 0;
    }

    /**
     * Get the first element of an index
     * @return the first element or {@code null} in case of empty index
     */
    public T first() {
        return mSize == 0 ? null : mData[0];
    }

    /**
     * Get the last element of an index
     * @return the last element or {@code null} in case of empty index
     */
    public T last() {
        // The last element sits at mSize - 1, not at the end of the backing array.
        return mSize == 0 ? null : mData[mSize - 1];
    }

    /**
     * Get an indexed element, if contained
     * @param theElement indexed element
     * @return an index element or null, if one is not found
     */
    @Override
    public T get(T theElement) {
        int pos = ArrayUtil.search(mData, theElement, 0, mSize, mComparator);
        if (pos >= 0) {
            return mData[pos];
        } else {
            return null;
        }
    }

    /**
     * Method allows to change a reference of a stored element without a full realloc
     * @param theElement element to update
     * @return if an update was performed
     */
    public boolean update(T theElement) {
        // The replacement compares equal to the stored element, so order is unchanged and only the
        // reference is swapped.
        int pos = ArrayUtil.search(mData, theElement, 0, mSize, mComparator);
        if (pos >= 0) {
            mData[pos] = theElement;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get an index element at specified positing.
     * @param theIndex position
     * @return element at position
     */
    public T getAt(int theIndex) {
        // This is bounded only by the array length, not mSize, so positions in the spare capacity
        // return leftover slots instead of throwing.
        return mData[theIndex];
    }

    /**
     * Set element at specified position
     * @param theIndex position
     * @param theValue value to set
     */
    public void setAt(int theIndex, T theValue) {
        // Nothing here compares elements; the caller must keep comparator order.
        mData[theIndex] = theValue;
    }

    @Override
    public ExternalSorter<T> sorter(Options theOptions) {
        // The sorter uses this array's comparator, so its output is in index order.
        return new MemExternalSorter<T>(mComparator);
    }

    /**
     * {@inheritDoc}
     *
     * Applies the update function to each element and updates the array in place.
     */
    @Override
    protected IndexUpdater<T> sortedUpdater(Options theOptions) {
        IndexUpdateFunction<T> theFunction = IndexUpdateOptions.function(theOptions);
        return new IndexUpdaterBase<T>(theFunction) {

            @Override
            public Result value(T theElement, IndexUpdateFunction<T> theUpdateFunction) throws IndexException {
                Result aStatus = Result.IGNORED;
                int pos = ArrayUtil.search(mData, theElement, 0, SortedArray.this.mSize, mComparator);
                // The function receives the stored element, or null when absent. A null result
                // removes a present element and skips an absent one.
                T theResult = theUpdateFunction.apply(pos >= 0 ? mData[pos] : null,
                                                      theElement);
                if (pos >= 0) {
                    if (theResult != null) {
                        // This is a reference comparison: returning the same instance counts as
                        // IGNORED and fires no listener events.
                        if (mData[pos] != theResult) { //update data
                            if (mListener != null) {
                                mListener.removed(mData[pos]);
                                mListener.added(theResult);
                            }
                            aStatus = Result.UPDATED;
                        }
                        mData[pos] = theResult;
                    } else { //delete element
                        // deleteAt shifts the tail left, so pos now holds the following element.
                        deleteAt(pos);
                        if (mListener != null) {
                            mListener.removed(theElement);
                        }
                        aStatus = Result.REMOVED;
                    }
                } else {
                    if (theResult != null) {
                        // This turns the negative search result back into the insertion point that
                        // keeps sort order.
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

    /**
     * {@inheritDoc}
     */
    @Override
    public ArraySkippingIterator iterator() {
        return new ArraySkippingIterator(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArraySkippingIterator iterator(T from) {
        return new ArraySkippingIterator(from);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public ArraySkippingIterator iterator(T from, T to) {
        return new ArraySkippingIterator(from, to);
    }

    /**
     * Iterator starting at the given position.
     */
    public ArraySkippingIterator iterator(int from) {
        return new ArraySkippingIterator(from);
    }


    /**
     * Iterator over the given range of positions.
     */
    public ArraySkippingIterator iterator(int from, int to) {
        return new ArraySkippingIterator(from, to);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SkippingIterator<T>> iterators(int theCount) {
        Preconditions.checkArgument(theCount > 0, "Iterator count should be a positive number: %s", theCount);
        // The last iterator also takes the remainder. For example, 10 elements in 3 iterators
        // gives [0,3), [3,6) and [6,10). With more iterators than elements, the block size is 0
        // and all but the last iterator are empty.
        int aBlockSize = mSize / theCount;
        List<SkippingIterator<T>> aResult = Lists.newArrayListWithExpectedSize(theCount);
        for (int i = 0; i < theCount; i++) {
            int aStart = i * aBlockSize;
            int aEnd = (i == theCount - 1) ? mSize : (aStart + aBlockSize);
            aResult.add(iterator(aStart, aEnd));
        }
        return aResult;
    }

    @Override
    public SortedArray<T> copy() {
        // The copy is trimmed to size, but it shares the same file and compressor objects, so both
        // persist to one file.
        SortedArray<T> aCopy = new SortedArray<T>(ArrayUtil.copyOf(mData, mSize), mComparator);
        if (isPersistable()) {
            aCopy.makePersistable(mFile, mCompression);
        }
        return aCopy;
    }

    /**
     * Resort the index in order with respect to given comparator.
     *
     * @param theComparator sort comparator
     * @return comparator based new sorted array
     */
    public SortedArray<T> sort(Comparator<T> theComparator) {
        // The sort works on a copy of the live prefix, so this array keeps its order.
        T[] aData = ArrayUtil.copyOf(mData, mSize);
        ArrayUtil.sort(aData, 0, mSize, theComparator);
        return new SortedArray<T>(aData, mSize, theComparator);
    }

    /**
     * A new array holding the elements of this one and of the other, in this array's order; of two equal
     * elements the one of this array is kept. Neither input changes.
     *
     * @param theOther      the other array, sorted by the same comparator
     * @param theArrayMaker makes an array of the element type of the given length
     * @return the merged array
     */
    public SortedArray<T> merge(final SortedArray<T> theOther, final IntFunction<T[]> theArrayMaker) {
        final T[] aData = theArrayMaker.apply(mSize + theOther.mSize);
        int i = 0, j = 0, n = 0;
        while (i < mSize && j < theOther.mSize) {
            final int aCmp = mComparator.compare(mData[i], theOther.mData[j]);
            if (aCmp < 0) {
                aData[n++] = mData[i++];
            }
            else if (aCmp > 0) {
                aData[n++] = theOther.mData[j++];
            }
            else {
                aData[n++] = mData[i++];
                j++;
            }
        }
        while (i < mSize) {
            aData[n++] = mData[i++];
        }
        while (j < theOther.mSize) {
            aData[n++] = theOther.mData[j++];
        }
        return new SortedArray<T>(aData, n, mComparator);
    }

    @Override
    public long size() {
        return mSize;
    }

    /**
     * Get the size of an array as an integer.
     *
     * @return size of an index
     */
    public int sizeAsInt() {
        return mSize;
    }

    /**
     * Get allocated memory size of an array.
     * @return allocated indices to data array
     */
    public int getCapacity() {
        // Capacity can exceed size(); the extra slots are spare.
        return mData.length;
    }

    /**
     * Split calling index to a given number of sub-indices by slicing the calling index.
     *
     * After this calls, calling collection will contain 1/theSplitCount part of the original data, while the rest of data
     * will be distributed to returned list.
     *
     * @param theSplitCount number of splits
     * @return list of splits
     */
    public List<T[]> split(int theSplitCount) {
        // A count above the size is rejected so that each part gets at least one element.
        if (theSplitCount < 1 || theSplitCount > mSize) {
            throw new IllegalArgumentException("Invalid split count: " + theSplitCount);
        }
        List<T[]> aResult = Lists.newArrayListWithExpectedSize(theSplitCount - 1);
        // For example, with 10 elements and a split count of 3, the part size is ceil(10/3) = 4.
        // This array keeps [0,4) and the list gets [4,8) and [8,10). The list can hold fewer than
        // theSplitCount - 1 arrays: 5 elements split 4 ways gives a part size of 2, and the list
        // gets only [2,4) and [4,5). With a split count of 1 the list holds one empty array.
        int aNewSize = (int) Math.ceil(((double) mSize) / theSplitCount);
        int aStart = aNewSize;
        int aEnd = aStart + aNewSize;
        while (aEnd < mSize) {
            aResult.add(Arrays.copyOfRange(mData, aStart, aEnd));
            aStart = aEnd;
            aEnd += aNewSize;
        }
        aResult.add(Arrays.copyOfRange(mData, aStart, mSize));
        //finally slice data array
        mSize = aNewSize;
        return aResult;
    }

    /**
     * Search an element in the index with the comparator of an index.
     *
     * @param theElem element to search
     * @return pos or -(pos+1) for not-found values
     */
    public int search(T theElem) {
        return ArrayUtil.search(mData, theElem, 0, mSize, mComparator);
    }

    /**
     * Search an element with a return position exactly after the element.
     *
     * @param theElem search element
     * @return an insertion position after the search element
     * @see ArrayUtil#searchAfter(Object[], Object, int, int, java.util.Comparator)
     */
    public int searchAfter(T theElem) {
        return ArrayUtil.searchAfter(mData, theElem, 0, mSize, mComparator);
    }

    /**
     * Search an element with a return position exactly before an element.
     *
     * @param theElem search element
     * @return an insertion position before the search element
     * @see ArrayUtil#searchBefore(Object[], Object, int, int, java.util.Comparator)
     */
    public int searchBefore(T theElem) {
        return ArrayUtil.searchBefore(mData, theElem, 0, mSize, mComparator);
    }

    /**
     * Search an element with a return position exactly before an element,
     * within the given search interval.
     *
     * @param theElem search element
     * @param theStart search start position
     * @param theEnd search end position
     * @return an insertion position before the search element
     * @see ArrayUtil#searchBefore(Object[], Object, int, int, java.util.Comparator)
     */
    public int searchBefore(T theElem, int theStart, int theEnd) {
        return ArrayUtil.searchBefore(mData, theElem, theStart, theEnd, mComparator);
    }

    /**
     * Set file and compression algorithms for persistable index.
     *
     * The modifications of persistable indexes, added or removed elements are not real-time.
     * In order to propagate the modification to associated files, {@link #persist()} method should be called.
     *
     * @param theFile backed persistent file
     * @param theCompression compression algorithm
     */
    public void makePersistable(IOFile theFile, SortedDataCompressor<T> theCompression) {
        // This check runs only when assertions are enabled.
        assert theFile != null && theCompression != null;
        this.mFile = theFile;
        this.mCompression = theCompression;
    }

    /**
     * Check if an index is persistable
     * @return true if persistable, false otherwise
     */
    public boolean isPersistable() {
        // Persistability depends only on whether a file is set.
        return this.mFile != null;
    }

    @Override
    public void persist() throws IndexException {
        if (mFile != null) {
            IOFile aTmpFile = null;
            try {
                Directory aDir = mFile.getDirectory();
                // The data goes to a dot-prefixed file in the same directory and is then moved
                // over the target, so the existing file is untouched until the move.
                String aTmpFileName = "." + mFile.getName();
                aTmpFile = aDir.getFile(aTmpFileName, IOFile.Mode.READ_WRITE);
                // The size is written first, in the layout build(IOFile, ...) reads.
                aTmpFile.writeVLong(mSize);
                mCompression.compress(iterator(), aTmpFile);
                aTmpFile.close();
                aDir.moveFile(aTmpFileName, mFile.getName());
            } catch (IOException e) {
                throw new IndexException(e);
            } finally {
                try {
                    // This covers failures before the explicit close. With true, Guava's close
                    // accepts null and swallows IOException, so the AssertionError branch is not
                    // expected.
                    Closeables.close(aTmpFile, true);
                } catch (IOException e) {
                    throw new AssertionError("Should not happen");
                }
            }
        }

    }

    @Override
    public void dispose() {
        // dispose is close with any IOException dropped.
        close();
    }

    @Override
    public void close() {
        // Only the file is closed; the in-memory data stays readable.
        if (mFile != null) {
            try {
                mFile.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public String toString() {
        // An identity hash keeps toString from walking the contents.
        return "SortedArray(" + System.identityHashCode(this) + ")";
    }

    /**
     * Position based iterator over a range of the array.
     */
    private class ArraySkippingIterator extends UnmodifiableIterator<T> implements PeekingSkippingIterator<T>, SkippingIterator<T>, BidirectionalIterator<T> {
        /**
         * mPos is the next position returned, within [mStart, mEnd]. Reads go to mData directly,
         * but the bounds are fixed at creation, so later inserts or deletes are not tracked.
         */
        protected int mStart;
        protected int mEnd;
        protected int mPos = -1;

        /**
         * Ascending constructor for data between two elements
         * @param theStartElem element where data starts
         * @param theEndElem element where data ends
         */
        private ArraySkippingIterator(T theStartElem, T theEndElem) {
            // A negative searchAfter result is clamped to the array start.
            mStart = Math.max(0, searchAfter(theStartElem));
            mPos = mStart;
            mEnd = searchAfter(theEndElem);
            // A negative end result means iterate to the end of the live data.
            if (mEnd < 0) {
                mEnd = mSize;
            }
        }

        /**
         * Ascending constructor for data after some element
         * @param theStartElem element where data starts
         */
        private ArraySkippingIterator(T theStartElem) {
            mStart = Math.max(0, searchAfter(theStartElem));
            mPos = mStart;
            mEnd = mSize;
        }

        /**
         * Ascending  constructor for main data bounds (full index)
         */
        private ArraySkippingIterator() {
            this(0);
        }

        /**
         * Ascending constructor for data between two positions
         * @param thePos position where data starts (inclusive)
         * @param theEnd position where data ends (exclusive)
         */
        private ArraySkippingIterator(int thePos, int theEnd) {
            // Positions are clamped to the current size, so out-of-range positions give an empty
            // iterator.
            mStart = Math.min(thePos, mSize);
            mPos = mStart;
            mEnd = Math.min(theEnd, mSize);
        }

        /**
         * Ascending constructor for data starting at specified index
         * @param thePos position where data starts (inclusive)
         */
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
            // There is no bounds check; call hasNext first.
            return mData[mPos++];
        }

        public T beforeNext() {
            // This ignores mStart and can return an element before the range start.
            return mPos > 0 ? mData[mPos - 1] : null;
        }

        @Override
        public T skipTo(T theElement) {
            if (hasNext()) {
                // The search covers only [mPos, mEnd), so skipping never moves backwards. The
                // element found is consumed by next().
                mPos = ArrayUtil.searchAfter(mData, theElement, mPos, mEnd, mComparator);
                //return next on the new position
                return hasNext() ? next() : null;
            } else {
                return null;
            }
        }

        public boolean hasPrevious() {
            // Unlike beforeNext, going backwards stops at mStart.
            return mPos > mStart;
        }

        public T previous() {
            return mData[--mPos];
        }

        @Override
        public T peek() {
            // This does not advance and has no bounds check.
            return mData[mPos];
        }

        @Override
        public long estimatedSize() {
            // This is the full range length, independent of the current position.
            return mEnd - mStart;
        }

        @Override
        public void reset() {
            mPos = mStart;
        }

    }

    /**
     * Updater that merges sorted input with the existing elements into a new buffer.
     */
    private class InsertingBuilder extends IndexUpdaterBase<T> {
        /**
         * Existing elements are merged with ascending input into a new buffer, which replaces
         * mData only in finish().
         */
        private final Iterator<T> mIterator;
        //current element
        private T mCurr = null;
        private final BufferList<T> mBuffer;

        public InsertingBuilder(IndexUpdateFunction<T> theUpdateFunc) {
            super(theUpdateFunc);
            this.mIterator = iterator();
            // The initial buffer capacity is at most 256; the buffer grows without limit.
            mBuffer = BufferLists.unlimited(Math.min(256, sizeAsInt()));
            mCurr = mIterator.hasNext() ? mIterator.next() : null;
        }

        @Override
        public Result value(T theElement, IndexUpdateFunction<T> theUpdateFunc) throws IndexException {
            // A null mCurr means the existing elements are exhausted, and 1 sends the input
            // straight to the buffer.
            int aCmp = mCurr == null ? 1 : mComparator.compare(mCurr, theElement);
            // Every existing element below the input is buffered first, keeping the merged output
            // sorted.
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
            if (aCmp == 0) {
                // On a match, the function's result becomes the pending element and is buffered on
                // a later step or in finish().
                mCurr = theUpdateFunc.apply(mCurr, theElement);
            } else {
                if (mListener != null) {
                    mListener.added(theElement);
                }
                mBuffer.add(theElement);
            }
            return null;
        }

        @Override
        public void values(BufferList<T> theBuffer) throws IndexException {
            for (T aElement : theBuffer) {
                value(aElement);
            }
        }

        @Override
        public void finish() throws IndexException {
            // The pending element has not been buffered yet, so it goes before the remaining
            // existing elements.
            if (mCurr != null) {
                mBuffer.add(mCurr);
                while (mIterator.hasNext()) {
                    mBuffer.add(mIterator.next());
                }
            }
            if (mListener != null) {
                mListener.finish();
            }
            // The buffer's array can be longer than its contents, so the size comes from the
            // buffer.
            mData = mBuffer.array();
            SortedArray.this.mSize = mBuffer.size();
        }

        @Override
        public long size() {
            // This counts what is buffered so far, not the array's current size.
            return mBuffer.size();
        }
    }

}

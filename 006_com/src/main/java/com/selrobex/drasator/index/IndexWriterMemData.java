/*
 * Fixed-capacity array buffer of quads for one order. Each add appends to the buffer and drops the
 * cached sorted view. Reads sort the used prefix in place and remove duplicates once, then reuse
 * that view until the next add. reset only rewinds the count, so the array is reused.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.primitives.ArrayUtil;

import java.util.Comparator;
import java.util.Iterator;

public class IndexWriterMemData implements IndexWriterData {

    private final Comparator<Quad> mComparator;

    private boolean mAddition;

    private Quad[] mBuffer;

    private int mBufferCount = 0;

    private SortedArray<Quad> mSorted;

    public IndexWriterMemData(int theBufferSize, Comparator<Quad> theComparator, boolean theAddition) {
        mBuffer = new Quad[theBufferSize];
        mComparator = theComparator;
        mAddition = theAddition;
    }

    public void setAddition(boolean theAddition) {
        mAddition = theAddition;
    }

    @Override
    public boolean isAddition() {
        return mAddition;
    }

    @Override
    public void add(Quad theElement) {
        // Writing past the capacity throws ArrayIndexOutOfBoundsException, so callers must check
        // isFull before adding.
        mBuffer[mBufferCount++] = theElement;

        // TODO race here on buffer check, statements can get lost
        // if add() is ever called during a build() etc
        mSorted = null;
    }

    @Override
    public void reset() {
        // Keeps the current capacity and leaves the old references in the array until they are
        // overwritten.
        mBufferCount = 0;
    }

    @Override
    public boolean isFull() {
        return mBufferCount == mBuffer.length;
    }

    @Override
    public SortedArray<Quad> asCollection() {
        sort();

        // Returns a new SortedArray over the shared buffer on each call, limited to the
        // deduplicated count.
        return SortedArray.build(mBuffer, mBufferCount, mComparator);
    }

    @Override
    public Iterator<Quad> iterator() {
        sort();

        return ArrayUtil.iterator(mBuffer, 0, mBufferCount);
    }

    /**
     * Counts duplicates until a read triggers sorting: adding the same quad twice gives a size of
     * 2, and after iterator() the size is 1.
     */
    @Override
    public long size() {
        return mBufferCount;
    }

    /**
     * The copy's capacity equals the current count, so it reports full immediately; the sorted
     * view is rebuilt over the copy's own array only if the source had one.
     */
    public IndexWriterMemData trimmedCopy() {
        final IndexWriterMemData aCopy = new IndexWriterMemData(mBufferCount, mComparator, mAddition);
        System.arraycopy(mBuffer, 0, aCopy.mBuffer, 0, mBufferCount);
        aCopy.mBufferCount = mBufferCount;

        if (mSorted != null) {
            aCopy.mSorted = SortedArray.build(aCopy.mBuffer, mComparator);
        }

        return aCopy;
    }

    private synchronized void sort() {
        if (mSorted == null) {
            ArrayUtil.sort(mBuffer, 0, mBufferCount, mComparator);
            // removeDuplicates compacts adjacent equal quads in the sorted prefix and returns the
            // new count.
            mBufferCount = ArrayUtil.removeDuplicates(mBuffer, mBufferCount);
            mSorted = SortedArray.build(mBuffer, mBufferCount, mComparator);
        }
    }

    protected void expand() {
        mBuffer = ArrayUtil.increaseSize(mBuffer);
    }

}

package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.btree.Keys;
import com.selrobex.drasator.index.disk.btree.KeysCursor;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.btree.KeysIterator;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class ArrayKeys<K> extends AbstractKeys<K> {

    private final SortedArray<K> mData;
    private long[] mPageIDs;

    public ArrayKeys(KeysIO<K> theKeysIO, Comparator<K> theComparator) throws IOException  {
        super(theKeysIO, theComparator);

        ArrayKeysInfo<K> theKeysInfo = (ArrayKeysInfo<K>) theKeysIO.read();

        mTotalSize = theKeysInfo.getTotalSize();

        mData = SortedArray.build(theKeysInfo.getKeysArray(),
                                  theKeysInfo.getArraySize(),
                                  mComparator);

        mPageIDs = theKeysInfo.getPagesArray();

        if (mData.sizeAsInt() > mPageIDs.length) {
            LOGGER.warn("Invalid index metadata: " + mData.sizeAsInt() + " > " + mPageIDs.length);
        }
    }

    protected ArrayKeys(ArrayKeys<K> theKeys) {
        super(theKeys);

        mPageIDs = Arrays.copyOf(theKeys.mPageIDs, theKeys.mPageIDs.length);
        mData = theKeys.mData.copy();
    }

    @Override
    public Comparator<K> comparator() {
        return mData.comparator();
    }

    @Override
    public void persist() throws IOException {
        mKeysIO.write(new IteratorKeysInfo<K>(mData.iterator(), pageIterator(), mTotalSize));
    }

    @Override
    public long getPage(K theKey) {
        int pos = mData.search(theKey);
        if (pos >= 0) {
            return mPageIDs[pos];
        }
        else if (pos == -1) {
            return NULL_PAGE;
        }
        else {
            return mPageIDs[ArrayUtil.normalizeBefore(pos)];
        }
    }

    @Override
    public void insert(K theKey, long thePageID) {
        int pos = mData.searchAfter(theKey);
        mPageIDs = ArrayUtil.insert(mPageIDs, mData.sizeAsInt(), pos, thePageID);
        mData.insertAt(pos, theKey);
    }

    @Override
    public void delete(K theKey) {
        int pos = mData.searchBefore(theKey);
        ArrayUtil.delete(mPageIDs, mData.sizeAsInt(), pos);
        mData.deleteAt(pos);
    }

    @Override
    public void update(K theKey, long thePageID) {
        int pos = mData.searchBefore(theKey);
        mData.setAt(pos, theKey);
        mPageIDs[pos] = thePageID;
    }

    @Override
    public KeysIterator<K> iteratorFrom(final K theKey) {
        int aPos = mData.searchBefore(theKey);

        return new Itr(aPos, mData.sizeAsInt());
    }

    @Override
    public KeysIterator<K> iterator() {
        return new Itr(0, mData.sizeAsInt());
    }

    public LongIterator pageIterator() {
        return new LongIterator() {
            KeysIterator<K> mIt = ArrayKeys.this.iterator();
            @Override
            public long next() {
                return mIt.next().page;
            }

            @Override
            public boolean hasNext() {
                return mIt.hasNext();
            }
        };
    }

    @Override
    public ArrayKeys<K> copy() {
        return new ArrayKeys<K>(this);
    }

    @Override
    public void clear() {
        super.clear();
        mData.clear();
    }

    @Override
    public long getFirstPage() {
        return mData.size() <= 0 ? NULL_PAGE : mPageIDs[0];
    }

    @Override
    public long getLastPage() {
        return mData.size() <= 0 ? NULL_PAGE : mPageIDs[mData.sizeAsInt() - 1];
    }

    @Override
    public List<K> partitionKeys(int theCount) {
        if (mData.sizeAsInt() < theCount) {
            return Lists.newArrayList(mData.iterator());
        }

        int aBlockSize = mData.sizeAsInt() / theCount;

        List<K> aResult = Lists.newArrayListWithExpectedSize(theCount);

        int aStart;
        for (int i = 0; i < theCount; i++) {
            aStart = i * aBlockSize;
            aResult.add(mData.getAt(aStart));
        }

        return aResult;
    }

    @Override
    public long size() {
        return mData.size();
    }

    public static class Factory implements Keys.Factory {
        @Override
        public <K> Keys<K> create(KeysIO<K> theKeysIO, Comparator<K> theComparator) throws IOException {
            return new ArrayKeys<K>(theKeysIO, theComparator);
        }
    }

    private class Itr implements KeysIterator<K> {

        private int mEnd;
        private int mPos;
        private KeysCursor<K> mCursor = new KeysCursor<K>();
        private KeysCursor<K> mPeeked = new KeysCursor<K>();
        private int mEstimatedSize;

        public Itr(int thePos, int theEnd) {
            mPos = thePos;
            mEnd = theEnd; // exclusive
            mEstimatedSize = mEnd - mPos + 1;
        }

        @Override
        public boolean hasNext() {
            return mPos < mEnd;
        }

        @Override
        public KeysCursor<K> peek() {
            mPeeked.key = mData.getAt(mPos);
            mPeeked.page = mPageIDs[mPos];

            return mPeeked;
        }

        @Override
        public KeysCursor<K> next() {
            mCursor.key = mData.getAt(mPos);
            mCursor.page = mPageIDs[mPos];
            mPos++;
            return mCursor;
        }

        @Override
        public boolean skipToPageContaining(K theElement) {
            if (hasNext()) {
                int aCmp = mComparator.compare(theElement, mData.getAt(mPos));

                if (aCmp > 0) {
                    mPos = mData.searchBefore(theElement, mPos, mEnd);
                }
            }

            return hasNext();
        }

        @Override
        public void update(K theKey, long thePageID) {
            mPageIDs[mPos - 1] = thePageID;
            mData.setAt(mPos - 1, theKey);
        }

        @Override
        public void insert(K theKey, long thePageID) {
            mPageIDs = ArrayUtil.insert(mPageIDs, mData.sizeAsInt(), mPos, thePageID);
            mData.insertAt(mPos, theKey);
            mPos++;
            mEnd++;
        }

        @Override
        public void remove() {
            ArrayUtil.delete(mPageIDs, mData.sizeAsInt(), mPos - 1);
            mData.deleteAt(mPos - 1);
            mPos--;
            mEnd--;
        }

        @Override
        public long estimatedSize() {
            return mEstimatedSize;
        }
    }
}

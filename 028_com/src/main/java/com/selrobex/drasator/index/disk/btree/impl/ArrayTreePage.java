/*
 * A tree page that holds its elements in an in-memory sorted array, to which size, lookups and
 * iterators all delegate. Persisting is inherited and compresses that array back into the disk
 * page. A page is either new, starting from an empty array, or loaded by decompressing the disk
 * page's bytes. Outside this class, construction goes only through the factory.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.Page;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.TreePageManager;

import java.io.IOException;
import java.util.List;

/**
 * Simple tree page built on top of a {@link SortedArray}
 */
public class ArrayTreePage<T> extends AbstractTreePage<T> {

    protected SortedArray<T> mData;

    private ArrayTreePage(TreePageManager<T> theBMT, Page thePage, boolean create) throws IOException {
        super(theBMT, thePage);
        if (create) {
            // A new page starts with room for 10 elements and a size of 0, and because nothing is
            // read its byte count stays at -1.
            mData = SortedArray.build(ArrayUtil.<T>newArray(10), 0, comparator());
        } else {
            ByteReader aReader = thePage.read();
            mData = SortedArray.build(compressor().decompress(aReader), comparator());

            // Decompressing consumes the stored bytes, so the reader's position afterwards is the
            // page's stored size, narrowed here to int.
            mByteCount = (int)aReader.getPosition();
        }
    }

    private ArrayTreePage(ArrayTreePage<T> theOther) {
        super(theOther);
        mData = theOther.mData.copy();
    }

    @Override
    public long size() {
        return mData.size();
    }

    @Override
    public T getFirst() {
        return mData.first();
    }

    @Override
    public T getLast() {
        return mData.last();
    }

    @Override
    public boolean isEmpty() {
        return mData.size() == 0;
    }

    @Override
    public boolean contains(T element) {
        return mData.contains(element);
    }

    @Override
    public PeekingSkippingIterator<T> iterator() {
        return mData.iterator();
    }

    @Override
    public SkippingIterator<T> iterator(T start) {
        return mData.iterator(start);
    }

    @Override
    public SkippingIterator<T> iterator(T start, T end) {
        return mData.iterator(start, end);
    }

    @Override
    public List<SkippingIterator<T>> iterators(int partitions) {
        return mData.iterators(partitions);
    }

    @Override
    public T get(T key) {
        return mData.get(key);
    }

    @Override
    public String toString() {
        // Only the page id appears, for example ArrayTreePage(42); the elements are not listed.
        return "ArrayTreePage(" + getID() + ")";
    }


    public static class Factory implements TreePage.Factory {
        @Override
        public <T> TreePage<T> create(TreePageManager<T> pageManager, Page theP, boolean theNew) throws IOException {
            return new ArrayTreePage<>(pageManager, theP, theNew);
        }
    }
}

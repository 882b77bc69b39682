package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.disk.btree.KeysInfo;

import java.util.Iterator;

public class ArrayKeysInfo<K> implements KeysInfo<K> {

    private final K[] mKeys;
    private final long[] mPages;
    private final int mArraySize;
    private final long mTotalSize;

    public ArrayKeysInfo(final K[] theKeys, final long[] thePages, final long theTotalSize) {
        this(theKeys, thePages, theKeys.length, theTotalSize);
    }

    public ArrayKeysInfo(final K[] theKeys, final long[] thePages, final int theArraySize, final long theTotalSize) {
        this.mKeys = theKeys;
        this.mPages = thePages;
        this.mArraySize = theArraySize;
        this.mTotalSize = theTotalSize;
    }

    public K[] getKeysArray() {
        return mKeys;
    }

    public long[] getPagesArray() {
        return mPages;
    }

    public int getArraySize() {
        return mArraySize;
    }

    @Override
    public Iterator<K> getKeys() {
        return ArrayUtil.iterator(mKeys, 0, mArraySize);
    }

    @Override
    public LongIterator getPages() {
        return LongIterators.forArray(mPages, 0, mArraySize);
    }

    @Override
    public long getTotalSize() {
        return mTotalSize;
    }
}

/*
 * Carries keys, page ids and totals as plain arrays plus a count of how many leading slots are
 * live. ArrayKeys builds straight from the arrays, while a KeysIO writer sees iterators bounded by
 * that count. The arrays are stored as given.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.disk.btree.KeysInfo;

import java.util.Iterator;

import org.apache.commons.lang3.ArrayUtils;

/**
 * <p>
 * An array based in memory view of the keys
 * </p>
 */
public class ArrayKeysInfo<K> implements KeysInfo<K> {

    private final K[] mKeys;

    private final long[] mPages;

    private final int mArraySize;

    private final long mObjectCount;

    private final long mByteCount;

    /**
     * Describes zero keys, zero pages, zero objects and zero bytes.
     */
    public ArrayKeysInfo() {
        this((K[]) ArrayUtil.newArray(0), ArrayUtils.EMPTY_LONG_ARRAY,  0, 0);
    }

    public ArrayKeysInfo(K[] keys, long[] pages, long theObjectCount, long theByteCount) {
        // Uses the full key array length as the live count.
        this(keys, pages, keys.length, theObjectCount, theByteCount);
    }

    /**
     * arraySize bounds both iterators, so the arrays may be longer than the live data: key and
     * page arrays of length 16 with arraySize 5 expose only the first 5 entries of each.
     */
    public ArrayKeysInfo(K[] keys, long[] pages, int arraySize, long theObjectCount, long theByteCount) {
        mKeys = keys;
        mPages = pages;
        mArraySize = arraySize;
        mObjectCount = theObjectCount;
        mByteCount = theByteCount;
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
    public long getObjectCount() {
        return mObjectCount;
    }

    @Override
    public long getByteCount() {
        return mByteCount;
    }
}

/*
 * Stores the comparator, keys io and object and byte totals shared by keys implementations, and
 * renders keys as text by walking the subclass's iterator. Subclasses supply iteration, lookup and
 * persistence. The four values are fixed at construction, and the copy constructor lets a subclass
 * carry them over when it copies its own key data.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.drasator.index.disk.btree.Keys;
import com.selrobex.drasator.index.disk.btree.KeysCursor;
import com.selrobex.drasator.index.disk.btree.KeysIO;

import java.util.Comparator;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractKeys<K> implements Keys<K> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractKeys.class);

    protected final Comparator<K> mComparator;
    protected final KeysIO<K> mKeysIO;
    protected final long mObjectCount;
    protected final long mByteCount;

    public AbstractKeys(KeysIO<K> keysIO, Comparator<K> comparator, long theObjectCount, long theByteCount) {
        mComparator = comparator;
        mKeysIO = keysIO;
        mObjectCount = theObjectCount;
        mByteCount = theByteCount;
    }

    protected AbstractKeys(AbstractKeys<K> keys) {
        mComparator = keys.mComparator;
        mKeysIO = keys.mKeysIO;
        mObjectCount = keys.mObjectCount;
        mByteCount = keys.mByteCount;
    }

    @Override
    public long getObjectCount() {
        return mObjectCount;
    }

    @Override
    public long getByteCount() {
        return mByteCount;
    }

    /**
     * Appends "key->page," for each cursor in iteration order, so keys a and b on pages 3 and 7
     * give "a->3,b->7," with a trailing comma; empty keys give an empty string.
     */
    public String debugString() {
        StringBuilder sb = new StringBuilder();
        Iterator<KeysCursor<K>> iterator = iterator();
        while (iterator.hasNext()) {
            KeysCursor<K> aCursor = iterator.next();
            long aPageID = aCursor.page;
            sb.append(aCursor.key)
              .append("->")
              .append(aPageID);
            sb.append(",");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return debugString();
    }
}

package com.selrobex.drasator.index.disk.btree;

import com.selrobex.common.primitives.LongIterator;

import java.util.Iterator;

/**
 * <p>
 * An abstract representation of the keys that can be read or written to disk
 * </p>
 */
public interface KeysInfo<K> {

    /**
     * @return an iterator over all of the keys
     */
    Iterator<K> getKeys();

    /**
     * @return an iterator over all of the page ids
     */
    LongIterator getPages();

    /**
     * @return the number of objects indexed in the keys
     */
    long getObjectCount();

    /**
     * @return the number of bytes indexed in the keys
     */
    long getByteCount();
}

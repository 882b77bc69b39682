package com.selrobex.drasator.index.disk.btree;

/**
 * Mutable cursor. ArrayKeys iterators reuse one instance on every call, so copy its fields before
 * advancing.
 */
public class KeysCursor<K> {

    /**
     * The page id associated with the key
     */
    public long page;

    /**
     * The key
     */
    public K key;

    /**
     * The index in the keys of this key, may not be valid if the keys have been modified
     */
    public int index;
}

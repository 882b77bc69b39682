package com.selrobex.drasator.index.disk.btree;

/**
 * <p>
 * Some object that can be stored in a {@link com.selrobex.drasator.index.disk.btree.BPlusTree} implemented trie.
 * </p>
 */
public interface TrieObject {

    /**
     * @return the trie key for this object
     */
    long[] getKey();
}
